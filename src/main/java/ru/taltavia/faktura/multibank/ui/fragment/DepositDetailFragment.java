/*
 * Shows one deposit as a screen with one pager page per contract account, with currency tabs over
 * the pages. Each tab change re-runs updateContent, which fills the balance and interest fields
 * for the selected account and decides which replenish, take-off and exchange actions appear.
 * Every action button and the expanding menu send clicks to onClick, which picks the transfer
 * screen by view id. The options menu leads to the terms screen or the close screen. For a closed
 * deposit the summary fields are never bound, so updateContent only rebuilds the actions.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import ru.taltavia.faktura.fab.FloatingActionsMenu;
import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.Deposit;
import ru.taltavia.faktura.multibank.model.DepositContractAccount;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

/**
 * Listens to the floating menu so that clicks on the menu's own area are accepted only while it is
 * expanded.
 */
public class DepositDetailFragment extends ProductDetailFragment implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
    /**
     * Argument key for the index of the contract account (tab) to show; DepositMultiPropsFragment
     * reads the same key.
     */
    public static final String CURRENCY_POSITION_IN_DEPOSIT = "currency_position_in_deposit";

    /**
     * Read from the arguments in onCreateView, so it is null before the view is first created.
     */
    private Deposit deposit;

    /**
     * Remains null for a closed deposit, and updateContent uses that null to skip the summary
     * block.
     */
    private SumTextView mainSum;
    private SumTextView interestAmount;
    private TextView nextInterestPayDate;

    private FloatingActionButton replenish;
    private FloatingActionButton takeOff;
    private FloatingActionButton exchange;
    /**
     * Standalone button shown when exactly one action is available; updateContent changes its id
     * and icon to match that action.
     */
    private com.google.android.material.floatingactionbutton.FloatingActionButton temp;
    private FloatingActionsMenu menu;


    private TabLayout tabLayout;

    public DepositDetailFragment() {
    }

    /**
     * Builds the product arguments, adds the starting account index and registers the caller as
     * target fragment.
     */
    public static DepositDetailFragment newInstance(Deposit deposit, int currencyPositionInDeposit, Fragment fragment) {
        DepositDetailFragment fragment1 = new DepositDetailFragment();
        Bundle args = getProductArguments(deposit);
        args.putInt(CURRENCY_POSITION_IN_DEPOSIT, currencyPositionInDeposit);
        fragment1.setArguments(args);
        fragment1.setTargetFragment(fragment, 42);

        return fragment1;
    }

    /**
     * Reads the product stored under "product_info_key" and casts it, so a stored object that is
     * not a Deposit throws ClassCastException.
     */
    public static Deposit getDeposit(Bundle arguments) {
        return (Deposit) arguments.get("product_info_key");
    }

    private int getCurrencyPosition() {
        // Bundle.getInt returns 0 when the key is absent, so the first account is the default.
        return getArguments().getInt(CURRENCY_POSITION_IN_DEPOSIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come before super.onCreateView, because overridden hooks such as setTitle read the
        // deposit field.
        deposit = getDeposit(getArguments());

        View root = super.onCreateView(inflater, container, savedInstanceState);

        addToHeader(getCloseView());

        // The adapter creates one page per contract account, and the tabs built later follow this
        // pager.
        ViewPager pager = (ViewPager) root.findViewById(R.id.container);
        DepositPagerAdapter mDepositPagerAdapter = new DepositPagerAdapter(getChildFragmentManager());
        pager.setAdapter(mDepositPagerAdapter);

        // For a closed deposit the summary frame is hidden and the header goes into the app bar;
        // on versions older than KitKat it goes into a fallback FrameLayout made visible instead.
        if (deposit.isClose()) {
            root.findViewById(R.id.frame).setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ((AppBarLayout) root.findViewById(R.id.appbar)).addView(header);
            } else {
                FrameLayout frameLayout = (FrameLayout) root.findViewById(R.id.compatibility_hack);
                frameLayout.addView(header);
                frameLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // These views are bound only for an open deposit, which is what the null check in
            // updateContent relies on.
            mainSum = (SumTextView) root.findViewById(R.id.main_sum);
            interestAmount = (SumTextView) root.findViewById(R.id.sum_hint_amount);
            nextInterestPayDate = (TextView) root.findViewById(R.id.sum_hint);
        }

        // The menu's click listener is attached only in onMenuExpanded, not here.
        menu = (FloatingActionsMenu) root.findViewById(R.id.deposit_fab);
        menu.setOnFloatingActionsMenuUpdateListener(this);

        replenish = (FloatingActionButton) menu.findViewById(R.id.deposit_replenish);
        replenish.setOnClickListener(this);
        takeOff = (FloatingActionButton) menu.findViewById(R.id.deposit_take_off);
        takeOff.setOnClickListener(this);
        exchange = (FloatingActionButton) menu.findViewById(R.id.deposit_exchange);
        exchange.setOnClickListener(this);

        // All four buttons share onClick, which tells them apart by view id.
        temp = (com.google.android.material.floatingactionbutton.FloatingActionButton) root.findViewById(R.id.pay_loan);
        temp.setOnClickListener(this);

        tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        // Each tab selection re-reads the chosen account and rebuilds the sums and the action
        // buttons.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateContent();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // A single-currency deposit has one page, so the tab strip is hidden.
        if (!deposit.isMultiCurrency()) {
            tabLayout.setVisibility(View.GONE);
        }

        int currencyPosition = getCurrencyPosition();
        // At index 0 the pager is already on that page and no tab-selection event fires, so the
        // content is filled directly. Any other index moves the pager, which selects the tab and
        // triggers updateContent through the listener.
        if (currencyPosition == 0) {
            updateContent();
        } else {
            pager.setCurrentItem(currencyPosition);
        }

        return root;
    }

    @Override
    public LinearLayout getHeader() {
        return null;
    }

    @Override
    public void setTitle() {
        setTitle(deposit.getProductName());
    }

    private void updateContent() {
        // Uses the selected tab index as the index into the contract account list; the tabs were
        // built from that same list.
        DepositContractAccount contractAccount = (DepositContractAccount) getDeposit(getArguments()).getContractAccounts().get(tabLayout.getSelectedTabPosition());

        if (mainSum != null) {
            mainSum.setSum(contractAccount.getCurrentAmount(), contractAccount.getCurrency());
            interestAmount.setSum(contractAccount.getNextInterestAmount(), contractAccount.getCurrency());

            // A null date hides the interest amount while the hint text is still set to null.
            String date = deposit.getNextDate(getContext(), contractAccount.getNextInterestAmount());
            interestAmount.setVisibility(date != null ? View.VISIBLE : View.GONE);
            nextInterestPayDate.setText(date);
        }

        // Collapses the menu so that a menu left expanded for the previous account does not stay
        // open.
        menu.collapse();

        // A single available action goes on the standalone button, several go into the menu
        int visible = 0;
        if (contractAccount.isDepositIn()) {
            visible++;
            replenish.setVisibility(View.VISIBLE);
            temp.setId(R.id.deposit_replenish);
            temp.setImageResource(R.drawable.ic_deposit_replenish);
        } else {
            replenish.setVisibility(View.GONE);
        }

        if (contractAccount.isDepositOut()) {
            visible++;
            takeOff.setVisibility(View.VISIBLE);
            temp.setId(R.id.deposit_take_off);
            temp.setImageResource(R.drawable.ic_deposit_take_off);
        } else {
            takeOff.setVisibility(View.GONE);
        }

        if (contractAccount.isDepositConversion()) {
            visible++;
            exchange.setVisibility(View.VISIBLE);
            temp.setId(R.id.deposit_exchange);
            temp.setImageResource(R.drawable.ic_deposit_exchange);
        } else {
            exchange.setVisibility(View.GONE);
        }

        // Exactly one action uses the standalone button; zero or several hide it.
        if (visible == 1) {
            temp.show();
        } else {
            temp.hide();
        }

        // The menu appears only for two or more actions, so with none both controls are hidden.
        if (visible > 1) {
            menu.show();
        } else {
            menu.hide();
        }
    }

    @Override
    public void onClick(View view) {
        TransferInnerFragment fragment = null;
        // Re-reads the selected account so that the action applies to the currency tab on screen.
        DepositContractAccount contractAccount = (DepositContractAccount) getDeposit(getArguments()).getContractAccounts().get(tabLayout.getSelectedTabPosition());

        switch (view.getId()) {
            // The menu's own id arrives here only while it is expanded, and the tap just collapses
            // it.
            case R.id.deposit_fab:
                menu.collapse();
                break;
            // Also reached from the standalone button, because updateContent gave it this id.
            case R.id.deposit_replenish:
                fragment = TransferInnerFragment.newDepositReplenishFragment(contractAccount, contractAccount.getAccount());
                break;
            case R.id.deposit_exchange:
                // Exchange gets the accounts of every currency in the deposit, with the selected
                // one as source.
                fragment = TransferInnerFragment.newDepositExchangeFragment(DepositContractAccount.getAccounts(deposit.getContractAccounts()), contractAccount.getAccount());
                break;
            case R.id.deposit_take_off:
                fragment = TransferInnerFragment.newDepositTakeOffFragment(contractAccount.getAccount());
                break;
        }

        // Opens the transfer screen only for an action id; the menu-area tap leaves fragment null.
        if (fragment != null) {
            innerClick(fragment);
            menu.collapse();
        }
    }

    @Override
    public void onMenuExpanded() {
        menu.setOnClickListener(this);
    }

    @Override
    public void onMenuCollapsed() {
        // Also turns off clickability so that the collapsed menu area does not take taps.
        menu.setOnClickListener(null);
        menu.setClickable(false);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clears earlier items first so that items are not added twice when the menu is rebuilt.
        menu.clear();

        addChatMenu(menu, inflater);
        addProductVisibility(menu, product);

        super.onCreateOptionsMenu(menu, inflater);

        if (deposit.isCloseEnabled()) {
            // Passing menu.size() as the order puts each item after all the items already added.
            menu.add(Menu.NONE, R.id.close_item, menu.size(), R.string.close_the_deposit);
        }

        menu.add(Menu.NONE, R.id.props_item, menu.size(), R.string.product_detail_terms);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Here menu is the floating menu field, collapsed before leaving the screen.
        menu.collapse();
        switch (item.getItemId()) {
            case R.id.props_item:
                DepositMultiPropsFragment fragment = new DepositMultiPropsFragment();
                // Stores the selected tab in this fragment's arguments under the key that the
                // terms screen reads for its start page.
                getArguments().putInt(CURRENCY_POSITION_IN_DEPOSIT, tabLayout.getSelectedTabPosition());
                goToFragment(fragment);
                return true;
            case R.id.close_item:
                goToFragment(new DepositCloseFragment());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_deposit", null);
    }

    /**
     * One page per contract account, in list order, matching the indices used by updateContent and
     * onClick.
     */
    protected class DepositPagerAdapter extends FragmentStatePagerAdapter {
        DepositPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            DepositContractAccount depositContractAccount = (DepositContractAccount) deposit.getContractAccounts().get(position);
            // The operations page gets the account only when a statement is allowed for it;
            // otherwise it gets null.
            return PfmProductOperationsFragment.newInstance(depositContractAccount.isCanDoStatement() ? depositContractAccount.getAccount() : null);
        }

        @Override
        public int getCount() {
            return deposit.getContractAccounts().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Currency currency = ((DepositContractAccount) deposit.getContractAccounts().get(position)).getCurrency();
            // A page whose account has no currency gets no tab title.
            return currency == null ? null : currency.getDisplayCode();
        }
    }

}
