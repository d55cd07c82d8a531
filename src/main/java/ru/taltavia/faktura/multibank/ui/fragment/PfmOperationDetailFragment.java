/*
 * Shows the detail screen for one personal-finance operation, which arrives as a Parcelable
 * argument and is read in onCreate before onCreateView builds every row from it. Payment history
 * states, and for direct-transfer orders a transfer state, are either restored from the saved
 * bundle or fetched by requests whose static listener classes hand the response back to the
 * fragment. Whether revoke is allowed, and the revoke details, are kept in a view model resolved
 * from Koin and observed with this fragment as lifecycle owner. A category change is sent as a
 * request, and its listener updates this screen and every Host fragment that lists the same
 * operation.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.koin.java.standalone.KoinJavaComponent;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.DpStateRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.PaymentStatesRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.SetPfmCategoryRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.DpTransferState;
import ru.taltavia.faktura.multibank.model.LoyaltySettings;
import ru.taltavia.faktura.multibank.model.Order;
import ru.taltavia.faktura.multibank.model.PfmCategory;
import ru.taltavia.faktura.multibank.model.PfmIcon;
import ru.taltavia.faktura.multibank.model.PfmMotion;
import ru.taltavia.faktura.multibank.model.PfmOperation;
import ru.taltavia.faktura.multibank.model.RevokeInfo;
import ru.taltavia.faktura.multibank.model.State;
import ru.taltavia.faktura.multibank.model.forms.PfmCategoriesSpinner;
import ru.taltavia.faktura.multibank.ui.FullScreen;
import ru.taltavia.faktura.multibank.ui.PropsHelper;
import ru.taltavia.faktura.multibank.ui.adapter.PfmMotionAdapter;
import ru.taltavia.faktura.multibank.ui.dialog.DetailStatementPopup;
import ru.taltavia.faktura.multibank.ui.dialog.PfmCategoriesDialog;
import ru.taltavia.faktura.multibank.ui.fragment.pfm_operation_detail_fragment.IPfmOperationDetailViewModel;
import ru.taltavia.faktura.multibank.ui.inner.ToolbarAppearBehavior;
import ru.taltavia.faktura.multibank.ui.view.PropsView;
import ru.taltavia.faktura.multibank.ui.view.StateView;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

/**
 * Acts as its own click listener for the action buttons, as the motion adapter's click callback
 * and as the categories dialog listener, so all user actions on the screen come back to this
 * class.
 */
