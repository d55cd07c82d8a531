/*
 * Shows a screen's personal-finance operations in a list, either restored from saved state or
 * loaded by a PfmTapeRequest built from the shared filter. Subclasses supply the category code,
 * whether totals are requested and whether a trailing empty row is added. The request listener
 * stores the parsed list on the fragment and calls setData, which shows the empty state when
 * needed and rebuilds the adapter around the current list and header. The list is written to and
 * read from the instance state under the same key, so a recreated view reuses it instead of
 * reloading.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.PfmTapeRequest;
import ru.taltavia.faktura.multibank.model.PfmOperation;
import ru.taltavia.faktura.multibank.model.PfmOperationsList;
import ru.taltavia.faktura.multibank.ui.adapter.PfmOperationsAdapter;
import ru.taltavia.faktura.multibank.ui.inner.SwipeOpenItemTouchHelper;

public abstract class PfmOperationsFragment extends PfmAbstractFragment {

    /**
     * Null until a response arrives or saved state is restored; onCreateView uses this null check
     * to decide whether to start a request.
     */
    protected PfmOperationsList pfmOperationsList;
    /**
     * Subclasses must assign this before calling onCreateView here, because the adapter built
     * inside it takes the header at construction.
     */
    protected View header;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (savedInstanceState != null) {
            pfmOperationsList = savedInstanceState.getParcelable("operations_key");
        }
        // No data yet, so a request is started and the list is shown with a null operations list
        // until the listener delivers results.
        if (pfmOperationsList == null) {
            setOperationsRequest(true);
            updateAdapter(savedInstanceState);
        } else {
            setData(savedInstanceState);
        }
        return view;
    }

    @Override
    protected PfmTapeRequest createOperationsRequest() {
        PfmTapeRequest request = new PfmTapeRequest(filter);
        // Category code and totals flag come from the subclass, so each screen narrows the same
        // filtered request differently.
        request.addPfmCategoryCode(getPfmCategoryCode(), needTotals());
        request.addListener(new OperationsRequestListener(this, swipeLayout));
        return request;
    }

    protected void updateAdapter(final Bundle savedInstanceState) {
        boolean addRow = addEmptyRowInEnd();
        // The divider decoration is told about the extra row so its drawing matches the adapter
        // built just below.
        dividerDecoration.setHasEmptyRow(addRow);
        PfmOperationsAdapter operationsAdapter =
                new PfmOperationsAdapter(this, pfmOperationsList == null ? null : pfmOperationsList.getPfmOperations(),
                        header, addRow, true);
        operationsAdapter.setNeedProgress(false);
        recyclerView.setAdapter(operationsAdapter);
        // A new swipe helper is created with every adapter; savedInstanceState is null when
        // results come from the network listener.
        swipeHelper = SwipeOpenItemTouchHelper.createOperationActionsHelper(recyclerView, savedInstanceState);
    }

    protected void setData(Bundle savedInstanceState) {
        // The empty message is set before the adapter is rebuilt, and the adapter is still rebuilt
        // so stale rows disappear.
        if (pfmOperationsList == null || pfmOperationsList.isPfmOperationsEmpty()) {
            viewState.setEmptyShow(R.string.no_operations);
        }
        updateAdapter(savedInstanceState);
    }

    @Override
    public PfmOperation getOperationById(long operationId) {
        // Linear scan that skips null entries and returns the first operation whose id matches, or
        // null when nothing matches or no list is loaded.
        if (pfmOperationsList != null && pfmOperationsList.getPfmOperations() != null) {
            for (PfmOperation operation : pfmOperationsList.getPfmOperations()) {
                if (operation != null && operationId == operation.getPfmOperationId()) {
                    return operation;
                }
            }
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under the same key onCreateView reads, so the list survives view recreation.
        savedInstanceState.putParcelable("operations_key", pfmOperationsList);
    }

    protected abstract String getPfmCategoryCode();

    protected abstract boolean needTotals();

    protected abstract boolean addEmptyRowInEnd();

    @Override
    protected int getEmptyImageId() {
        return R.drawable.empty_card_acc_statement;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_recycler_nested;
    }

    @Override
    protected boolean isNestedScrollView() {
        return true;
    }

    private static class OperationsRequestListener extends InsteadOfContentRequestListener<PfmOperationsFragment> {

        private OperationsRequestListener(PfmOperationsFragment fragment, SwipeRefreshLayout swipeLayout) {
            super(fragment, swipeLayout);
        }


        @Override
        public void setBundle(Bundle data) {
            // Reads the parsed list from the result bundle and passes a null state so the adapter
            // and swipe helper start fresh.
            fragment.pfmOperationsList = data.getParcelable("pfm.extra.operations");
            fragment.setData(null);
        }
    }
}
