/*
 * Shows the terms of a deposit as one pager page per contract account, each page a
 * DepositPropsFragment built from the deposit and the page index. Currency tabs follow the pager
 * and are hidden for a single-currency deposit. The pager opens on the index stored under
 * DepositDetailFragment's position key, the same key that screen writes before it navigates here.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.Deposit;
import ru.taltavia.faktura.multibank.model.DepositContractAccount;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

public class DepositMultiPropsFragment extends BaseFragment {
    protected Deposit deposit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the deposit with the detail screen's helper, so the arguments must hold it under
        // the same key.
        deposit = DepositDetailFragment.getDeposit(getArguments());
        View contentView = inflater.inflate(R.layout.fragment_deposit_info, container, false);

        ViewPager pager = (ViewPager) contentView.findViewById(R.id.pager);
        DepositInfoAdapter mDepositPagerAdapter = new DepositInfoAdapter(getChildFragmentManager());
        pager.setAdapter(mDepositPagerAdapter);

        TabLayout tabLayout = (TabLayout) contentView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        if (!deposit.isMultiCurrency()) {
            tabLayout.setVisibility(View.GONE);
        }

        // getInt returns 0 when the key is missing, so the first account is shown by default.
        pager.setCurrentItem(getArguments().getInt(DepositDetailFragment.CURRENCY_POSITION_IN_DEPOSIT));

        return contentView;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.product_detail_terms);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_deposit_details", null);
    }

    public class DepositInfoAdapter extends FragmentStatePagerAdapter {
        DepositInfoAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            DepositPropsFragment fragment = new DepositPropsFragment();
            // Each page receives the whole deposit plus its index, so the list order of contract
            // accounts decides which page shows which account.
            fragment.setArguments(DepositPropsFragment.getArguments(deposit, i));
            return fragment;
        }

        @Override
        public int getCount() {
            return deposit.getContractAccounts().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Currency currency = ((DepositContractAccount) deposit.getContractAccounts().get(position)).getCurrency();
            // Returns no title when an account has no currency.
            return currency == null ? null : currency.getDisplayCode();
        }
    }

}
