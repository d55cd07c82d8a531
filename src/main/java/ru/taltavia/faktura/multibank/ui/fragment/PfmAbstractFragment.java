/*
 * Base for screens that list PFM operations in a RecyclerView with swipe-to-refresh. Subclasses
 * choose the layout, whether the list sits inside a nested scroll view and how the operations
 * request is built; onRefresh drops tracked requests and sends a fresh one. The filter comes from
 * saved state, then arguments, else a new default, and is saved back on instance save. A
 * PfmTapeRequest local broadcast receiver, registered per created view and removed in onDestroy,
 * reaches this fragment through its UpdateHost methods.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.request.PfmTapeRequest;
import ru.taltavia.faktura.multibank.model.PfmFilter;
import ru.taltavia.faktura.multibank.ui.inner.LastDividerDecoration;
import ru.taltavia.faktura.multibank.ui.inner.SwipeOpenItemTouchHelper;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.network.request.Request;

public abstract class PfmAbstractFragment extends DataDroidFragment implements
        SwipeRefreshLayout.OnRefreshListener, PfmTapeRequest.UpdateHost, PfmOperationDetailFragment.Host {

    protected static final String OPERATIONS_KEY = "operations_key";
    protected static final String FILTER_KEY = "fft_key";

    protected RecyclerView recyclerView;
    protected PfmFilter filter;
    protected ViewState viewState;
    protected SwipeOpenItemTouchHelper swipeHelper;
    private PfmTapeRequest.UpdateReceiver<PfmAbstractFragment> receiver;
    protected SwipeRefreshLayout swipeLayout;
    protected LastDividerDecoration dividerDecoration;

    protected abstract boolean isNestedScrollView();

    protected abstract int getLayout();

    protected abstract PfmTapeRequest createOperationsRequest();

    protected int getEmptyImageId() {
        return R.drawable.empty_history;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Saved state takes precedence over arguments; with neither present, a new PfmFilter(true)
        // is used, so filter is never null after onCreate.
        filter = savedInstanceState == null ? null : (PfmFilter) savedInstanceState.getParcelable(FILTER_KEY);
        PfmFilter argFilter = filter == null && args != null ? (PfmFilter) args.getParcelable(FILTER_KEY) : null;
        filter = filter != null ? filter :
                (argFilter != null ? argFilter : new PfmFilter(true));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(getLayout(), container, false);
        final Context context = getContext();
        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(dividerDecoration = new LastDividerDecoration(context));
        // A list inside a nested scroll view gets a state built around the recycler itself;
        // otherwise the whole root is used.
        viewState = isNestedScrollView()
                ? ViewState.getViewStateForNestedRecycler(recyclerView, savedInstanceState, getEmptyImageId())
                : new ViewState(root, savedInstanceState, true, getEmptyImageId());

        // Lite mode switches to the dark page background and inverts the state controls to match.
        if (FakturaApp.isLiteMode()) {
            root.setBackgroundResource(R.drawable.page_bg_dark);
            viewState.inverseControls(true);
        }

        // The content id comes from the R class of another package.
        swipeLayout = UiUtils.settingSwipeRefreshLayout(root, ru.taltavia.faktura.fab.R.id.content, this);

        // A retained fragment may create its view more than once; unregistering first keeps just
        // one receiver active.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        receiver = new PfmTapeRequest.UpdateReceiver<>(this);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, PfmTapeRequest.getUpdateFilter());
        return root;
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    @Override
    public void updateOperations() {
        onRefresh();
    }

    @Override
    public void updatePfmAdapter() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        // Clearing first means containsOperationsRequestsOnlyWithError only sees the request sent
        // next.
        requestList.clear();
        setOperationsRequest(true);
    }

    protected void setOperationsRequest(boolean showProgress) {
        sendRequest(createOperationsRequest(), false);
        // Skips the full progress view while the swipe spinner is already showing, so two
        // indicators never appear together.
        if (showProgress && !swipeLayout.isRefreshing()) {
            viewState.setProgressShowImmediately();
        }
    }

    /**
     * True when no PfmTapeRequest is tracked or every tracked one returned with an error; an empty
     * request list also yields true.
     */
    protected boolean containsOperationsRequestsOnlyWithError() {
        for (Request request : requestList) {
            if (request instanceof PfmTapeRequest && !request.isReturnWithError()) {
                return false;
            }
        }
        return true;
    }

    public PfmFilter getPfmFilter() {
        return filter;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(FILTER_KEY, filter);
        // The swipe helper is left to subclasses and may be unset.
        if (swipeHelper != null) {
            swipeHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }
}