public class PfmOperationDetailFragment extends DataDroidFragment
        implements FullScreen, View.OnClickListener, PfmCategoriesDialog.PfmCategoriesListener, PfmMotionAdapter.ClickListener {
    /**
     * Argument key written by newInstance and read in onCreate.
     */
    private static final String DETAIL_OPERATION_KEY = "detail_operation_key";
    /**
     * Saved-state keys for the history list and the transfer state, so that recreation restores
     * them instead of repeating the requests.
     */
    private static final String HISTORY_STATES_KEY = "history_states_key";
    private static final String DP_STATE_KEY = "dp_state_key";

    private ViewState viewState;

    /**
     * Set in onCreateView and read by changeAppbarColor, which then ignores any requested color in
     * favour of the fps purple.
     */
    private boolean isFps;
    private PfmOperation operation;
    private StateView stateView;
    private View editBtn;
    private PropsView payee;
    /**
     * Null until the states request answers or a saved list is restored; onSaveInstanceState
     * persists whatever it holds.
     */
    private ArrayList<State> states;
    private PfmCategoriesSpinner pfmOperationCategorySpinner;

    private View fakeToolbar;
    private View frame;
    /**
     * Also passed to ChangeTransferDpFragment when the edit button is pressed.
     */
    private DpTransferState dpTransferState;

    private View revokeButton;
    /**
     * Resolved when the fragment is constructed, so it is already available when onCreate reads
     * the arguments.
     */
    private IPfmOperationDetailViewModel pfmOperationDetailViewModel = KoinJavaComponent.get(IPfmOperationDetailViewModel.class);

    private View revokeInfoView;
    private TextView revokeInfoStatus;
    private TextView revokeInfoReason;
    private TextView revokeInfoDate;


    /**
     * The operation goes into the arguments rather than a field, so it survives recreation of the
     * fragment.
     */
    public static Fragment newInstance(PfmOperation operation) {
        Fragment fragment = new PfmOperationDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(DETAIL_OPERATION_KEY, operation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.operation = getArguments().getParcelable(DETAIL_OPERATION_KEY);
            // The view model gets the operation before onCreateView attaches any observer to it.
            if (operation != null) {
                pfmOperationDetailViewModel.updateOperation(operation);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = getContext();

        View v = inflater.inflate(R.layout.fragment_pfm_detail, container, false);
        // setStatesData later calls setContentShow on this object to switch the screen to its
        // content.
        viewState = new ViewState(v, savedInstanceState, false);
        viewState.inverseForm(FakturaApp.isLiteMode());

        stateView = v.findViewById(R.id.state);

        SumTextView amount = v.findViewById(R.id.amount);
        amount.setSum(operation.getAmount(), operation.getCurrency(), false);

        SumTextView extraAmount = v.findViewById(R.id.extra_amount);
        if (operation.showSecondSum()) {
            extraAmount.setVisibility(View.VISIBLE);
            extraAmount.setSum(operation.getSubAmount(), operation.getSubCurrency(), false);
        } else {
            extraAmount.setVisibility(View.GONE);
        }

        SumTextView commission = v.findViewById(R.id.commission_amount);
        commission.setVisibility(View.VISIBLE);
        String sbpId = operation.getSbpId();
        isFps = operation != null && operation.isFps();
        // Three cases. An outgoing fps payment (negative amount) with a null or zero commission
        // shows the "not charged" text. Otherwise, any non-null commission is shown as a labelled
        // sum. Otherwise the row is hidden. For example, fps with amount -500 and commission 0
        // gives the text, while a non-fps operation with commission 0 shows a zero sum.
        if (isFps && NumberUtils.isNegative(operation.getAmount()) && (operation.getCommissionAmount() == null || NumberUtils.isZero(operation.getCommissionAmount()))) {
            commission.setText(R.string.pay_commission_is_not_charged);
        } else if (operation != null && operation.getCommissionAmount() != null) {
            commission.setSum(getString(R.string.detail_commission), operation.getCommissionAmount(), operation.getCommissionCurrency());
        } else {
            commission.setVisibility(View.GONE);
        }

        SumTextView bonus = v.findViewById(R.id.bonus_amount);
        ImageView bonusImage = v.findViewById(R.id.bonus_image);
        ImageWorker bonusImageWorker = null;

        // The bonus row needs both loyalty settings for the selected bank and a bonus amount. The
        // image worker created here is handed on so the cashback icon can reuse it, and it stays
        // null when the row is hidden.
        LoyaltySettings loyaltySettings = operation.getLoyaltySettings(BanksHelper.getSelectedBankId());
        if (loyaltySettings != null && operation.getBonusAmount() != null) {
            bonus.setVisibility(View.VISIBLE);
            bonus.setAllColors(bonus.getCurrentTextColor());
            bonus.setSum(operation.getBonusAmount(), null);

            bonusImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            bonusImageWorker = ImageWorker.loadLoyaltyIcon(null, loyaltySettings.getListIcon(), bonusImage);
        } else {
            bonus.setVisibility(View.GONE);
            bonusImage.setVisibility(View.GONE);
        }

        // Must run before the states and transfer-state handling below, because setStatesDp
        // changes editBtn and onSaveInstanceState reads revokeButton.
        createActionsView(v, bonusImageWorker, loyaltySettings);

        // The motions list is only made visible when there is at least one motion; otherwise it
        // keeps its layout visibility.
        if (operation.getMotions() != null && !operation.getMotions().isEmpty()) {
            RecyclerView listView = v.findViewById(R.id.motions);
            listView.setVisibility(View.VISIBLE);
            listView.setLayoutManager(new LinearLayoutManager(context));
            listView.setAdapter(new PfmMotionAdapter(this, operation.getMotions()));
        }

        // The frame is pushed down by the toolbar height, and the behaviour attached to the
        // container gets the same height, so the content starts under the toolbar.
        int toolbarHeight = getToolbarHeight();

        // Both views must be found before createOperationCategorySpinner and the fps recolouring,
        // because changeAppbarColor paints them.
        fakeToolbar = v.findViewById(R.id.fake_toolbar);
        frame = v.findViewById(R.id.frame);

        ((ViewGroup.MarginLayoutParams) frame.getLayoutParams()).setMargins(0, toolbarHeight, 0, 0);
        ToolbarAppearBehavior toolbarAppearBehavior = new ToolbarAppearBehavior(false);
        toolbarAppearBehavior.initToolbar(v, toolbarHeight);
        ((CoordinatorLayout.LayoutParams) v.findViewById(R.id.container).getLayoutParams()).setBehavior(toolbarAppearBehavior);

        createOperationCategorySpinner(v);

        LinearLayout propsLayout = v.findViewById(R.id.props);
        PropsHelper propsHelper = new PropsHelper(propsLayout, true);
        // The SBP date and time is preferred only when both the SBP id and that value are
        // non-empty; otherwise the generic operation date is shown.
        if (!TextUtils.isEmpty(sbpId) && !TextUtils.isEmpty(operation.getSbpOperDateTime())) {
            propsHelper.addPropsView(R.string.detail_data, operation.getSbpOperDateTime());
        } else {
            propsHelper.addPropsView(R.string.detail_data, operation.getDate());
        }

        new PropsView(propsLayout, false, true).setValues(R.string.detail_payer, operation.getPayerName(), operation.getPayerAccountNumber(), operation.getPayerFullBankName(context));
        // The payee row is kept so setStatesDp can refill it with the payee name and phone from
        // the transfer state.
        payee = new PropsView(propsLayout, false, true).setValues(R.string.detail_payee, operation.getPayeeName(), operation.getPayeeAccountNumber(), operation.getPayeeFullBankName(context));
        new PropsView(propsLayout, false, true).setValues(R.string.detail_address, operation.getAddress());
        new PropsView(propsLayout, false, true).setValues(R.string.detail_additional_comment, operation.getAdditionalComment());
        // The operation details row is left out only for outgoing fps payments (amount below
        // zero), and kept for incoming or non-fps operations.
        if (!isFps || !(operation.getAmount() < 0)) {
            propsHelper.addPropsView(R.string.detail_operation, operation.getDetails().trim());
        }
        propsHelper.addPropsView(R.string.detail_mini_purpose, operation.getPurpose().trim());
        propsHelper.addPropsView(R.string.detail_category, operation.getMccCodeAndCategory());
        if (!TextUtils.isEmpty(sbpId)) {
            propsHelper.addPropsView(R.string.detail_fps, sbpId);
        }


        // On a fresh creation there is no bundle, so this is null and the request below decides
        // what to load.
        states = savedInstanceState == null ? null : savedInstanceState.getParcelableArrayList(HISTORY_STATES_KEY);

        // The flag is false on first creation, so revoke stays hidden until the states response
        // reports it; after recreation the saved button visibility is restored.
        pfmOperationDetailViewModel.updateCanRevoke(savedInstanceState != null && savedInstanceState.getBoolean(PaymentStatesRequest.CAN_REVOKE));
        if (savedInstanceState == null) {
            pfmOperationDetailViewModel.updateRevokeInfo(new RevokeInfo(null)); // не показывать отзыв прежней операции
        }
        // History is requested only when nothing was restored and the operation has a non-zero
        // order id. Otherwise the restored list, or null, is shown directly, which also switches
        // the view state to content.
        if (states == null && operation.getOrderId() != 0) {
            sendRequest(new PaymentStatesRequest(operation).addListener(new StatesRequestListener(this)));
        } else {
            setStatesData(states);
        }

        // Only TRANSFER_DP orders without a restored state trigger a request. Every other case
        // calls setStatesDp at once, and with null that hides the edit button.
        dpTransferState = savedInstanceState == null ? null : savedInstanceState.getParcelable(DP_STATE_KEY);
        if (dpTransferState == null && operation.getOrderFormType() == Order.Type.TRANSFER_DP) {
            sendRequest(DpStateRequest.getState(operation.getPfmOperationId()).addListener(new DPStateRequestListener(this)), false);
        } else {
            setStatesDp(dpTransferState);
        }

        // Applied last so it overrides a category colour set earlier; changeAppbarColor forces
        // purple for fps in any case.
        if (isFps) {
            changeAppbarColor(getResources().getColor(R.color.fps_purple_color));
        }

        View fpsLayout = v.findViewById(R.id.fps_layout);
        fpsLayout.setVisibility(isFps ? View.VISIBLE : View.GONE);

        createRevokeBlock(v);

        return v;
    }

    /**
     * The edit button always gets the listener, but its visibility is decided by setStatesDp.
     * Favourite, send and repeat are only made visible when the operation allows them, and are
     * never explicitly hidden here.
     */
    private void createActionsView(View v, ImageWorker bonusImageWorker, LoyaltySettings loyaltySettings) {
        View actions = v.findViewById(R.id.actions);
        editBtn = v.findViewById(R.id.edit_btn);
        editBtn.setOnClickListener(this);

        if (operation.canAddToFavorite()) {
            View favorite = actions.findViewById(R.id.favorite_btn);
            favorite.setVisibility(View.VISIBLE);
            favorite.setOnClickListener(this);
        }
        if (operation.canSendPrintedForm()) {
            View send = actions.findViewById(R.id.send_btn);
            send.setVisibility(View.VISIBLE);
            send.setOnClickListener(this);
        }
        if (operation.canRepeat()) {
            View repeat = actions.findViewById(R.id.repeat_btn);
            repeat.setVisibility(View.VISIBLE);
            repeat.setOnClickListener(this);
        }
        // The cashback button needs loyalty settings as well as the operation's permission, and
        // loads its icon through the bonus row's worker.
        if (loyaltySettings != null && operation.isBonusCashbackAvailable()) {
            View pay = actions.findViewById(R.id.bonus_btn);
            pay.setVisibility(View.VISIBLE);
            pay.setOnClickListener(this);
            ImageView imageView = pay.findViewById(R.id.bonus_img);
            imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            ImageWorker.loadLoyaltyIcon(bonusImageWorker, loyaltySettings.getCashbackIcon(), imageView);
        }

        // Starts hidden; only the view model's canRevoke value below shows it.
        revokeButton = actions.findViewById(R.id.revoke_btn);
        revokeButton.setVisibility(View.GONE);
        revokeButton.setOnClickListener(this);

        pfmOperationDetailViewModel.canRevokeData().observe(this, canRevoke -> {
            revokeButton.setVisibility(canRevoke ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * The spinner is shown only when the category can be changed and a category exists, in which
     * case the app bar takes the category colour and the method returns early. In every other case
     * the spinner is hidden, and lite mode paints the app bar with the dark toolbar colour.
     */
    private void createOperationCategorySpinner(View v) {
        pfmOperationCategorySpinner = v.findViewById(R.id.pfm_category);
        if (operation.canChangeCategory()) {
            PfmCategory pfmCategory = operation.getPfmCategory();
            if (pfmCategory != null) {
                changeAppbarColor(pfmCategory.getColor());
                pfmOperationCategorySpinner.setTarget(this, R.string.empty, false);
                pfmOperationCategorySpinner.setPfmCategory(pfmCategory);
                return;
            }
        }
        pfmOperationCategorySpinner.setVisibility(View.GONE);

        if (FakturaApp.isLiteMode()) {
            changeAppbarColor(UiUtils.TOOLBAR_BG_DARK_COLOR);
        }
    }

    /**
     * The block is shown when the info is non-null and any of status comment, reason or date is
     * non-empty. The reason is formatted into a string resource, and the date is appended to its
     * label.
     */
    private void createRevokeBlock(View v) {
        revokeInfoView = v.findViewById(R.id.revokeInfo);
        revokeInfoStatus = v.findViewById(R.id.revokeInfoStatus);
        revokeInfoReason = v.findViewById(R.id.revokeInfoReason);
        revokeInfoDate = v.findViewById(R.id.revokeInfoDate);

        pfmOperationDetailViewModel.revokeInfoData().observe(this, revokeInfo -> {
            if (revokeInfo != null && (!revokeInfo.getStatus().getComment().isEmpty() || !revokeInfo.getReason().isEmpty() || !revokeInfo.getDate().isEmpty())) {
                revokeInfoView.setVisibility(View.VISIBLE);
                revokeInfoStatus.setText(revokeInfo.getStatus().getComment());
                revokeInfoReason.setText(getString(R.string.revoke_reason_text, revokeInfo.getReason()));
                String date = getString(R.string.revoke_date) + revokeInfo.getDate();
                revokeInfoDate.setText(date);
            } else {
                revokeInfoView.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Stores the list so onSaveInstanceState can persist it, passes it with the operation to the
     * state view, then replaces any loading state with the content.
     */
    private void setStatesData(ArrayList<State> states) {
        this.states = states;
        stateView.setStates(operation, states, getActivity());
        viewState.setContentShow();
    }

    /**
     * A null state clears the transfer state on the state view and hides the edit button. The
     * button appears only when the state allows the requisites to be changed. The payee row is
     * rewritten with the transfer-state name and phone, or with nulls.
     */
    protected void setStatesDp(DpTransferState dpTransferState) {
        this.dpTransferState = dpTransferState;

        stateView.setDpState(dpTransferState == null ? null : dpTransferState.getState());
        editBtn.setVisibility(dpTransferState != null && dpTransferState.isCanChangeRequisites() ? View.VISIBLE : View.GONE);

        payee.setValues(R.string.detail_payee,
            operation.getPayeeName(),
            operation.getPayeeAccountNumber(),
            operation.getPayeeFullBankName(getContext()),
            dpTransferState == null ? null : dpTransferState.getPayeeName(),
            dpTransferState == null ? null : dpTransferState.getPayeePhoneNumber());
    }

    /**
     * For fps operations the requested colour is replaced by purple, so category and lite-mode
     * colours never show on those screens. The frame and the fake toolbar always get the same
     * colour.
     */
    private void changeAppbarColor(int color) {
        if (isFps) {
            color = getResources().getColor(R.color.fps_purple_color);
        }
        frame.setBackgroundColor(color);
        fakeToolbar.setBackgroundColor(color);
    }

    /**
     * The edit button opens the transfer change screen with the current transfer state and this
     * fragment. Every other button (favourite, send, repeat, bonus, revoke) is handed to the
     * operation's own action handling.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.edit_btn) {
            operation.action(v, this);
        } else {
            innerClick(ChangeTransferDpFragment.newInstance(operation.getPfmOperationId(), dpTransferState, this));
        }
    }

    @Override
    public void onPfmCategoryChanged(PfmCategory category) {
        // The spinner and app bar are not changed here; SetPfmCategoryListener applies the
        // category the server returns.
        sendRequest(new SetPfmCategoryRequest(operation.getPfmOperationId(), category).addListener(new SetPfmCategoryListener(this)));
    }

    @Override
    public void setTitle() {
        setTitle(R.string.detail_operation);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_history_detail", null);
    }

    @Override
    public void onOperationClick(PfmMotion motion) {
        // The popup is added by a transaction that allows state loss, so it does not throw after
        // the state has been saved, and it is skipped when there is no fragment manager.
        DialogFragment dialog = DetailStatementPopup.newInstance(motion, null);
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().add(dialog, "up").commitAllowingStateLoss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(HISTORY_STATES_KEY, states);
        // Revoke availability is saved as the button's visibility, which mirrors the view model
        // value, under the same key that onCreateView reads back.
        outState.putBoolean(PaymentStatesRequest.CAN_REVOKE, revokeButton.getVisibility() == View.VISIBLE);
        outState.putParcelable(DP_STATE_KEY, dpTransferState);
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Static, with the fragment reference held by the base listener. A missing transfer state in
     * the bundle arrives as null, which setStatesDp treats as no state.
     */
    protected static class DPStateRequestListener extends OverContentRequestListener<PfmOperationDetailFragment> {

        DPStateRequestListener(PfmOperationDetailFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            DpTransferState dpTransferState = bundle.getParcelable("json/getDpTransferState");
            fragment.setStatesDp(dpTransferState);
        }

        /**
         * Overridden with an empty body, so this request does nothing for swipe refreshing.
         */
        @Override
        protected void removeSwipeRefreshing() {

        }
    }

    /**
     * These forwarders let the static StatesRequestListener push values into the view model, where
     * the observers set up in onCreateView update the revoke button and block.
     */
    private void updateCanRevoke(boolean canRevoke) {
        pfmOperationDetailViewModel.updateCanRevoke(canRevoke);
    }

    private void updateRevokeInfo(RevokeInfo revokeInfo) {
        pfmOperationDetailViewModel.updateRevokeInfo(revokeInfo);
    }

    /**
     * One response carries the history list, the revoke flag and the revoke details. The list is
     * applied first, which shows the content, and then both revoke values go through the view
     * model.
     */
    protected static class StatesRequestListener extends OverContentRequestListener<PfmOperationDetailFragment> {

        StatesRequestListener(PfmOperationDetailFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            fragment.setStatesData(bundle.getParcelableArrayList("com.ftc.faktura.extra.PaymentStatesResponse"));
            fragment.updateCanRevoke(bundle.getBoolean("canRevoke"));
            fragment.updateRevokeInfo((RevokeInfo) bundle.getParcelable("revokeInfo"));
        }
    }

    protected static class SetPfmCategoryListener extends OverContentRequestListener<PfmOperationDetailFragment> {

        SetPfmCategoryListener(PfmOperationDetailFragment fragment) {
            super(fragment);
        }

        /**
         * Nothing changes unless the response has a category and the fragment still holds an
         * operation. The icon is applied only when the operation allows icon updates.
         */
        @Override
        public void setBundle(Bundle bundle) {
            PfmCategory pfmCategory = bundle.getParcelable("pfm_cat");
            PfmIcon pfmIcon = bundle.getParcelable("pfm_ic");

            if (pfmCategory != null && fragment.operation != null) {
                if (fragment.pfmOperationCategorySpinner != null) {
                    fragment.pfmOperationCategorySpinner.setPfmCategory(pfmCategory);
                }

                // For fps operations this keeps the purple, because changeAppbarColor overrides
                // the category colour.
                fragment.changeAppbarColor(pfmCategory.getColor());
                fragment.operation.setPfmCategory(pfmCategory);
                if (pfmIcon != null && fragment.operation.canUpdatePfmIcon()) {
                    fragment.operation.setPfmIcon(pfmIcon);
                }

                // обновить данные в других экранах
                setPfmCategoryForAllFragments(fragment.getActivity() == null ? null : fragment.getActivity().getSupportFragmentManager(), fragment.operation.getPfmOperationId(), pfmCategory, pfmIcon);
            }
        }

        /**
         * Walks every fragment in the manager and asks each Host for its own copy of the operation
         * by id, which then gets the category and, if allowed, the icon before its adapter is
         * refreshed. BaseFragments that report a child manager are searched recursively. A null
         * manager, which happens when the fragment has no activity, does nothing.
         */
        private static void setPfmCategoryForAllFragments(FragmentManager fragmentManager, long operationId, PfmCategory pfmCategory, PfmIcon pfmIcon) {
            if (fragmentManager != null && fragmentManager.getFragments() != null) {
                for (Fragment fragment : fragmentManager.getFragments()) {
                    if (fragment instanceof Host) {
                        Host host = (Host) fragment;
                        PfmOperation pfmOperation = host.getOperationById(operationId);
                        if (pfmOperation != null) {
                            pfmOperation.setPfmCategory(pfmCategory);
                            if (pfmIcon != null && pfmOperation.canUpdatePfmIcon()) {
                                pfmOperation.setPfmIcon(pfmIcon);
                            }

                            host.updatePfmAdapter();
                        }
                    }
                    if (fragment instanceof BaseFragment && ((BaseFragment) fragment).hasChildFragmentManager()) {
                        setPfmCategoryForAllFragments(fragment.getChildFragmentManager(), operationId, pfmCategory, pfmIcon);
                    }
                }
            }
        }
    }

    /**
     * Implemented by screens that list operations, so a category change here can update their
     * copies and redraw them.
     */
    public interface Host {
        PfmOperation getOperationById(long operationId);

        void updatePfmAdapter();
    }
}
