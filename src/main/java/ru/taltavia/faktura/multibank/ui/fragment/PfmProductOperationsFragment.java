/*
 * Shows a single product's operations for a period picked in a SelectPeriod control placed in the
 * list header. The product comes from the fragment arguments, and its id is written into the
 * filter in onCreate. Statements are allowed only when an account is present. Otherwise refresh is
 * disabled, no update runs and the empty state is shown. Changing the period rewrites the filter,
 * clears the list and refreshes. No request is made until the filter has a start date. Each
 * setData pushes the expense and incoming totals back into the period control.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.Date;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.PfmFilter;
import ru.taltavia.faktura.multibank.ui.view.SelectPeriod;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.TimeUtils;

public class PfmProductOperationsFragment extends PfmOperationsFragment implements SelectPeriod.OnDateChangedListener,
        PfmFilterFragment.Host {

    private SelectPeriod selectPeriod;
    private Account account;
    private Card card;

    public static PfmProductOperationsFragment newInstance(Account product) {
        PfmProductOperationsFragment fragment = new PfmProductOperationsFragment();
        Bundle arg = new Bundle();
        arg.putParcelable("product_info_key", product);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    protected boolean addEmptyRowInEnd() {
        // A trailing empty row is added only when operations exist and the account's loan reports
        // it can be paid; an empty list never gets one.
        return pfmOperationsList != null
                && !pfmOperationsList.isPfmOperationsEmpty()
                && account != null
                && account.getLoan() != null
                && account.getLoan().canPay();
    }

    @Override
    protected int getEmptyImageId() {
        // Inside a deposit detail screen the deposit-specific empty image replaces the parent's
        // default.
        if (getParentFragment() instanceof DepositDetailFragment) {
            return R.drawable.empty_deposit_statement;
        } else {
            return super.getEmptyImageId();
        }
    }

    protected boolean allowStatement() {
        return account != null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        account = AccountDetailFragment.getAccount(arguments);
        card = CardDetailFragment.getCard(arguments);
        // The card's product id wins over the account's, and the id is null when neither is
        // present.
        filter.setProductId(card != null ? card.getProductId() : account != null ? account.getProductId() : null, false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        Fragment parentFragment = getParentFragment();
        // The header has to be ready before super.onCreateView, because that call builds the
        // adapter with it.
        if (parentFragment instanceof ProductDetailFragment) {
            header = ((ProductDetailFragment) parentFragment).getHeader();
        }
        boolean allowStatement = allowStatement();
        if (allowStatement) {
            selectPeriod = new SelectPeriod(getContext());
            selectPeriod.setCalendarVisibility(true, true);
            selectPeriod.setOnDateChangedListener(this);
            if (header == null) {
                header = selectPeriod;
            } else {
                ((LinearLayout) header).addView(selectPeriod);
            }
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Pull-to-refresh is only possible when statements are allowed.
        swipeLayout.setEnabled(allowStatement);
        if (!allowStatement) {
            viewState.setEmptyShow(R.string.no_operations);
        }
        if (FakturaApp.isLiteMode()) {
            viewState.inverseForm(true);
        }
        return view;
    }

    @Override
    public void updateOperations() {
        if (allowStatement()) {
            super.updateOperations();
        }
    }

    @Override
    public void setNewFilter(final PfmFilter filter) {
    }

    @Override
    protected void setOperationsRequest(boolean newRequest) {
        // No request is made until a period start date is set, so the first load waits for the
        // date picker.
        if (filter.getFrom() != null) {
            super.setOperationsRequest(newRequest);
        }
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);
        // Totals are taken from the loaded list and the currency from the account's first
        // currency; all three are null when nothing is loaded.
        selectPeriod.setPfmAmounts(pfmOperationsList == null ? null : pfmOperationsList.getExpenses(),
                pfmOperationsList == null ? null : pfmOperationsList.getIncoming(),
                account != null ? account.getCurrency(0) : null);
    }

    @Override
    public void onDateChanged(Date dateFrom, Date dateTo, String periodName) {
        filter.setPeriod(TimeUtils.formatServerDate(dateFrom), TimeUtils.formatServerDate(dateTo), periodName);
        // The viewState check keeps the list from being touched before the view exists. The filter
        // is still updated, so a later load uses the new period.
        if (allowStatement() && viewState != null) {
            // Clearing the list first makes setData show the empty state and reset the totals
            // while onRefresh loads the new period.
            pfmOperationsList = null;
            setData(null);
            onRefresh();
        }
    }

    @Override
    protected String getPfmCategoryCode() {
        // A null category code is passed into the request.
        return null;
    }

    @Override
    protected boolean needTotals() {
        // Totals are requested because setData feeds expenses and incoming amounts to the period
        // control.
        return true;
    }
}
