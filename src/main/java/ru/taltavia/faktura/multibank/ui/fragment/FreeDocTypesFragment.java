/*
 * Lets the user pick a free-document type, grouped by branch, before creating a document.
 * GetFreeDocTypesRequest loads a list of FreeDocTypeGroupByFilial, optionally limited by a
 * provider id from the arguments. FreeDocTypesListener stores that list in filials and calls
 * setData. A spinner picks the branch, and updateTypes rebuilds the expandable list of that
 * branch's type groups. Choosing a type opens FreeDocActionFragment. When a provider id was given
 * and exactly one type exists, the form opens at once. The list is saved in the instance state so
 * that recreation skips the request.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetFreeDocTypesRequest;
import ru.taltavia.faktura.multibank.model.Item;
import ru.taltavia.faktura.multibank.model.freedoc.FreeDocTypeGroup;
import ru.taltavia.faktura.multibank.model.freedoc.FreeDocTypeGroupByFilial;
import ru.taltavia.faktura.multibank.ui.adapter.BanksSpinnerAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.FreeDocTypesAdapter;
import ru.taltavia.faktura.multibank.ui.animation.AnimUtils;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.request.Request;

public class FreeDocTypesFragment extends DataDroidFragment
		implements BanksSpinnerAdapter.SpinnerHost,
		SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemSelectedListener,
		ExpandableListView.OnChildClickListener {

	/**
	 * Argument key for the optional provider id.
	 */
	private static final String PRODUCT = "dproduct";
	/**
	 * Instance-state key for the loaded filials list.
	 */
	private static final String LIST_KEY = "filials_free_docs_key";

	private Spinner chooseBank;
	private ExpandableListView listView;
	private boolean skipAutoSelect;
	private SwipeRefreshLayout swipeLayout;

	private ArrayList<FreeDocTypeGroupByFilial> filials;
	private ViewState viewState;

	public static Fragment newInstance(Long providerId) {
		final FreeDocTypesFragment fragment = new FreeDocTypesFragment();
		final Bundle bundle = new Bundle();
		// With no provider id the key is left out, and both setRequest and setData treat a missing
		// key as no limit.
		if (providerId != null) {
			bundle.putLong(PRODUCT, providerId);
		}
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_exp_list,
				container, false);

		viewState = new ViewState(rootView, savedInstanceState, true, R.drawable.empty_free_doc);
        viewState.inverseForm(FakturaApp.isLiteMode());

		skipAutoSelect = true;
		chooseBank = rootView.findViewById(R.id.choose_bank_spinner);
		chooseBank.setOnItemSelectedListener(this);
		// The spinner stays hidden unless setData finds more than one branch.
		chooseBank.setVisibility(View.GONE);

		listView = rootView.findViewById(R.id.exp_list);
		listView.setOnChildClickListener(this);
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Group headers tagged with a HeaderItem rotate their arrow, passing true when the
				// group is currently collapsed and about to expand. Any other group view opens
				// GetBankDocumentFragment. Returning false lets the list expand or collapse the
				// group as usual.
				final Object tag = v.getTag();
				if (tag instanceof FreeDocTypesAdapter.HeaderItem) {
					final FreeDocTypesAdapter.HeaderItem holder = (FreeDocTypesAdapter.HeaderItem) tag;
					AnimUtils.rotate(holder.arrow, !listView.isGroupExpanded(groupPosition), AnimUtils.SHORT_DURATION);
				} else {
					innerClick(new GetBankDocumentFragment());
				}
				return false;
			}
		});

		// The assignment inside the condition restores filials from the saved state. The request
		// is sent only when there is no state or it held no list.
		if ((savedInstanceState == null) || ((filials = savedInstanceState.getParcelableArrayList(LIST_KEY)) == null)) {
			setRequest();
		} else {
			setData();
		}

		swipeLayout = UiUtils.settingSwipeRefreshLayout(rootView, ru.taltavia.faktura.fab.R.id.content, this);
		return rootView;
	}

	@Override
	public void setTitle() {
		setTitle(R.string.select_subject);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Every selection rebuilds the list for the newly chosen branch.
		updateTypes();
		if (skipAutoSelect) skipAutoSelect = false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onRefresh() {
		// A pull to refresh shows the additive progress and resends the same request.
		// FreeDocTypesListener then replaces filials.
		viewState.setProgressAdd();
		setRequest();
	}

	@Override
	public int getSelectedItemPosition() {
		return chooseBank.getSelectedItemPosition();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		final FreeDocTypesAdapter adapter = (FreeDocTypesAdapter) listView.getExpandableListAdapter();
		// The spinner position indexes filials directly, because setData builds the spinner
		// adapter from that same list.
		final FreeDocTypeGroupByFilial filial = filials.get(chooseBank.getSelectedItemPosition());
		final Item docType = adapter.getGroup(groupPosition).getTypes().get(childPosition);
		innerClick(FreeDocActionFragment.newInstance(
				docType.getId(),
				docType.getName(),
				filial.getId(),
				filial.getAbsId(),
				false));
		// Consuming the click stops the list's own handling. This path passes false as the last
		// flag, while the shortcut in setData passes true.
		return true;
	}

	protected static class FreeDocTypesListener
			extends InsteadOfContentRequestListener<FreeDocTypesFragment> {

		FreeDocTypesListener(FreeDocTypesFragment fragment) {
			super(fragment, fragment.swipeLayout);
		}

		@Override
		public void setBundle(Bundle data) {
			fragment.filials = data.getParcelableArrayList("com.ftc.faktura.extra.freeDocTypes");
			fragment.setData();
		}
	}

	private void setData() {
		final Bundle bundle = getArguments();
		// Shortcut: a provider id combined with exactly one branch, one group and one type opens
		// that form directly. For example, one branch with one group holding two types falls
		// through to the normal list.
		if ((bundle != null) && bundle.containsKey(PRODUCT)
                && (filials.size() == 1) && (filials.get(0).getGroups().size() == 1)
                && (filials.get(0).getGroups().get(0).getTypes().size() == 1)) {
			final FreeDocTypeGroupByFilial filial = filials.get(0);
			final Item docType = filials.get(0).getGroups().get(0).getTypes().get(0);
			innerClick(FreeDocActionFragment.newInstance(
					docType.getId(),
					docType.getName(),
					filial.getId(),
					filial.getAbsId(),
					true));
		} else {
			chooseBank.setAdapter(new BanksSpinnerAdapter(this, filials, FakturaApp.isLiteMode()));
			// With a single branch the spinner stays hidden and that branch is shown.
			if (filials.size() > 1) {
				chooseBank.setVisibility(View.VISIBLE);
			}
			updateTypes();
		}
	}

	private void updateTypes() {
		FreeDocTypesAdapter adapter = null;
		// The spinner reports -1 when nothing is selected, for example with an empty list. No
		// adapter is then set and the empty state is shown.
		if (chooseBank.getSelectedItemPosition() > -1) {
			adapter = new FreeDocTypesAdapter(getContext(),
					filials.get(chooseBank.getSelectedItemPosition()).getGroups(),
					FakturaApp.isExpress(), FakturaApp.isLiteMode());
			listView.setAdapter(adapter);
		}
		if ((adapter == null) || (adapter.getGroupCount() == 0)) {
			viewState.setEmptyShow(R.string.no_objects);
		} else {
			viewState.setContentShow();
			// Every group starts expanded, so all types are visible without tapping the headers.
			for (int index = 0; index < adapter.getGroupCount(); index++) {
				listView.expandGroup(index);
			}
		}
	}

	private void setRequest() {
		final Bundle bundle = getArguments();
		// Sends the provider id from the arguments, or null when none was given.
		final Request request = new GetFreeDocTypesRequest(((bundle == null) || !bundle.containsKey(PRODUCT))
				? null : bundle.getLong(PRODUCT))
				.addListener(new FreeDocTypesListener(this));
		requestManager.execute(request);
		requestList.add(request);
	}

	@Override
	public ViewState getViewState() {
		return viewState;
	}

	@Override
	public void onSaveInstanceState(Bundle outData) {
		super.onSaveInstanceState(outData);
		// Stores null if nothing has loaded yet, which makes the recreated fragment send the
		// request again.
		outData.putParcelableArrayList(LIST_KEY, filials);
	}

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_dsf_type",null);
    }
}
