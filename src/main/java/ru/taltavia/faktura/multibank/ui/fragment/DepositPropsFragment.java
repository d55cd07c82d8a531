/*
 * Builds a read-only list of properties for one currency account of a deposit, plus the
 * deposit-wide contract terms. A caller makes the arguments with the static getArguments(deposit,
 * position), which stores the deposit and an index into its contract accounts. onCreateView reads
 * the deposit back through DepositDetailFragment.getDeposit and picks the account at that index.
 * It then appends labelled rows through PropsHelper in a fixed order and wires the share button to
 * send the deposit's text details.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Deposit;
import ru.taltavia.faktura.multibank.model.DepositContractAccount;
import ru.taltavia.faktura.multibank.model.DepositContractTerms;
import ru.taltavia.faktura.multibank.ui.PropsHelper;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.analytics.AnalyticsScreen;

/**
 * Детальная информации о счете в {@link Deposit}
 */
public class DepositPropsFragment extends Fragment implements AnalyticsScreen {

    /**
     * Set in onCreateView and read later by the share click listener, so the listener sees the
     * deposit of the most recently created view.
     */
    protected Deposit deposit;

    /**
     * Static overload, unrelated to the instance getArguments(); its result is meant for
     * setArguments. The position must be a valid index into the deposit's contract accounts, or
     * building the view fails at the account lookup.
     */
    protected static Bundle getArguments(Deposit deposit, int currencyPositionInDeposit) {
        Bundle args = new Bundle();
        args.putParcelable("product_info_key", deposit);
        args.putInt("currency_position_in_deposit", currencyPositionInDeposit);
        return args;
    }

