/*
 * Shows one bank account: the header shows its detail sum and code block, and a child fragment
 * below lists its operations. onCreateView casts the inherited product to Account and stores it
 * before anything else, because the menu and title code read that field. The child fragment is
 * added only once, and which class it uses depends on FakturaApp.isAbsolut(). The options menu is
 * rebuilt from scratch and ends with the close-account item, when closing is enabled, and the
 * account-details item. Those two items are routed to AccountCloseFragment and
 * AccountPropsFragment.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.ui.AccountInfoHelper;
import ru.taltavia.faktura.multibank.ui.view.ExpandableLinearLayout;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

/**
 * Просмотр счёта
 */
public class AccountDetailFragment extends ProductDetailFragment {

	private Account account;

	/**
	 * Stores the account in the arguments through getProductArguments and sets the caller as
	 * target fragment with request code 42.
	 */
	public static AccountDetailFragment newInstance(Account account, Fragment fragment) {
		AccountDetailFragment fragment1 = new AccountDetailFragment();
		fragment1.setArguments(getProductArguments(account));
		fragment1.setTargetFragment(fragment, 42);
		return fragment1;
	}

	/**
	 * @see #newInstance(Account, Fragment)
	 */
	public static Account getAccount(Bundle arg) {
		// Bundle.get returns null for a missing key, so this yields null rather than throwing when
		// no account was stored.
		return (Account) arg.get("product_info_key");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		account = (Account) product;
		View view = super.onCreateView(inflater, container, savedInstanceState);

		addToHeader(getCloseView());

		// After recreation the child fragment manager restores the old child, so replacing it
		// again would reload the list.
		if (getChildFragmentManager().findFragmentById(R.id.container) == null) { // дочерний фрагмент ещё не добавлен
			// Passing null instead of the account when statements are not permitted lets the child
			// show no data for this account.
			Account account1 = account.getPermissions().isCanDoStatement() ? account : null;
			DataDroidFragment fragment = FakturaApp.isAbsolut() ?
					CardStatementFragment.newInstance(account1) :
					PfmProductOperationsFragment.newInstance(account1);
			getChildFragmentManager().beginTransaction()
					.replace(R.id.container, fragment, null)
					.commit();
		}

		View frame = view.findViewById(R.id.frame);
		SumTextView sumTextView = (SumTextView) view.findViewById(R.id.main_sum);
		// With no detail sum, the sum frame is hidden and an empty-info layout is put at the top
		// of the header instead.
		if (account.getDetailSum() == null) {
			frame.setVisibility(View.GONE);
			addToHeader(View.inflate(getContext(), R.layout.account_info_empty, null), 0);
		} else {
			sumTextView.setSum(account.getDetailSum(), account.getCurrency());
			((TextView) view.findViewById(R.id.sum_hint)).setText(account.getDetailSumName());
			// addCodes may return null, and then the frame gets no click listener and the header
			// stays unchanged.
			ExpandableLinearLayout accountInfo = (ExpandableLinearLayout) AccountInfoHelper.addCodes(getContext(), account, null);
			if (accountInfo != null) {
				frame.setOnClickListener(accountInfo.getClickListener());
				addToHeader(accountInfo, 0);
			}
		}

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops items left by earlier menu passes, so the order is chat,
		// visibility, super's items, then the two account items.
		menu.clear();
		addChatMenu(menu, inflater);
		addProductVisibility(menu, product);
		super.onCreateOptionsMenu(menu, inflater);
		if (account.isCloseEnabled()) {
			// Using menu.size() as the order value puts each added item after everything already
			// present.
			menu.add(0, R.id.close_item, menu.size(), R.string.close_account);
		}
		menu.add(0, R.id.props_item, menu.size(), R.string.account_details);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int i = item.getItemId();
		switch (i) {
			case R.id.close_item:
				goToFragment(new AccountCloseFragment());
				break;
			case R.id.props_item:
				goToFragment(new AccountPropsFragment());
				break;
			default:
				// Ids not handled here fall through to the parent, and only handled ids return
				// true.
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void setTitle() {
		setTitles(account.getName(), account.getNumber());
	}

	@Override
	public void onScreenView() {
		Analytics.onScreenView("screen_account", null);
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_account_detail;
	}
}
