/*
 * Shows currency exchange rates for a chosen bank. Picking a bank in the spinner, or pulling to
 * refresh, sends a GetCoursesRequest for that bank's BIC. CoursesRequestListener writes the
 * returned rates and info block into the fragment's fields and calls setData. setData fills the
 * expandable list or shows an empty state. Only the rates are put into the saved instance state,
 * and they are redrawn in onViewStateRestored without a new request.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetCoursesRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankInfo;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.CurrencyRate;
import ru.taltavia.faktura.multibank.model.InfoBlock;
import ru.taltavia.faktura.multibank.ui.adapter.BanksSpinnerAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.CoursesAdapter;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuLayout;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.request.Request;

/**
 * As the spinner host it reports the spinner's current position back to BanksSpinnerAdapter
 * through getSelectedItemPosition.
 */
public class CoursesFragment extends BeforeLoginDataDroidFragment
		implements BanksSpinnerAdapter.SpinnerHost, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemSelectedListener, View.OnClickListener {

	private SwipeRefreshLayout swipeLayout;

	private ExpandableListView listView;
	private ViewState viewState;
	private List<BankInfo> availableBanks;
	private Spinner chooseBank;
	private TextView bottomInfoBlock;
	private TextView topInfoBlock;
	/**
	 * Stays null until a response arrives or a saved state is restored; it is saved under
	 * RATES_KEY.
	 */
	private ArrayList<CurrencyRate> rates;
	private final static String RATES_KEY = "rates_key";
	/**
	 * This is not put into the saved state, so after recreation it is null until the next response
	 * and setData leaves the info texts untouched.
	 */
	private InfoBlock infoBlock;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The order of this list defines the spinner positions that setRequest later uses as
		// indexes.
		availableBanks = BanksHelper.getBanksNameForCourses();
		View v = inflater
				.inflate(R.layout.fragment_courses, container, false);
		chooseBank = v.findViewById(R.id.choose_bank_spinner);
		chooseBank.setAdapter(new BanksSpinnerAdapter(this, availableBanks, false));
		chooseBank.setOnItemSelectedListener(this);
		viewState = new ViewState(v, savedInstanceState, true, R.drawable.empty_course);
		listView = v.findViewById(R.id.exp_list);
		// groups stay expanded: clicks on them are consumed
		listView.setOnGroupClickListener((parent, v2, groupPosition, id) -> true);
		// With only one bank there is nothing to choose, so the spinner is disabled and its
		// background removed.
		if (availableBanks.size() == 1) {
			chooseBank.setEnabled(false);
			chooseBank.setBackgroundResource(0);
		}

		swipeLayout = UiUtils.settingSwipeRefreshLayout(v, 
				ru.taltavia.faktura.fab.R.id.content, this);

		topInfoBlock = v.findViewById(R.id.coursesTopInfoBlock);
		bottomInfoBlock = v.findViewById(R.id.coursesBottomInfoBlock);
		View convert = v.findViewById(R.id.convert);
		BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
		DrawerMenuLayout drawerMenuLayout = getDrawerMenu();
		// The convert button gets a visibility change and click listener only when the user is
		// logged in, lite mode is off and the bank settings allow both own-account transfers and
		// the exchange section.
		if (drawerMenuLayout != null && drawerMenuLayout.isLogged() && !FakturaApp.isLiteMode()
				&& bankSettings != null
				&& bankSettings.isShowTransfersToMyAcc() && bankSettings.isShowExchangeSection()) {
			convert.setVisibility(View.VISIBLE);
			convert.setOnClickListener(this);
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		innerClick(TransferInnerFragment.newCurrencyExchangeFragment());
	}

	@Override
	public void setTitle() {
		setTitle(R.string.courses);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// When nothing was saved, rates stays null and no redraw happens, leaving the state to the
		// spinner's own request.
		if (savedInstanceState != null) {
			rates = savedInstanceState.getParcelableArrayList(RATES_KEY);
			if (rates != null) setData();
		}
	}

	/**
	 * position indexes availableBanks, so it must come from this fragment's spinner; the request
	 * is also added to requestList alongside the fragment's other requests.
	 */
	private void setRequest(int position) {
		Request request = new GetCoursesRequest(availableBanks.get(position).getBic(), false, true);
		request.addListener(new CoursesRequestListener(this, swipeLayout));
		requestManager.execute(request);
		requestList.add(request);
	}

	private void setData() {
		// A null list and an empty list are treated alike and both show the no_rates message.
		if (rates != null && !rates.isEmpty()) {
			viewState.setContentShow();
			BaseExpandableListAdapter adapter = new CoursesAdapter(getContext(), rates);
			listView.setAdapter(adapter);
			// Each group is expanded after the adapter is set, and together with the consumed
			// group clicks this keeps every group open.
			for (int i = 0; i < adapter.getGroupCount(); i++) listView.expandGroup(i);
		} else {
			viewState.setEmptyShow(R.string.no_rates);
		}

		if (infoBlock != null) {
			topInfoBlock.setText(infoBlock.getTopInfoBlock());
			bottomInfoBlock.setText(infoBlock.getBottomInfoBlock());
		}
	}

	@Override
	public ViewState getViewState() {
		return viewState;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(RATES_KEY, rates);
	}

	@Override
	public void onRefresh() {
		// A refresh reloads the bank currently selected rather than a stored one.
		setRequest(chooseBank.getSelectedItemPosition());
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Spinner also reports its initial selection, so this normally fires once after layout and
		// starts the first load.
		viewState.setProgressShow();
		setRequest(position);

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public int getSelectedItemPosition() {
		return chooseBank.getSelectedItemPosition();
	}

	@Override
	public void onScreenView() {
		Analytics.onScreenView("screen_currency", null);
	}

	/**
	 * Receives the request result and writes it into the fragment held by the base listener.
	 */
	protected static class CoursesRequestListener extends InsteadOfContentRequestListener<CoursesFragment> {
		CoursesRequestListener(CoursesFragment fragment, SwipeRefreshLayout mSwipeRefreshLayout) {
			super(fragment, mSwipeRefreshLayout);
		}

		@Override
		public void setBundle(Bundle data) {
			// These keys must match the ones the courses request uses when it builds its result
			// bundle; a missing key yields null, which setData shows as empty.
			fragment.rates = data.getParcelableArrayList("com.ftc.faktura.extra.CurrencyRateResponse");
			fragment.infoBlock = data.getParcelable("infoBlock");
			fragment.setData();
		}
	}
}
