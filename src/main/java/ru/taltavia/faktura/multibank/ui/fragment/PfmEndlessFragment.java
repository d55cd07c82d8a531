/*
 * Base class for PFM operation lists that load page by page as the user scrolls. The next page
 * number is kept in the RecyclerView tag. createOperationsRequest reads it and, for any page after
 * the first, sends the last loaded operation's id and date as a cursor. OperationsRequestListener
 * drops responses for another product, then calls setData, which appends the operations and
 * decides whether paging continues. The list survives recreation through FragmentCache.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.PfmTapeRequest;
import ru.taltavia.faktura.multibank.model.PfmOperation;
import ru.taltavia.faktura.multibank.model.PfmOperationsList;
import ru.taltavia.faktura.multibank.ui.EndlessScrollListener;
import ru.taltavia.faktura.multibank.ui.adapter.EndlessAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.PfmOperationsAdapter;
import ru.taltavia.faktura.multibank.ui.inner.SwipeOpenItemTouchHelper;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.image.FragmentCache;

public abstract class PfmEndlessFragment extends PfmAbstractFragment
{
	protected ArrayList<PfmOperation> operations;
	private EndlessScrollListener scrollListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		operations = new ArrayList<>();
		recyclerView.setAdapter(new PfmOperationsAdapter(this, operations));
		scrollListener = new EndlessScrollListener((LinearLayoutManager)recyclerView.getLayoutManager(), savedInstanceState) {
			@Override
			public void onLoadMore(int page) {
				recyclerView.setTag(page);
				setOperationsRequest(false);
			}

			@Override
			public boolean isLoading() {
				return !containsOperationsRequestsOnlyWithError();
			}

			@Override
			public boolean isDataEnd() {
				// Paging stops once the adapter no longer shows its progress row, which setData
				// turns off.
				return !((EndlessAdapter)recyclerView.getAdapter()).isShowProgress();
			}
		};
		recyclerView.addOnScrollListener(scrollListener);
		// The cache is read only on restore; a fresh fragment always requests page 1.
		List<PfmOperation> cachedOperations = savedInstanceState == null ? null
				: FragmentCache.getInstance(getFragmentManager()).<PfmOperation>get("operations_key");
		if(cachedOperations != null){
			setData(cachedOperations);
		} else{
			recyclerView.setTag(1);
			setOperationsRequest(true);
		}
		swipeHelper = SwipeOpenItemTouchHelper.createOperationActionsHelper(recyclerView, savedInstanceState);
		return view;
	}

	@Override
	public void onRefresh() {
		// Resetting the tag to page 1 makes the next request go out without a cursor.
		recyclerView.setTag(1);
		super.onRefresh();
	}

	@Override
	protected PfmTapeRequest createOperationsRequest() {
		// A missing tag counts as page 1.
		int page = recyclerView.getTag() == null ? 1 : (Integer)recyclerView.getTag();
		PfmOperation lastOperation = null;
		// For example, on page 3 with 100 operations loaded, the cursor is the id and date of
		// operations.get(99); page 1 always sends nulls.
		if(operations != null && !operations.isEmpty() && page != 1){
			lastOperation = operations.get(operations.size() - 1);
		}
		PfmTapeRequest request = new PfmTapeRequest(filter);
		request.addLastOperationId(lastOperation == null ? null : lastOperation.getPfmOperationId(),
				lastOperation == null ? null : lastOperation.getDate());
		request.addListener(new OperationsRequestListener<>(this, swipeLayout));
		return request;
	}

	protected void setData(List<PfmOperation> operations) {
		EndlessAdapter adapter = (EndlessAdapter)recyclerView.getAdapter();
		// A null or empty response hides the progress row, so no further pages are requested.
		if(operations == null || operations.isEmpty()){
			adapter.setNeedProgress(false);
		} else{
			this.operations.addAll(operations);
			// A response of 50 or more keeps the progress row so another page can load; a response
			// of 37 ends paging.
			adapter.setNeedProgress(operations.size() >= 50);
		}
		invalidateOptionsMenu();
		adapter.notifyDataSetChanged();
		checkData();
	}

	protected void checkData() {
		if(operations.isEmpty()){
			// When a filter is active, the empty message suggests changing it instead of saying
			// there are no operations.
			int emptyText = !filter.hasFilter() ? R.string.no_operations : R.string.no_objects_change_filter;
			viewState.setEmptyShow(emptyText);
		} else{
			viewState.setContentShow();
		}
	}

	@Override
	public PfmOperation getOperationById(long pfmOperationId) {
		if(operations != null){
			for(PfmOperation operation : operations){
				if(operation != null && pfmOperationId == operation.getPfmOperationId()){
					return operation;
				}
			}
		}
		return null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "operations_key", the key onCreateView reads back on restore; the scroll
		// position goes into the bundle.
		FragmentCache.getInstance(getFragmentManager()).put("operations_key", operations);
		scrollListener.saveState(outState);
	}

	protected static class OperationsRequestListener<Fragment extends PfmEndlessFragment> extends InsteadOfContentRequestListener<Fragment>
	{
		protected OperationsRequestListener(Fragment fragment, SwipeRefreshLayout swipeLayout) {
			super(fragment, swipeLayout);
		}

		@Override
		public void setBundle(Bundle data) {
			// Responses for a product other than the current filter's are ignored, for example
			// when the filter changed while the request was in flight.
			if(StringUtils.compare(data.getString("pfm.extra.prodID"), fragment.filter.getProductId())){
				// When "pfm.has.op" is false, the old list is cleared first, so the response
				// replaces it instead of being appended.
				if(!data.getBoolean("pfm.has.op")){
					fragment.operations.clear();
				}
				PfmOperationsList pfmOperationsList = data.getParcelable("pfm.extra.operations");
				fragment.setData(pfmOperationsList == null ? null : pfmOperationsList.getPfmOperations());
			}
		}
	}
}
