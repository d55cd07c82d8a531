/*
 * Shows the cashback compensation screen for one operation and sends the compensation request when
 * its button is tapped. newInstance stores the operation and the account currency in the
 * arguments, and onCreateView reads them back, so the fragment must be created through
 * newInstance. onCreateView fills the cashback and bonus amounts when the selected bank has
 * loyalty settings and builds the ViewState that getViewState returns. onClick uses the operation
 * that onCreateView stored and passes the request's result to the listener from getVerifyListener.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.request.LoyaltyCashbackRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.AdapterOperation;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.LoyaltySettings;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;
import ru.taltavia.faktura.network.request.Request;

public class CompensationFragment extends DataDroidFragment implements View.OnClickListener {

    /**
     * Bundle keys that newInstance writes and onCreateView reads; both must stay in step.
     */
    private static final String COMPENSATE_OPERATION_KEY = "coopkey";

    private static final String ACCOUNT_CURRENCY_KEY = "acccurkey";

    /**
     * Set from the arguments in onCreateView; onClick reads its operation id, so onClick depends
     * on the view having been created.
     */
    private AdapterOperation operation;

    private ViewState viewState;

    public CompensationFragment() {

    }

    /**
     * The only place that puts both arguments; onCreateView expects both entries to be present.
     */
    public static Fragment newInstance(AdapterOperation operation, Currency cur) {
        Fragment fragment = new CompensationFragment();

        Bundle args = new Bundle();
        args.putParcelable(COMPENSATE_OPERATION_KEY, operation);
        args.putParcelable(ACCOUNT_CURRENCY_KEY, cur);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();

        operation = args.getParcelable(COMPENSATE_OPERATION_KEY);

        Context context = getContext();
        View view = View.inflate(context, R.layout.fragment_compensation, null);

        viewState = new ViewState(view, savedInstanceState, false);

        View bonusContainer = view.findViewById(R.id.bonus_container);
        SumTextView amount = bonusContainer.findViewById(R.id.amount);
        SumTextView bonusAmount = bonusContainer.findViewById(R.id.bonus_amount);
        ImageView bonusImage = bonusContainer.findViewById(R.id.bonus_image);
        ImageView bigBonusImage = view.findViewById(R.id.big_bonus_image);

        // Loyalty settings depend on the currently selected bank; when there are none, the whole
        // bonus block is hidden and the amounts and icons are left unset.
        LoyaltySettings settings = operation.getLoyaltySettings(BanksHelper.getSelectedBankId());
        if (settings == null) {
            bonusContainer.setVisibility(View.GONE);
        } else {
            // The cashback sum is shown in the account currency from the arguments, while the
            // bonus sum below is given no currency.
            amount.setSum(operation.getCashbackAmount(), (Currency) args.getParcelable(ACCOUNT_CURRENCY_KEY));

            bonusAmount.setSum(operation.getBonusCashbackAmount(), null);
            // One active colour tints both the bonus text and the bonus icon; SRC_IN keeps the
            // icon's shape and replaces its colours with that colour.
            int color = settings.getActiveColor(context);
            bonusAmount.setTextColor(color);
            bonusImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            // The inner call loads the list icon into bonusImage, and its return value becomes the
            // first argument of the outer call, which loads the cashback image into bigBonusImage.
            ImageWorker.loadLoyaltyIcon(ImageWorker.loadLoyaltyIcon(null, settings.getListIcon(), bonusImage), settings.getCashbackImage(), bigBonusImage);
        }

        Button btn = view.findViewById(R.id.btn);
        btn.setOnClickListener(this);

        // In lite mode the progress bar and the button switch to the dark toolbar colour.
        if (FakturaApp.isLiteMode()) {
            viewState.setProgressBarColor(UiUtils.TOOLBAR_BG_DARK_COLOR);
            UiUtils.makeBtnDark(btn);
        }

        return view;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.compensate);
    }

    @Override
    public String getConfirmMessage() {
        return getString(R.string.compensate_success);
    }

    @Override
    public void onClick(View v) {
        // Each tap builds and sends a new request for the same operation id.
        Request request = new LoyaltyCashbackRequest(operation.getPfmOperationId());
        request.addListener(getVerifyListener());
        sendRequest(request);
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

}