    /**
     * Bundle.getInt yields 0 when the key is absent, so a missing position selects the first
     * account.
     */
    private int getCurrencyPosition() {
        return getArguments().getInt("currency_position_in_deposit");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Re-read on every view creation rather than cached, so a recreated view always reflects
        // the arguments.
        deposit = DepositDetailFragment.getDeposit(getArguments());
        DepositContractTerms terms = deposit.getTerm();
        // Per-account rows (amounts, rates, account numbers) come from this entry; terms are
        // shared by all currencies of the deposit.
        DepositContractAccount contractAccount = deposit.getContractAccounts().get(getCurrencyPosition());

        View view = inflater.inflate(R.layout.fragment_account_props, container, false);
        PropsHelper propsHelper = new PropsHelper((LinearLayout) view.findViewById(R.id.account_props), true);
        PropsHelper.setHeader(deposit.getProductName(), deposit.getHint(), view);

        // Rows appear on screen in the order of these calls.
        propsHelper.addPropsView(R.string.deposits_detail_type_of_contract, terms.getTypeCodeString(getContext()));
        propsHelper.addPropsView(R.string.deposits_detail_rest, NumberUtils.formatSum(contractAccount.getCurrentAmount()));
        propsHelper.addPropsView(R.string.deposits_detail_contributions_to_start, NumberUtils.formatSum(contractAccount.getAmount()));
        propsHelper.addPropsView(R.string.deposits_detail_interest_rate, contractAccount.generateInterestRate());
        propsHelper.addPropsView(R.string.deposits_detail_minimum_guaranteed_rate, NumberUtils.formatPercent(contractAccount.getMinimumGuaranteedRate()));
        propsHelper.addPropsView(R.string.deposits_detail_account, contractAccount.getNumber() + " (" + contractAccount.getCurrency().getDisplayCode() + ")");
        // A null period means an open-ended deposit; otherwise the number is joined with the day
        // word, e.g. 90 gives "90 " followed by the day_any text.
        if (terms.getContractPeriod() != null) {
            propsHelper.addPropsView(R.string.deposits_detail_expires, terms.getContractPeriod() + " " + getString(R.string.day_any));
        } else {
            propsHelper.addPropsView(R.string.deposits_detail_expires, getString(R.string.deposit_permanently));
        }
        propsHelper.addPropsView(R.string.deposits_detail_expire_date, terms.getExpiryDate());

        // The boolean flag is mapped to the localized yes/no strings.
        propsHelper.addPropsView(R.string.deposits_detail_possibility_of_replenishment,
                getString(terms.isCreditEnabled() ? R.string.yes : R.string.no));
        propsHelper.addPropsView(R.string.deposits_detail_replenishment_amount, contractAccount.generateReplenishmentAmount(getContext()));
        propsHelper.addPropsView(R.string.deposits_detail_replenishment_possible_after, terms.getCreditEnablePeriodStart());
        propsHelper.addPropsView(R.string.deposits_detail_replenishment_possible_before, terms.getCreditEnablePeriodEnd());
        propsHelper.addPropsView(R.string.deposits_detail_maximum_balance, NumberUtils.formatSum(contractAccount.getMaximumBalance()));
        propsHelper.addPropsView(R.string.deposits_detail_minimum_balance, NumberUtils.formatSum(contractAccount.getMinimumBalance()));
        propsHelper.addPropsView(R.string.deposits_detail_available_withdrawal_amount, NumberUtils.formatSum(contractAccount.getAvailableWithdrawalAmount()));

        propsHelper.addPropsView(R.string.deposits_detail_period_of_capitalization, terms.getCapitalizationPeriod());
        propsHelper.addPropsView(R.string.deposits_detail_next_interest_pay_date, terms.getNextInterestPayDate());
        propsHelper.addPropsView(R.string.deposits_detail_amount_of_interest, NumberUtils.formatSum(contractAccount.getNextInterestAmount()));
        propsHelper.addPropsView(R.string.deposits_detail_amount_of_interest_paid, NumberUtils.formatSum(contractAccount.getInterestPaid()));
        propsHelper.addPropsView(R.string.deposits_detail_last_interest_pay_date, terms.getLastInterestPayDate());
        propsHelper.addPropsView(R.string.deposits_detail_account_for_payment_of_interest, contractAccount.getInterestAccountNumber());
        propsHelper.addPropsView(R.string.deposits_detail_bank_for_payment_of_interest, contractAccount.getInterestAccountBankFullName());
        // A null prolongation count falls back to the deposit_prolongations text; otherwise the
        // number is turned into a string by concatenation with "".
        if (terms.getProlongations() != null) {
            propsHelper.addPropsView(R.string.deposits_detail_number_of_prolongations, "" + terms.getProlongations());
        } else {
            propsHelper.addPropsView(R.string.deposits_detail_number_of_prolongations, getString(R.string.deposit_prolongations));
        }
        propsHelper.addPropsView(R.string.deposits_detail_last_prolongation_date, terms.getLastProlongationDate());
        propsHelper.addPropsView(R.string.deposits_detail_account_for_return, contractAccount.getReturnAccountNumber());

        // The conversion mode row is added only for multi-currency deposits; every other row is
        // added unconditionally.
        if (deposit.isMultiCurrency()) {
            propsHelper.addPropsView(R.string.deposits_detail_conversion_mode, terms.getConversionMode());
        }
        propsHelper.addPropsView(R.string.deposits_detail_proportion, NumberUtils.formatProportion(contractAccount.getProportion()));
        propsHelper.addPropsView(R.string.deposits_detail_withholding_tax, NumberUtils.formatSum(contractAccount.getWithholdingTax()));
        propsHelper.addPropsView(R.string.product_detail_last_update, deposit.getLastUpdateDate());

        // Shares the details of the whole deposit from the field, not just the account shown here.
        view.findViewById(R.id.props_share).setOnClickListener(v ->
                ActionUtils.sendText(getActivity(), deposit.getDetails(getContext()), R.string.deposit_details));
        return view;
    }

    @Override
    public void onScreenView() {
        // Reports this screen under a fixed analytics name with no extra parameters.
        Analytics.onScreenView("screen_deposit_details", null);
    }
}
