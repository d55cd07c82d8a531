/*
 * Shows the account products a user can open, loading them with a request unless a saved list
 * comes back from instance state. The request listener stores the received list on the fragment
 * and calls setData. setData then shows an empty message, opens the form directly for a single
 * product, or fills the adapter for several. Pull-to-refresh reruns the same request, and the
 * current list is saved with the state.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.AccountProductsRequest;
import ru.taltavia.faktura.multibank.model.AccountProduct;
import ru.taltavia.faktura.multibank.ui.adapter.AccountProductsAdapter;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

public class AccountProductsFragment extends DataDroidFragment implements AccountProductsAdapter.ClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	private static final String LIST_KEY = "acc_products_key";

	private ViewState viewState;
	private RecyclerView recyclerView;
	private ArrayList<AccountProduct> products;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_swipe_recycler,
				container, false);
		viewState = new ViewState(view, savedInstanceState, true);
		viewState.settingSwipeRefreshLayout(ru.taltavia.faktura.fab.R.id.content, savedInstanceState, this);
		recyclerView = view.findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		// A null list (no saved state, or nothing stored under the key) triggers a load; a
		// restored list, even an empty one, is shown without refetching.
		products = savedInstanceState == null ? null : savedInstanceState.getParcelableArrayList(LIST_KEY);
		if (products == null) {
			setRequest();
		} else {
			setData();
		}
		return view;
	}

	@Override
	public void setTitle() {
		setTitle(R.string.open_account);
	}

	@Override
	public void onAccountProductClick(AccountProduct product, boolean oneProduct) {
		innerClick(AccountOpenFormFragment.newInstance(product.getId(), oneProduct));
	}

	@Override
	public void onRefresh() {
		setRequest();
	}

	private void setData() {
		int size = products == null ? 0 : products.size();
		// A null list counts as size 0, so a failed or absent result shows the empty message.
		if (size == 0) {
			viewState.setEmptyShow(R.string.no_products_accounts);
		} else if (size == 1) {
			onAccountProductClick(products.get(0), true);
		} else {
			recyclerView.setAdapter(new AccountProductsAdapter(this, products));
			viewState.setContentShow();
		}
	}

	private void setRequest() {
		sendRequest(new AccountProductsRequest().addListener(new ProductsRequestListener(this)));
	}

	@Override
	public ViewState getViewState() {
		return viewState;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null list is saved as null, so the next restore loads again.
		outState.putParcelableArrayList(LIST_KEY, products);
	}

	@Override
	public void onScreenView() {
		Analytics.onScreenView("screen_open_account_list", null);
	}

	protected static class ProductsRequestListener extends InsteadOfContentRequestListener<AccountProductsFragment> {

		ProductsRequestListener(AccountProductsFragment fragment) {
			super(fragment, null);
		}

		@Override
		public void setBundle(Bundle data) {
			// A missing key yields null, which setData treats as empty.
			fragment.products = data.getParcelableArrayList("json/accountProducts");
			fragment.setData();
		}
	}
}
