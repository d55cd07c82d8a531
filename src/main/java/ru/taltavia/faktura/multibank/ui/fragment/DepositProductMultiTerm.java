/*
 * Shows a deposit product whose terms span several currencies as a swipeable pager with a tab
 * strip, one page per currency term. The product and the starting term index arrive as fragment
 * arguments under keys owned by DepositProductTermFragment. onCreate reads the product into the
 * deposit field. The inner adapter reads that field to count pages, to title each tab with its
 * term's currency code and to build each page. onCreateView wires the pager to the tabs and then
 * jumps to the requested index.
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

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.DepositProduct;
import ru.taltavia.faktura.multibank.model.DepositProductTerm;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.analytics.AnalyticsScreen;

/**
 * Отображает информацию о продукте - условие в несколько валют
 */
public class DepositProductMultiTerm extends BaseFragment implements AnalyticsScreen {
    /**
     * Set in onCreate from the arguments; the adapter and setTitle read it, so they rely on
     * onCreate having run first.
     */
    protected DepositProduct deposit;

    /**
     * Non-static inner class so it can read the enclosing fragment's deposit field.
     */
    protected class DepositTermsAdapter extends FragmentStatePagerAdapter {

        DepositTermsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Page position is the index into deposit.getTerms(), so position 1 shows the second
            // term.
            return DepositProductTermFragment.singleCurrency(deposit, position);
        }

        @Override
        public int getCount() {
            List<DepositProductTerm> terms = deposit.getTerms();
            // A null term list gives zero pages instead of a crash.
            return terms == null ? 0 : terms.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            final Currency currency = deposit.getTerms().get(position).getCurrency();
            // A term with no currency gets a null tab title.
            return currency == null ? null : currency.getDisplayCode();
        }
    }

    /**
     * Stores the same argument keys as DepositProductTermFragment.singleCurrency, so both screens
     * read their arguments the same way.
     */
    protected static DepositProductMultiTerm newInstance(DepositProduct deposit, int currect_term) {
        DepositProductMultiTerm f = new DepositProductMultiTerm();
        Bundle b = new Bundle();
        b.putParcelable(DepositProductTermFragment.DEPOSIT_PRODUCT, deposit);
        b.putInt(DepositProductTermFragment.CURRENCY_POSITION, currect_term);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deposit = getArguments().getParcelable(DepositProductTermFragment.DEPOSIT_PRODUCT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_deposit_info, container, false);
        ViewPager pager = v.findViewById(R.id.pager);
        // The child fragment manager is used because the pages are nested inside this fragment.
        pager.setAdapter(new DepositTermsAdapter(getChildFragmentManager()));
        TabLayout tabs = v.findViewById(R.id.tabs);
        // Bound after the adapter is set, so the tab titles come from getPageTitle.
        tabs.setupWithViewPager(pager);
        // Selected after setup, so an index of 2 opens on the third currency tab.
        pager.setCurrentItem(getArguments().getInt(DepositProductTermFragment.CURRENCY_POSITION));
        return v;
    }

    @Override
    public void setTitle() {
        setTitle(deposit.getName());
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_open_deposit_details", null);
    }

}
