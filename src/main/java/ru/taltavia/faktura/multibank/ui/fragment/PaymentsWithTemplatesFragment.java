/*
 * Shows the payments screen: a collapsible grid of saved templates above grids of transfer and
 * service categories, plus an empty view when nothing is there to show. Templates come from saved
 * state or arguments; if neither has them, they are requested through the activity-scoped
 * TemplatesViewModel, whose live data re-renders the grid once onViewCreated has attached the
 * observers. Categories are read from ServicesDbHelper, and a regions-and-categories request is
 * sent when that data is not yet updated, whose listener reloads them. A local broadcast receiver
 * registered in onCreateView and removed in onDestroy feeds template changes back through the
 * TemplateHost methods, and taps on every grid go to onCategoryOrTemplateClick.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetRegionsAndCategories;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetTemplatesRequest;
import ru.taltavia.faktura.multibank.api.db.ServicesDbHelper;
import ru.taltavia.faktura.multibank.model.CategoryType;
import ru.taltavia.faktura.multibank.model.PaymentItem;
import ru.taltavia.faktura.multibank.model.Template;
import ru.taltavia.faktura.multibank.ui.adapter.CategoryAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.TemplatesAdapter;
import ru.taltavia.faktura.multibank.ui.animation.AnimUtils;
import ru.taltavia.faktura.multibank.ui.dialog.IntroDialog;
import ru.taltavia.faktura.multibank.ui.dialog.ModeDialog;
import ru.taltavia.faktura.multibank.ui.fragment.payments_with_templates.TemplatesViewModel;
import ru.taltavia.faktura.multibank.ui.view.ScrollableGridView;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

public class PaymentsWithTemplatesFragment extends PaymentSearchHostFragment implements
        AdapterView.OnItemClickListener, GetTemplatesRequest.TemplateHost {
    /**
     * Key for the expanded flag, shared by fragment arguments and saved instance state.
     */
    private static final String IS_EXPANDED = "is_expanded_state";

    private ScrollableGridView templatesGrid;
    private GetTemplatesRequest.UpdateReceiver receiver;
    private View allEmptyView, transfersTitle, servicesTitle, arrowContainer;
    private GridView transfersGrid, servicesGrid;
    private ArrayList<Template> templates;
    private ViewState viewState;
    private TemplatesViewModel viewModel;
    /**
     * Current expansion of the templates grid; it changes only through the arrow background click
     * handler and is written to saved state.
     */
    private boolean expanded = false;

    /**
     * Stores the templates under the same key that onCreateView and onSaveInstanceState use, so
     * passing a non-null list skips the initial templates request.
     */
    public static Fragment newInstance(ArrayList<Template> templates, boolean isExpand) {
        PaymentsWithTemplatesFragment fragment = new PaymentsWithTemplatesFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList("saved_bundle_data", templates);
        arguments.putBoolean(IS_EXPANDED, isExpand);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A PaymentItem supplies its own form fragment; any other item is cast to CategoryType, so
     * every grid adapter must return one of these two kinds. When no fragment results, nothing is
     * opened, and a ModeDialog is pushed with null as the second argument instead of the calling
     * fragment.
     */
    public static void onCategoryOrTemplateClick(BaseFragment fragment, Object item, View startView) {
        Fragment payFragment = null;
        if (item instanceof PaymentItem) {
            payFragment = ((PaymentItem) item).getFormFragment();
        } else {
            payFragment = CategoryType.getPayFragmentByCategory(startView, fragment.getContext(), (CategoryType) item);
        }
        if (payFragment != null) {
            fragment.addToBackStack(payFragment, payFragment instanceof ModeDialog ? null : fragment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        // Scoped to the activity, so the templates list outlives a recreation of this fragment's
        // view.
        viewModel = ViewModelProviders.of(getActivity()).get(TemplatesViewModel.class);
        View root = inflater.inflate(R.layout.fragment_payments, parent, false);
        viewState = new ViewState(root.findViewById(R.id.templates_container), state, true);
        templatesGrid = root.findViewById(R.id.templates_grid);
        templatesGrid.setOnItemClickListener(this);
        // The grid always starts collapsed here; the wanted state is applied later through the
        // click handler so the grid, the flag and the arrow rotation stay in step.
        templatesGrid.setExpanded(false);
        allEmptyView = root.findViewById(R.id.all_empty);
        arrowContainer = root.findViewById(R.id.arrow_container);
        View arrow = arrowContainer.findViewById(R.id.arrow);
        View arrowContainerBg = arrowContainer.findViewById(R.id.arrow_bg);
        arrowContainerBg.setOnClickListener(view -> {
            expanded = !expanded;
            templatesGrid.setExpanded(expanded);
            // Turns the arrow from 0 to -180 degrees on expanding and from -180 back to 0 on
            // collapsing.
            ObjectAnimator.ofFloat(arrow, "rotation"
                    , expanded ? 0 : -180, expanded ? -180 : 0).start();
        });

        Bundle arguments = getArguments();
        boolean isExpand = false;
        // Saved state wins over arguments, which win over the current field; for example, saved
        // state holding true with arguments holding false gives an expanded grid.
        if (state != null) {
            isExpand = state.getBoolean(IS_EXPANDED);
        } else if (arguments != null) {
            isExpand = arguments.getBoolean(IS_EXPANDED);
        } else {
            isExpand = expanded;
        }

        // Same precedence as the expanded flag; null means neither bundle carries the list, which
        // triggers a request below.
        templates = state != null
                ? state.getParcelableArrayList("saved_bundle_data")
                : (arguments != null ? arguments.getParcelableArrayList("saved_bundle_data") : null);

        // The simulated click flips the flag only when it differs from the wanted value, so the
        // toggle and its animation run at most once.
        if (isExpand != expanded) {
            arrowContainerBg.callOnClick();
        }

        // A supplied list is published to the ViewModel, and rendering is posted to the grid's
        // message queue so it runs after view creation has finished.
        if (templates == null) {
            requestTemplates();
        } else {
            this.viewModel.setTemplatesLists(templates);
            templatesGrid.post(() -> setTemplatesData());
        }

        transfersTitle = root.findViewById(R.id.transfers_title);
        transfersGrid = root.findViewById(R.id.transfers_grid);
        transfersGrid.setOnItemClickListener(this);

        servicesTitle = root.findViewById(R.id.services_title);
        servicesGrid = root.findViewById(R.id.services_grid);
        servicesGrid.setOnItemClickListener(this);

        setPaymentsData();
        // The listener calls setPaymentsData when the response arrives, so the category grids fill
        // in a second time with fresh data.
        if (!GetRegionsAndCategories.isUpdated()) {
            sendRequest(new GetRegionsAndCategories().addListener(new PaymentsRequestListener(this)), false);
        }

        // A retained fragment can create its view again; dropping the old receiver keeps just one
        // registered.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
        receiver = new GetTemplatesRequest.UpdateReceiver<>(this);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, GetTemplatesRequest.getUpdateFilter());
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (FakturaApp.getPrefs().getBoolean("sfrst_cwpayhk", true)) {
            showDialog(IntroDialog.newPaymentScreens("sfrst_cwpayhk"));
        }

        setTemplatesObserve();
    }

    /**
     * Both observers are tied to the fragment's lifecycle. A true need-start value sends a
     * templates request, whose listener writes the result into the ViewModel, which the first
     * observer then renders.
     */
    private void setTemplatesObserve() {
        viewModel.getTemplatesList().observe(this, arrayList -> {
            templates = arrayList;
            setTemplatesData();
        });

        viewModel.getNeedStartRequest().observe(this, value -> {
            if (value) {
                sendRequest(new GetTemplatesRequest()
                        .addListener(new TemplatesRequestListener(this, viewModel)));
            }
        });
    }

    @Override
    public void setTitle() {
        setTitle(R.string.payments_and_transfers);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        onCategoryOrTemplateClick(this, parent.getAdapter().getItem(pos), view);
    }

    /**
     * Needs a non-null templates list. When it is empty, the progress view shrinks from its
     * measured height to 0, then everything is hidden and the height is restored so later states
     * show at full size. The arrow hides when all templates fit in one row: with 4 per row, 4
     * templates hide it and 5 show it.
     */
    private void setTemplatesData() {
        if (templates.isEmpty()) {
            final int oldHeight = viewState.getProgressView().getMeasuredHeight();
            AnimUtils.resizeHeight(viewState.getProgressView(), oldHeight, 0, () -> {
                viewState.hideAll();
                viewState.getProgressView().getLayoutParams().height = oldHeight;
            });
        } else {
            viewState.setContentShow();
            templatesGrid.setAdapter(new TemplatesAdapter(getContext(), templates, templatesGrid.getCellHeight()));
            arrowContainer.setVisibility(templatesGrid.getCount() <= templatesGrid.getNumInRow() ? View.GONE : View.VISIBLE);
        }
        checkAllEmpty();
    }

    /**
     * Each section title is made visible and its adapter set only when there is something to show;
     * nothing here hides them again.
     */
    private void setPaymentsData() {
        String categoryString = ServicesDbHelper.getCategories();
        List<CategoryType> transfers = CategoryType.getAvailableTransfers(categoryString);
        if (transfers != null && !transfers.isEmpty()) {
            transfersTitle.setVisibility(View.VISIBLE);
            CategoryAdapter adapter = new CategoryAdapter(getContext(), true, templatesGrid.getCellHeight(), transfers, null, null);
            transfersGrid.setAdapter(adapter);
        }

        List<CategoryType> services = CategoryType.getAvailableServices(categoryString);
        // The services section appears when either the category services or the main-screen
        // services are non-empty; the extra services are always passed to the adapter.
        List mainServices = ServicesDbHelper.getServicesOnMain();
        if ((services != null && !services.isEmpty())
                || (mainServices != null && !mainServices.isEmpty())) {
            servicesTitle.setVisibility(View.VISIBLE);
            CategoryAdapter adapter = new CategoryAdapter(getContext(), false, templatesGrid.getCellHeight(), services
                    , mainServices, CategoryType.getExtraServices());
            servicesGrid.setAdapter(adapter);
        }

        checkAllEmpty();
    }

    private void checkAllEmpty() {
        // Null templates mean they are still loading, so the empty view stays hidden until
        // templates, categories and both category grids are all known to be empty.
        final boolean allEmpty = templates != null && templates.isEmpty()
                && GetRegionsAndCategories.isUpdated()
                && transfersGrid.getAdapter() == null
                && servicesGrid.getAdapter() == null;
        allEmptyView.setVisibility(allEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("saved_bundle_data", templates);
        outState.putBoolean(IS_EXPANDED, expanded);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_payment", null);
    }

    @Override
    public void requestTemplates() {
        // Stored in LiveData, so the request also runs if this is set before onViewCreated
        // attaches the observer, once it becomes active.
        this.viewModel.getNeedStartRequest().setValue(true);
    }

    @Override
    public void deleteTemplate(Template template) {
        if (templates != null) {
            templates.remove(template);
        }
        notifyTemplateDataSetChanged();
    }

    @Override
    public void notifyTemplateDataSetChanged() {
        setTemplatesData();
    }

    /**
     * Ignores the response bundle and reloads the category grids from the database.
     */
    protected static class PaymentsRequestListener extends OverContentRequestListener<PaymentsWithTemplatesFragment> {

        PaymentsRequestListener(PaymentsWithTemplatesFragment host) {
            super(host);
        }

        @Override
        public void setBundle(Bundle data) {
            ((PaymentsWithTemplatesFragment) fragment).setPaymentsData();
        }
    }

    /**
     * Hands the templates from the response into the ViewModel; the grid is redrawn by the
     * observer, not by this listener.
     */
    protected static class TemplatesRequestListener extends InsteadOfContentRequestListener<DataDroidFragment> {

        private TemplatesViewModel viewModel;

        TemplatesRequestListener(DataDroidFragment fragment, TemplatesViewModel templatesViewModel) {
            super(fragment, null);
            this.viewModel = templatesViewModel;
        }

        @Override
        public void setBundle(Bundle data) {
            ArrayList<Template> templates = data.getParcelableArrayList(
                    "com.ftc.faktura.extra.TemplateResponse");
            viewModel.setTemplatesLists(templates);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }
}
