/*
 * Lists deposit products fetched with DepositProductsRequest for the current helper filter of a
 * shared DepositProductsFilter. newFragmentForOpenDeposit chooses whether this screen or the
 * filter screen comes first. The second screen is opened with the first as its target fragment,
 * and the two exchange the same filter object through getFilter and setFilter. A changed helper
 * filter clears the list and requests it again. ProductsRequestListener stores the result and
 * calls setData, which also decides whether the filter bar appears and which empty message is
 * shown. Products and filter are kept across recreation through the saved state.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.DepositProductsRequest;
import ru.taltavia.faktura.multibank.model.DepositProduct;
import ru.taltavia.faktura.multibank.model.DepositProductsFilter;
import ru.taltavia.faktura.multibank.model.DepositProductsHelperFilter;
import ru.taltavia.faktura.multibank.ui.adapter.DepositProductsAdapter;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

/**
 * Экран открытия вклада, список продуктов.
 */
public class DepositProductsFragment extends DataDroidFragment implements DepositProductsAdapter.ClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private static final String LIST_KEY = "dep_products_key";
    private static final String FILTER_KEY = "filter_key";

    /**
     * Filter bar with two alternative parts: filterEmptyView for no active filter, and
     * filterFillView with its text summary and clear button.
     */
    private View filterView;
    private View filterEmptyView;
    private View filterFillView;

    private RecyclerView recyclerView;
    private ViewState viewState;

    /**
     * Shared with the filter screen; it may stay null when this screen comes first and nothing was
     * saved, and requests then go out without a helper filter.
     */
    private DepositProductsFilter filter;
    /**
     * Null means not loaded yet; onCreateView and setHelperFilter rely on that to trigger a
     * request.
     */
    private ArrayList<DepositProduct> products;

    /**
     * Express builds start on the filter form, others on the product list.
     */
    public static Fragment newFragmentForOpenDeposit() {
        return FakturaApp.isExpress() ? new DepositProductsFilterFragment() : new DepositProductsFragment();
    }

    /**
     * Used when the filter form comes first: the form becomes the target, so this screen reads its
     * filter and the filter bar navigates back to it.
     */
    public static DepositProductsFragment newInstance(DepositProductsFilterFragment fragment) {
        DepositProductsFragment result = new DepositProductsFragment();
        result.setTargetFragment(fragment, 42);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_deposit_products, container, false);

        filterView = root.findViewById(ru.taltavia.faktura.expressbank.R.id.filter);
        filterEmptyView = root.findViewById(R.id.empty_filter);
        filterFillView = root.findViewById(R.id.fill_filter);
        filterFillView.findViewById(ru.taltavia.faktura.expressbank.R.id.clear_btn).setOnClickListener(this);
        filterView.setOnClickListener(this);

        viewState = new ViewState(root, savedInstanceState, true);
        viewState.settingSwipeRefreshLayout(ru.taltavia.faktura.fab.R.id.content, savedInstanceState, this);
        recyclerView = root.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Unlike the filter form, a fresh start with no target leaves filter null and still
        // requests products.
        if (savedInstanceState == null) {
            DepositProductsFilterFragment f = getDepositProductsFilterFragment();
            if (f == null) {
                filter = null;
            } else {
                filter = f.getFilter();
            }
        } else {
            filter = savedInstanceState.getParcelable(FILTER_KEY);
            products = savedInstanceState.getParcelableArrayList(LIST_KEY);
        }

        // Restored products are shown directly; otherwise they are requested, including after a
        // restore when none had been loaded.
        if (products == null) {
            setRequest();
        } else {
            setData();
        }

        return root;
    }

    private DepositProductsFilterFragment getDepositProductsFilterFragment() {
        return (DepositProductsFilterFragment) getTargetFragment();
    }

    @Override
    public void setTitle() {
        setTitle(R.string.open_deposit);
    }

    public DepositProductsFilter getFilter() {
        return filter;
    }

    public void setFilter(DepositProductsFilter filter) {
        this.filter = filter;
    }

    /**
     * Null both when there is no filter and when no helper filter has been chosen.
     */
    private DepositProductsHelperFilter getHelperFilter() {
        return filter == null ? null : filter.getCurrentHelperFilter();
    }

    /**
     * Skips all work when the helper filter is unchanged, either the same reference or equal; both
     * being null counts as unchanged. Otherwise it stores the new value in the shared filter,
     * refreshes the bar, drops the old list and requests again.
     */
    public void setHelperFilter(DepositProductsHelperFilter helperFilter) {
        DepositProductsHelperFilter beforeHF = getHelperFilter();
        if (beforeHF == helperFilter || (beforeHF != null && beforeHF.equals(helperFilter))) {
            return;
        }
        filter.setDepositProductsHelperFilter(helperFilter);
        updateUiFilter();
        // Clearing products and the adapter keeps stale results off screen, and a recreation while
        // loading will request again.
        products = null;
        recyclerView.setAdapter(null);
        setRequest();
    }

    /**
     * The bar shows the placeholder when no helper filter is set or it is empty; otherwise it
     * shows the helper filter's text summary.
     */
    private void updateUiFilter() {
        DepositProductsHelperFilter helperFilter = getHelperFilter();
        if (helperFilter == null || helperFilter.isEmpty()) {
            filterEmptyView.setVisibility(View.VISIBLE);
            filterFillView.setVisibility(View.GONE);
        } else {
            filterEmptyView.setVisibility(View.GONE);
            filterFillView.setVisibility(View.VISIBLE);
            ((SumTextView)filterFillView.findViewById(R.id.filter_value)).setTextWithSum(helperFilter.toString(getContext()), (String) null);
        }
    }

    @Override
    public void onClick(View view) {
        DepositProductsFilterFragment f = getDepositProductsFilterFragment();
        int id = view.getId();
        // Clear resets only when a helper filter exists, then lets a target filter form reset its
        // controls too. Any other click is on the filter bar: it returns to the filter form if
        // that form opened this screen, or else opens a new form targeting this one.
        if (id == ru.taltavia.faktura.expressbank.R.id.clear_btn) {
            if (filter != null && filter.getCurrentHelperFilter() != null) {
                setHelperFilter(null);
            }
            if (f != null) {
                f.updateFilter();
            }
        } else {
            if (f != null) {
                onBackPressed();
            } else {
                innerClick(DepositProductsFilterFragment.newInstance(this));
            }
        }
    }

    @Override
    public void onDepositProductClick(DepositProduct item, int pos) {
        innerClick(DepositProductTermFragment.newInstance(item, pos));
    }

    /**
     * Reports whether the filter bar is visible, which setData decides.
     */
    @Override
    public boolean hasFilter() {
        return filterView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onRefresh() {
        setRequest();
    }

    protected void setData() {
        DepositProductsHelperFilter helperFilter = getHelperFilter();
        boolean noFilter = helperFilter == null || helperFilter.isEmpty();
        int size = products == null ? 0 : products.size();
        // The bar shows when a filter is active or at least two products are listed. Example: no
        // filter with one product hides it. An active filter with zero products shows it, together
        // with the "change filter" message instead of the plain empty one.
        if (!noFilter || size >= 2) {
            filterView.setVisibility(View.VISIBLE);
            updateUiFilter();
        } else {
            filterView.setVisibility(View.GONE);
        }
        if (size == 0) {
            viewState.setEmptyShow(noFilter ? R.string.no_products_deposits : R.string.no_objects_change_filter);
        } else {
            recyclerView.setAdapter(new DepositProductsAdapter(this, products));
            viewState.setContentShow();
        }
    }

    private void setRequest() {
        // isExact is false without a filter; the helper filter passed on may be null.
        boolean isExact = filter != null && filter.isExactPeriod();
        sendRequest(new DepositProductsRequest(isExact, getHelperFilter()).addListener(new ProductsRequestListener(this)));
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both are saved even when null, so a null list on restore triggers a new request.
        outState.putParcelableArrayList(LIST_KEY, products);
        outState.putParcelable(FILTER_KEY, filter);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_open_deposit_list", null);
    }

    /**
     * Stores the product list read from the response bundle and shows it; a missing list counts as
     * zero products.
     */
    protected static class ProductsRequestListener extends InsteadOfContentRequestListener<DepositProductsFragment> {
        ProductsRequestListener(DepositProductsFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            fragment.products = bundle.getParcelableArrayList("json/depositProducts");
            fragment.setData();
        }
    }
}
