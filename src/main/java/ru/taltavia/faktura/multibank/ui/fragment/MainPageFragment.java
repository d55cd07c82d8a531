/*
 * Builds the home screen from totals blocks, a horizontal strip of payment templates, a
 * recent-operations feed, a credit application card and an add-product floating menu. Data comes
 * from four request types sent through sendRequest. Each has a static nested listener that writes
 * its result into this fragment's fields and redraws the matching section. The same fields are
 * written in onSaveInstanceState and read back in onCreateView, so a recreated view redraws from
 * the bundle instead of sending requests again. Local broadcast receivers, registered in
 * onCreateView and removed in onDestroy, let other screens push changes back in through the host
 * interfaces; the page itself is revealed by tryShowContent only once both mainPageInfo and
 * templates are non-null.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.koin.java.standalone.KoinJavaComponent;

import ru.taltavia.faktura.fab.FloatingActionsMenu;
import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.FragmentNotVisibleRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.PartOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.CreditApplicationsRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetMainPageRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetTemplatesRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.PfmTapeRequest;
import ru.taltavia.faktura.multibank.api.fcm.FcmRegisterHelper;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.CollectHelper;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.CreditApplicationOnMain;
import ru.taltavia.faktura.multibank.model.MainPageInfo;
import ru.taltavia.faktura.multibank.model.PfmOperation;
import ru.taltavia.faktura.multibank.model.PfmOperationsList;
import ru.taltavia.faktura.multibank.model.ProductsInfo;
import ru.taltavia.faktura.multibank.model.Template;
import ru.taltavia.faktura.multibank.model.TotalsInfo;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.adapter.CreditApplicationsAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.PfmOperationsAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.TemplatesWithCategoriesRecyclerAdapter;
import ru.taltavia.faktura.multibank.ui.dialog.AddProductModeDialog;
import ru.taltavia.faktura.multibank.ui.dialog.ISimpleDialogListener;
import ru.taltavia.faktura.multibank.ui.dialog.SelectBankDialog;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.ui.fragment.main_page_fragment.IMainPageViewModel;
import ru.taltavia.faktura.multibank.ui.fragment.signed_documents.SignedDocumentsViewModel;
import ru.taltavia.faktura.multibank.ui.fragment.take_geo_fragment.TakeGeoFragment;
import ru.taltavia.faktura.multibank.ui.inner.FadeScrollBehavior;
import ru.taltavia.faktura.multibank.ui.inner.SwipeOpenItemTouchHelper;
import ru.taltavia.faktura.multibank.ui.view.ObservableScrollView;
import ru.taltavia.faktura.multibank.ui.view.SwipeRefreshExtendLayout;
import ru.taltavia.faktura.multibank.ui.view.TotalBlocksView;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

/**
 * Serves as the host for every request receiver, template click, operation lookup, floating-menu
 * update and dialog button callback used by the home screen, so these callbacks all read and write
 * the same fields below.
 */
public class MainPageFragment extends DataDroidFragment
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollView.ScrollViewListener,
        GetTemplatesRequest.TemplateHost, PfmTapeRequest.UpdateHost, GetMainPageRequest.UpdateHost,
        TemplatesWithCategoriesRecyclerAdapter.OnTemplateClickListener, PfmOperationDetailFragment.Host,
        CreditApplicationsRequest.CreditApplicationHost,
        FloatingActionsMenu.OnFloatingActionsMenuUpdateListener,
        ISimpleDialogListener {
    /**
     * Bundle keys for onSaveInstanceState; each pairs with the field read back under it in
     * onCreateView.
     */
    private static final String TEMPLATES_KEY = "templates_key";
    private static final String OPERATIONS_KEY = "operations_key";
    private static final String TOTALS_INFO_KEY = "totals_key";
    private static final String CREDIT_APPLICATION_KEY = "crapp_key";
    /**
     * Set as the target request code of the notification dialog in switchToPush and matched in
     * both dialog button callbacks.
     */
    public static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 433;
    /**
     * Taken from the main page response; while true, every tryShowContent that finds the page
     * loaded calls switchToPush.
     */
    public boolean isSwitchedToPush = false;

    private TotalBlocksView totalsBlocks;
    private BannersFragment bannersFragment;
    private ArrayList<Template> templates;
    private ArrayList<PfmOperation> operations;
    private SwipeRefreshExtendLayout swipeLayout;
    private RecyclerView operationsList;
    private RecyclerView paymentsList;
    private View allOperations;
    private View pfmIcon;
    private View searchPfmView;
    private ViewState operationViewState;
    private View emptyArrow;
    private FadeScrollBehavior scrollBehavior;
    /**
     * Stays false until the first of the two listeners that call removeSwipeRefreshing answers;
     * see removeSwipeRefreshing.
     */
    private boolean shouldRemoveRefreshing;
    private FloatingActionsMenu btnNew;
    /**
     * Holder borrowed from the credit applications adapter to draw the single credit card on this
     * page; its item view is a click target handled in onClick.
     */
    private CreditApplicationsAdapter.DocHolder creditApplicationHolder;
    private CollectHelper collectHelper;
    private ViewState viewState;
    private SwipeOpenItemTouchHelper swipeHelper;
    private MainPageInfo mainPageInfo;
    private BroadcastReceiver templateReceiver;
    private BroadcastReceiver historyReceiver;
    private BroadcastReceiver totalsReceiver;
    private CreditApplicationOnMain creditApplicationOnMain;
    private BroadcastReceiver creditOnMainReceiver;
    private static final int PFM_HISTORY_COUNT = 15;
    /**
     * Resolved in the constructor, so it exists before onCreateView observes bonusTotalData.
     */
    private IMainPageViewModel mainPageViewModel;

    public MainPageFragment() {
        mainPageViewModel = KoinJavaComponent.get(IMainPageViewModel.class);
    }

    /**
     * Stores the first flag under "is_first_key", which onCreateView reads back through
     * SelectBankDialog.isFirstLaunch when there is no saved state.
     */
    public static MainPageFragment newInstance(boolean first) {
        MainPageFragment fragment = new MainPageFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_first_key", first);
        if (first) {
            // Resets the shared static counter that showTotals compares with 3 before scheduling
            // another delayed loan-info refresh.
            GetMainPageRequest.ATTEMPT_COUNT = 0;
        }
        fragment.setArguments(args);
        SharedPreferences prefs = FakturaApp.getPrefs();
        int entryCount = prefs.getInt("entry_count_key", 0);
        // Counts created instances in shared preferences, e.g. a stored 4 becomes 5; this runs on
        // every call, not only the first.
        prefs.edit().putInt("entry_count_key", entryCount + 1).apply();
        return fragment;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // collectHelper exists only after onCreateView, so results arriving before that are not
        // forwarded to it.
        if (collectHelper != null) {
            collectHelper.onRequestPermissionsResult(requestCode, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code reaches the helper; resultCode and data are not read here.
        if (collectHelper != null) {
            collectHelper.onActivityResult(requestCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_main_page, container, false);
        // Two view states: one for the whole page and one nested inside its content for the
        // operations feed, with its own progress and empty views, so the feed can load or be empty
        // while the rest of the page is shown.
        viewState = new ViewState(view, savedInstanceState, true);
        operationViewState = new ViewState(R.id.operations_content, R.id.operation_progress, R.id.empty_history,
                R.id.empty_history_text, viewState.getContent(), null, true,
                FakturaApp.isBmw() ? R.drawable.empty_history : R.drawable.empty_main_payments);
        totalsBlocks = view.findViewById(R.id.totals_view);
        // Banners live in a child fragment declared in the layout; onRefresh tells it the bank
        // changed.
        bannersFragment = (BannersFragment) getChildFragmentManager().findFragmentById(R.id.offers);
        creditApplicationHolder = new CreditApplicationsAdapter.DocHolder(view.findViewById(R.id.credit_application));
        creditApplicationHolder.itemView.setOnClickListener(this);
        // This fragment is the refresh listener, so a pull-to-refresh gesture lands in onRefresh.
        swipeLayout =
                (SwipeRefreshExtendLayout) UiUtils.settingSwipeRefreshLayout(view, ru.taltavia.faktura.fab.R.id.content,
                        this);
        operationsList = view.findViewById(R.id.operations_list);
        operationsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Both lists sit inside the observable scroll view, so their own nested scrolling is
        // switched off and the page scrolls as one.
        operationsList.setNestedScrollingEnabled(false);
        paymentsList = view.findViewById(R.id.payments_list);
        paymentsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        paymentsList.setNestedScrollingEnabled(false);
        // The BMW flavour hides the templates strip, yet templates are still requested because
        // tryShowContent waits for them.
        if (FakturaApp.isBmw()) {
            view.findViewById(R.id.payments_header).setVisibility(View.GONE);
            paymentsList.setVisibility(View.GONE);
        }
        view.findViewById(R.id.all_operations).setOnClickListener(this);
        view.findViewById(R.id.all_operations_text).setOnClickListener(this);
        view.findViewById(R.id.payments_header_all).setOnClickListener(this);
        View operationsHeader = view.findViewById(R.id.operations_header);
        // The all-operations title and the PFM icon are alternatives; updatePfmEnabled shows
        // exactly one of them.
        allOperations = operationsHeader.findViewById(R.id.all_operations_title);
        allOperations.setOnClickListener(this);
        pfmIcon = operationsHeader.findViewById(R.id.pfm);
        pfmIcon.setOnClickListener(this);
        emptyArrow = operationViewState.getEmptyView().findViewById(R.id.empty_arrow);
        searchPfmView = operationViewState.getContent().findViewById(R.id.search_button);
        searchPfmView.setOnClickListener(this);
        scrollBehavior = new FadeScrollBehavior();
        // The toolbar is the threshold view for the fade effect; onScrollChanged feeds the
        // behaviour the scroll direction.
        scrollBehavior.setThresholdView(((BaseActivity) getActivity()).getToolbar());
        ObservableScrollView contentScrollView = view.findViewById(R.id.content_scrollview);
        contentScrollView.setScrollViewListener(this);
        boolean firstStart = false;
        // Only a fresh creation can be a first start; on recreation the four data fields are
        // refilled from the bundle, and any that come back non-null skip their request below.
        if (savedInstanceState == null) {
            firstStart = SelectBankDialog.isFirstLaunch(getArguments());
        } else {
            mainPageInfo = savedInstanceState.getParcelable(TOTALS_INFO_KEY);
            operations = savedInstanceState.getParcelableArrayList(OPERATIONS_KEY);
            templates = savedInstanceState.getParcelableArrayList(TEMPLATES_KEY);
            creditApplicationOnMain = savedInstanceState.getParcelable(CREDIT_APPLICATION_KEY);
        }
        // Templates are handled before the first-start return, so they are requested or redrawn on
        // every view creation.
        if (templates == null) {
            requestTemplates();
        } else {
            showTemplates(false);
        }
        btnNew = view.findViewById(R.id.finance_fab);
        btnNew.setOnFloatingActionsMenuUpdateListener(this);
        // The floating menu starts hidden; tryShowContent decides whether to show it once data has
        // arrived.
        btnNew.hide();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        // The receiver fields are already set when onCreateView runs again on the same instance;
        // the old receivers are removed first so each broadcast is delivered once, not once per
        // view creation.
        if (templateReceiver != null) {
            manager.unregisterReceiver(templateReceiver);
            manager.unregisterReceiver(historyReceiver);
            manager.unregisterReceiver(totalsReceiver);
            manager.unregisterReceiver(creditOnMainReceiver);
        }
        // Each receiver is given this fragment as its host, so updates sent from other screens
        // reach this fragment's host methods.
        templateReceiver = new GetTemplatesRequest.UpdateReceiver<>(this);
        historyReceiver = new PfmTapeRequest.UpdateReceiver<>(this);
        totalsReceiver = new GetMainPageRequest.UpdateReceiver<>(this);
        creditOnMainReceiver = new CreditApplicationsRequest.UpdateReceiver<>(this);
        manager.registerReceiver(templateReceiver, GetTemplatesRequest.getUpdateFilter());
        manager.registerReceiver(historyReceiver, PfmTapeRequest.getUpdateFilter());
        manager.registerReceiver(totalsReceiver, GetMainPageRequest.getUpdateFilter());
        manager.registerReceiver(creditOnMainReceiver, CreditApplicationsRequest.getUpdateFilter());

        SignedDocumentsViewModel viewModel =
                ViewModelProviders.of(getActivity()).get(SignedDocumentsViewModel.class);
        collectHelper = new CollectHelper(viewModel, this);
        collectHelper.startCollect(true);

        // On a first start the totals, operations and credit requests, tryShowContent, the bonus
        // observer and the geo prompt are all skipped.
        if (firstStart) {
            return view;
        }
        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        updatePfmEnabled(bankSettings);
        // When the bank asks only for balances on login, operations are fetched by their own feed
        // request; otherwise they arrive inside the main page response, which
        // MainPageRequestListener reads.
        boolean updateOperationsOnly = (bankSettings != null && bankSettings.onlyBalanceRequestOnLogin());
        // Traced cases: restored info with the flag false redraws totals and the restored feed;
        // restored info with the flag true redraws totals here and leaves the feed to the branch
        // below; missing info requests totals.
        if (mainPageInfo == null) {
            requestTotals();
        } else {
            showTotals();
            if (!updateOperationsOnly) {
                showOperations(savedInstanceState);
            }
        }
        if (updateOperationsOnly) {
            if (operations == null) {
                requestOperations();
            } else {
                showOperations(savedInstanceState);
            }
        }
        // The credit card is filled only when the bank enables open credit; a restored application
        // is bound without a request.
        if (bankSettings != null && bankSettings.isOpenCreditEnabled()) {
            if (creditApplicationOnMain == null) {
                updateApplicationOnMain();
            } else {
                creditApplicationHolder.bind(creditApplicationOnMain, true);
            }
        }
        tryShowContent();

        // The observer is tied to this fragment's lifecycle; any non-null bonus total triggers a
        // full refresh of the page.
        mainPageViewModel.bonusTotalData().observe(this, total -> {
            if (total != null) {
                onRefresh();
            }
        });
        // The geo screen is opened only after a PIN login and when PermissionUtils says it still
        // has to ask.
        if (FakturaApp.getPrefs().getBoolean(PinCodeFragment.HAS_LOGGED_BY_PIN_KEY, false)
                && PermissionUtils.isNeedAskTakeGeo()) {
            innerClick(TakeGeoFragment.newInstance());
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The plus menu is inflated only outside the Express flavour and when the selected bank's
        // settings allow adding products.
        if (!FakturaApp.isExpress() && BanksHelper.enableAddProduct(BanksHelper.getSelectedBankSettings())) {
            inflater.inflate(R.menu.menu_plus, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.plus) {
            return super.onOptionsItemSelected(item);
        }
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            // The plus item's toolbar view is handed to the dialog factory, which may return null,
            // in which case nothing is opened.
            View view = activity.getToolbar().findViewById(R.id.plus);
            Fragment dialog = AddProductModeDialog.newAddProductFragment(view);
            if (dialog != null) {
                // An AddProductModeDialog is added with no parent target; any other fragment gets
                // this fragment as its parent.
                addToBackStack(dialog, dialog instanceof AddProductModeDialog ? null : this);
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The view id is first offered to AddProductModeDialog, which maps floating-menu items to
        // fragments; such clicks, and a click on the menu button itself, only collapse the menu
        // and open that fragment if there is one.
        Fragment fragment = AddProductModeDialog.getNextFragment(v.getId());
        MainPageFragment parentTarget = this;
        if (fragment != null || v.getId() == R.id.finance_fab) {
            btnNew.collapse();
            if (fragment != null) {
                innerClick(fragment);
            }
            return;
        } else if (v.getId() == R.id.open_credit && FakturaApp.isExpress()) {
            innerClick(CreditProductsFragment.newInstanceUrlVariants(0L, false));
            btnNew.collapse();
        } else {
            int viewId = v.getId();
            if (viewId == R.id.all_operations
                    || viewId == R.id.all_operations_text
                    || viewId == R.id.all_operations_title) {
                fragment = new OperationsFragment();
            } else if (viewId == R.id.credit_application) {
                // Express always opens the URL variants for the application's id; other flavours
                // open the product when an id exists and the applications list when it does not.
                if (FakturaApp.isExpress()) {
                    fragment = CreditProductsFragment.newInstanceUrlVariants(
                            creditApplicationOnMain.getPprId(), true);
                } else if (creditApplicationOnMain.getPprId() != null) {
                    fragment = CreditProductsFragment.newInstance(creditApplicationOnMain.getPprId());
                } else {
                    fragment = new CreditApplicationsFragment();
                }
            } else if (viewId == R.id.payments_header_all) {
                fragment = PaymentsWithTemplatesFragment.newInstance(templates, true);
            } else if (viewId == R.id.pfm) {
                fragment = new PfmFragment();
            } else if (viewId == R.id.search_button) {
                fragment = new PfmSearchFragment();
            } else {
                // Any other clicked view is taken to be a totals block carrying its TotalsInfo
                // under tag_position; when that tag is null the parent target stays this fragment.
                TotalsInfo total = (TotalsInfo) v.getTag(R.id.tag_position);
                fragment = MainBlockExpandFragment.newInstance(v, total, this);
                // A totals block with info is added without a parent target
                parentTarget = total == null ? this : null;
            }
            if (fragment != null) {
                addToBackStack(fragment, parentTarget);
            }
        }
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public void setTitle() {
        showAppNameInToolbar();
    }

    @Override
    public void onScrollChanged(int oldl, int l) {
        // l is the new scroll offset and oldl the old one, so true means the page moved toward its
        // top, e.g. 300 to 120 passes true.
        scrollBehavior.onScrollChanged(l < oldl);
    }

    private void requestTotals() {
        // The answer arrives in MainPageRequestListener, which passes it to totalsDataSetChanged.
        sendRequest(new GetMainPageRequest().addListener(new MainPageRequestListener(this)));
    }

    public List<Template> getTemplates() {
        return templates;
    }

    public void requestTemplates() {
        // The answer arrives in TemplatesRequestListener, which redraws the strip and calls
        // tryShowContent.
        sendRequest(new GetTemplatesRequest().addListener(new TemplatesRequestListener(this)));
    }

    @Override
    public void deleteTemplate(@NonNull Template template) {
        // The template is removed from the list by equals; when the list is null, the strip is
        // still redrawn.
        if (templates != null) {
            templates.remove(template);
        }
        notifyTemplateDataSetChanged();
    }

    @Override
    public void notifyTemplateDataSetChanged() {
        showTemplates(true);
        tryShowContent();
    }

    public void updateOperations() {
        // Shows page progress at once, then refreshes both the totals and the operations feed.
        viewState.setProgressShowImmediately();
        requestTotals();
        requestOperations();
    }

    @Override
    public void updateApplicationOnMain() {
        // The result is written and bound by CreditApplicationsListener.
        sendRequest(CreditApplicationsRequest.getApplicationOnMain()
                .addListener(new CreditApplicationsListener(this)), false);
    }

    /**
     * Stores the new info, rebuilds the blocks and pushes the totals to every
     * MainBlockExpandFragment open in the activity, so expanded views match the page; null info
     * sends null totals.
     */
    public void totalsDataSetChanged(MainPageInfo mainPageInfo) {
        this.mainPageInfo = mainPageInfo;
        showTotals();
        List<Fragment> fragments = getActivityFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof MainBlockExpandFragment) {
                    ((MainBlockExpandFragment) fragment).updateTotalsInfo(
                            mainPageInfo == null ? null : mainPageInfo.getTotals());
                }
            }
        }
    }

    @Override
    public void totalsVisibleChanged() {
        totalsBlocks.checkVisibilityBlocks();
    }

    private void requestOperations() {
        // The feed shows its own progress, and the empty-state arrow is hidden so it does not sit
        // beside the spinner.
        operationViewState.setProgressShowImmediately();
        emptyArrow.setVisibility(View.INVISIBLE);
        sendRequest(PfmTapeRequest.getFirstOperations(PFM_HISTORY_COUNT).addListener(new OperationRequestListener(this)));
    }

    protected void showTotals() {
        // Blocks are rebuilt from scratch, so the fade behaviour is pointed at the new block views
        // and the refresh spinner scale depends on whether any block has content.
        totalsBlocks.clearBlocks();
        totalsBlocks.addMainPageView(mainPageInfo, this);
        scrollBehavior.selectDependentViews(totalsBlocks);
        swipeLayout.setProgressViewScale(totalsBlocks.getContentChild() > 0);
        // While the server marks loan info as stale and the counter is below 3, a main page
        // request is scheduled 10 seconds later through the weak-reference handler.
        if (mainPageInfo != null && mainPageInfo.isNeedRefreshLoanInfo()
                && GetMainPageRequest.ATTEMPT_COUNT < 3) {
            new UpdateLoanHandler(this).sendEmptyMessageDelayed(UpdateLoanHandler.MESSAGE_CODE, 10000);
        }
    }

    protected void showOperations(Bundle savedInstanceState) {
        // A null list counts as empty: the empty text and arrow depend on the flavour, and the
        // search button is hidden.
        int operationCount = operations == null ? 0 : operations.size();
        if (operationCount == 0) {
            operationViewState.setEmptyShow(FakturaApp.isBmw() ? R.string.no_operations : R.string.no_operations_main);
            emptyArrow.setVisibility(FakturaApp.isBmw() ? View.GONE : View.VISIBLE);
            searchPfmView.setVisibility(View.GONE);
        } else {
            operationViewState.setContentShow();
            PfmOperationsAdapter adapter = new PfmOperationsAdapter(this, this.operations);
            adapter.setNeedProgress(false);
            operationsList.setAdapter(adapter);
            // A new swipe helper comes with each adapter; the saved bundle lets it restore its own
            // state, while refresh paths pass null.
            swipeHelper = SwipeOpenItemTouchHelper.createOperationActionsHelper(operationsList, savedInstanceState);
            searchPfmView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePfmEnabled(@Nullable BankSettings bankSettings) {
        // Null settings count as PFM disabled, which shows the all-operations title and hides the
        // PFM icon.
        boolean enabled = bankSettings != null && bankSettings.isPfmEnabled();
        pfmIcon.setVisibility(enabled ? View.VISIBLE : View.GONE);
        allOperations.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    protected void showOperationsSync() {
        View content = viewState.getContent();
        // While the page content has an animation attached, the call posts itself again every 100
        // ms and only draws the feed once no animation is set.
        if (content.getAnimation() != null) {
            content.postDelayed(this::showOperationsSync, 100);
        } else {
            showOperations(null);
        }
    }

    protected void showTemplates(boolean isUpdate) {
        // A new adapter is built each time; on update the strip scrolls to the item at the index
        // equal to the transfers count, e.g. 3 transfers puts item 3 at the adapter's offset.
        TemplatesWithCategoriesRecyclerAdapter adapter =
                new TemplatesWithCategoriesRecyclerAdapter(this, templates);
        paymentsList.setAdapter(adapter);
        if (isUpdate && adapter.getTransfersCount() > 0) {
            ((LinearLayoutManager) paymentsList.getLayoutManager()).
                    scrollToPositionWithOffset(adapter.getTransfersCount(), adapter.getOffset());
        }
    }

    @Override
    public void onCategoryOrTemplateClick(Object item, View view) {
        PaymentsWithTemplatesFragment.onCategoryOrTemplateClick(this, item, view);
    }

    @Override
    public void onNewPaymentClick() {
        innerClick(PaymentsWithTemplatesFragment.newInstance(templates, false));
    }

    protected void tryShowContent() {
        // Both totals and templates must be present; whichever listener answers last reveals the
        // page.
        if (mainPageInfo != null && templates != null) {
            viewState.setContentShow();
            // The floating menu is shown only in the Express flavour and when the first element of
            // the returned array is at least 1.
            int[] countBound = AddProductModeDialog.enableAddProduct(ProductsInfo.TypeMode.ALL, btnNew, this);
            if (FakturaApp.isExpress() && countBound[0] >= 1) {
                btnNew.show();
            } else {
                btnNew.hide();
            }
            if (isSwitchedToPush) {
                switchToPush();
            }
        }
    }

    /**
     * onRefresh sets the flag false, so the first of the templates and totals answers only sets it
     * true and the second stops the spinner; the spinner thus stays until both have answered.
     */
    protected void removeSwipeRefreshing() {
        if (shouldRemoveRefreshing) {
            swipeLayout.setRefreshing(false);
        }
        shouldRemoveRefreshing = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same four fields read back in onCreateView; the swipe helper adds its own
        // state to the same bundle.
        outState.putParcelable(TOTALS_INFO_KEY, mainPageInfo);
        outState.putParcelableArrayList(OPERATIONS_KEY, operations);
        outState.putParcelableArrayList(TEMPLATES_KEY, templates);
        outState.putParcelable(CREDIT_APPLICATION_KEY, creditApplicationOnMain);
        if (swipeHelper != null) {
            swipeHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_home", null);
    }

    @Override
    public void updatePfmAdapter() {
        // Before showOperations has installed an adapter there is nothing to refresh, so the call
        // does nothing.
        if (operationsList != null && operationsList.getAdapter() != null) {
            operationsList.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        // Clearing info and templates makes tryShowContent and addProgress treat the page as
        // unloaded until both answers come back.
        shouldRemoveRefreshing = false;
        mainPageInfo = null;
        templates = null;
        bannersFragment.onBankChanged();
        requestTotals();
        requestTemplates();
        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        boolean updateOperationsImmediately = bankSettings != null && bankSettings.onlyBalanceRequestOnLogin();
        // Without the flag, operations come back inside the main page response instead of their
        // own request.
        if (updateOperationsImmediately) {
            requestOperations();
        }
        // The credit card is cleared at once and refilled only when the bank enables open credit.
        creditApplicationHolder.bind(null, true);
        if (bankSettings != null && bankSettings.isOpenCreditEnabled()) {
            updateApplicationOnMain();
        }
    }

    @Override
    protected void addProgress() {
        // No progress is added over a running swipe spinner or a visible progress view; a loaded
        // page gets overlay progress, an unloaded one gets full progress.
        if (!swipeLayout.isRefreshing() && viewState != null && !viewState.isProgressViewVisible()) {
            if (mainPageInfo != null && templates != null) {
                viewState.setProgressAdd();
            } else {
                viewState.setProgressShow();
            }
        }
    }

    @Override
    public void onMenuExpanded() {
        // The menu button takes clicks only while expanded; such a click reaches onClick, which
        // collapses the menu.
        btnNew.setOnClickListener(this);
    }

    @Override
    public void onMenuCollapsed() {
        btnNew.setOnClickListener(null);
        btnNew.setClickable(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the four receivers registered by the latest onCreateView.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        manager.unregisterReceiver(templateReceiver);
        manager.unregisterReceiver(historyReceiver);
        manager.unregisterReceiver(totalsReceiver);
        manager.unregisterReceiver(creditOnMainReceiver);
    }

    @Override
    @Nullable
    public PfmOperation getOperationById(long id) {
        // Linear search by id that skips null entries; returns null when the list is missing or
        // holds no match.
        if (operations != null) {
            for (PfmOperation pfmOperation : operations) {
                if (pfmOperation != null && id == pfmOperation.getPfmOperationId()) {
                    return pfmOperation;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onPositiveButtonClicked(int requestCode, Bundle bundle) {
        // The positive button opens the system notification settings; any other request code goes
        // to the parent class.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            ActionUtils.goToNotificationsSettings(getActivity());
            return true;
        }
        return super.onPositiveButtonClicked(requestCode, bundle);
    }

    @Override
    public boolean onCancelButtonClicked(int requestCode) {
        // Declining is logged to analytics and the click is reported as handled.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            Analytics.logEvent("user_denied_notifications");
            return true;
        }
        return super.onCancelButtonClicked(requestCode);
    }

    private void switchToPush() {
        // With notifications enabled a local notification announces the switch; otherwise the
        // event is logged and a dialog asks the user to allow them, with its answer routed back to
        // this fragment.
        Context context = getContext();
        if (context != null) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            boolean isEnabled = notificationManagerCompat.areNotificationsEnabled();
            if (isEnabled) {
                FcmRegisterHelper.sendLocalNotification(context, R.string.was_switched_to_push);
            } else {
                Analytics.logEvent("application_notifications_was_disabled_when_user_was_switched");
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    SimpleDialogFragment.createBuilder(activity)
                            .setMessage(getString(R.string.allow_application_send_notifications))
                            .setPositiveButtonText(R.string.settings)
                            .setNegativeButtonText(R.string.denied)
                            .setTargetFragment(this, NOTIFICATION_PERMISSION_REQUEST_CODE).show();
                }
            }
        }
    }

    /**
     * Holds the fragment only weakly, so a pending delayed message does not keep a destroyed
     * fragment alive; it is bound to the looper of the thread that creates it.
     */
    private static class UpdateLoanHandler extends Handler {
        private static final int MESSAGE_CODE = 1;

        private final WeakReference<MainPageFragment> fragmentReference;

        private UpdateLoanHandler(@NonNull MainPageFragment fragment) {
            super();
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what != MESSAGE_CODE) {
                return;
            }
            MainPageFragment fragment = fragmentReference.get();
            // The request is sent only while the fragment is still referenced and attached to an
            // activity.
            if (fragment != null && fragment.getActivity() != null) {
                fragment.sendRequest(new GetMainPageRequest(true)
                        .addListener(new MainPageRequestListener(fragment)), false);
            }
        }
    }

    private static class CreditApplicationsListener extends FragmentNotVisibleRequestListener<MainPageFragment> {
        CreditApplicationsListener(MainPageFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // Stores the application under its bundle key and rebinds the card; a missing value
            // binds null.
            fragment.creditApplicationOnMain = bundle.getParcelable("json/creditApplicationOnMain");
            fragment.creditApplicationHolder.bind(fragment.creditApplicationOnMain, true);
        }
    }

    private static class TemplatesRequestListener extends InsteadOfContentRequestListener<MainPageFragment> {
        TemplatesRequestListener(MainPageFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // Stores the templates, redraws the strip with the update scroll and may reveal the
            // page.
            fragment.templates = bundle.getParcelableArrayList("com.ftc.faktura.extra.TemplateResponse");
            fragment.showTemplates(true);
            fragment.tryShowContent();
        }

        @Override
        protected void removeSwipeRefreshing() {
            fragment.removeSwipeRefreshing();
        }
    }

    private static class OperationRequestListener extends PartOfContentRequestListener<MainPageFragment> {
        OperationRequestListener(MainPageFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // A missing wrapper leaves the feed null, which showOperations draws as the empty
            // state.
            PfmOperationsList operations = bundle.getParcelable("pfm.extra.operations");
            fragment.operations = operations == null ? null : operations.getPfmOperations();
            fragment.showOperationsSync();
        }

        @Override
        protected ViewState getViewState() {
            return fragment.operationViewState;
        }
    }

    private static class MainPageRequestListener extends InsteadOfContentRequestListener<MainPageFragment> {
        MainPageRequestListener(MainPageFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // Totals are applied first, then any operations, then the push flag, and finally
            // tryShowContent checks whether the page can be shown.
            MainPageInfo mainPageInfo =
                    bundle.getParcelable("com.ftc.faktura.extra.mainPageInfo");
            fragment.totalsDataSetChanged(mainPageInfo);
            ArrayList<PfmOperation> operations =
                    bundle.getParcelableArrayList("com.ftc.faktura.extra.mainPageOperations");
            // Without an operations list in the bundle, the current feed is left as it is.
            if (operations != null) {
                fragment.operations = operations;
                fragment.showOperations(null);
            }
            // A missing key reads as false, which turns the push switch off.
            fragment.isSwitchedToPush = bundle.getBoolean("switchedToPush");
            fragment.tryShowContent();
        }

        @Override
        protected void removeSwipeRefreshing() {
            fragment.removeSwipeRefreshing();
        }
    }
}
