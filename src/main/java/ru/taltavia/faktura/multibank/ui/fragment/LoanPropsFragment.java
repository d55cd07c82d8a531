/*
 * Builds a read-only screen of a loan's terms. It inflates the account-props layout, reads the
 * loan and product from the fragment arguments through ProductDetailFragment, and appends labelled
 * rows through PropsHelper in a fixed order. Loan codes are added through LoanInfoHelper only for
 * products of type zero. Two app-wide mode flags change the page background, the label of the
 * maturity-date row and whether the last-update row appears. The fragment also supplies its title
 * and an analytics screen name.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.Loan;
import ru.taltavia.faktura.multibank.model.Product;
import ru.taltavia.faktura.multibank.model.Recipient;
import ru.taltavia.faktura.multibank.ui.LoanInfoHelper;
import ru.taltavia.faktura.multibank.ui.PropsHelper;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.analytics.AnalyticsScreen;

public class LoanPropsFragment extends BaseFragment implements AnalyticsScreen {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_props, container, false);

        if (FakturaApp.isLiteMode())
            view.setBackgroundResource(R.drawable.page_bg_dark);

        Loan loan = null;
        if (getArguments() != null)
            loan = ProductDetailFragment.getLoan(getArguments());
        // With no arguments or no loan, the bare inflated layout is returned, with no header and
        // no rows.
        if (loan == null)
            return view;

        PropsHelper propsHelper = new PropsHelper((LinearLayout) view.findViewById(R.id.account_props), true);
        // The hint is passed as the subtitle only when the loan has a name; otherwise null is
        // passed.
        PropsHelper.setHeader(loan.getProductName(), loan.hasName() ? loan.getHint() : null, view);


        Product product = ProductDetailFragment.getProduct(getArguments());
        if (product != null && product.getProductType() == 0) {
            LoanInfoHelper loanInfoHelper = new LoanInfoHelper((LinearLayout) view.findViewById(R.id.loan_codes));
            // Adding codes needs the activity's fragment manager, so when getActivity() returns
            // null the codes are skipped.
            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                loanInfoHelper.addLoanCodes(loan.getCodes(), getActivity().getSupportFragmentManager());
            }
        }


        propsHelper.addPropsView(R.string.loans_detail_borrower, loan.getLoaner());
        propsHelper.addPropsView(R.string.loans_detail_purpose, loan.getLoanPurpose());
        propsHelper.addPropsView(R.string.loans_open_date, loan.getOpenDate());
        // This flag picks the label of the maturity-date row here and later decides whether the
        // last-update row is shown.
        boolean isFondHcs = FakturaApp.isIpoteka24();
        if (isFondHcs) {
            propsHelper.addPropsView(R.string.loans_detail_plan_repayment_date, loan.getMaturityDate());
        } else {
            propsHelper.addPropsView(R.string.loans_detail_plan_close_date, loan.getMaturityDate());
        }

        // The currency at index 0 is used for both the loan amount and the annuity.
        Currency amountCurrency = loan.getCurrency(0);
        propsHelper.addDetailSum(R.string.loans_sum_of_loan, loan.getAmount(), amountCurrency);
        propsHelper.addDetailSum(R.string.loans_detail_annuity, loan.getAnnuity(), amountCurrency);
        propsHelper.addPropsView(R.string.loans_detail_interest_rate, NumberUtils.formatPercent(loan.getInterestRate()));
        propsHelper.addPropsView(R.string.loans_detail_interest_rate_cash, NumberUtils.formatPercent(loan.getInterestRateCash()));
        propsHelper.addPropsView(R.string.loans_detail_interest_rate_non_cash, NumberUtils.formatPercent(loan.getInterestRateNonCash()));
        propsHelper.addPropsView(R.string.loans_grace_period_desc, loan.getGraceComment());

        // The grace-period-before row is added only for an open loan whose next payment exists and
        // has a non-empty grace period.
        if (!loan.isClose()) {
            if (loan.getNextPayment() != null) {
                if (!TextUtils.isEmpty(loan.getNextPayment().getGracePeriod())) {
                    propsHelper.addPropsView(R.string.loans_grace_period_before, loan.getNextPayment().getGracePeriod());
                }
            }
        }
        propsHelper.addPropsView(R.string.loans_detail_grace_rate, NumberUtils.formatPercent(loan.getGraceRate()));
        // This screen hides the share control of the shared props layout.
        view.findViewById(R.id.props_share).setVisibility(View.GONE);

        Recipient recipient = loan.getRecipient();
        // The account number and the card numbers are joined with newlines: account "A" with cards
        // "C1" and "C2" gives "A\nC1\nC2". With no account, the first card starts the string, so
        // there is no leading newline. With neither, null is passed to the row.
        String repayAcc = recipient != null ? recipient.getAccountNumber() : null;
        if (loan.getLoanCards() != null) {
            for (String card : loan.getLoanCards()) {
                if (!TextUtils.isEmpty(repayAcc)) {
                    repayAcc += "\n" + card;
                } else {
                    repayAcc = card;
                }
            }
        }
        propsHelper.addPropsView(R.string.loans_detail_repay_account, repayAcc);
        propsHelper.addPropsView(R.string.loans_detail_full_amount, NumberUtils.formatFullAmount(loan.getFullAmount()));
        if (!isFondHcs) {
            propsHelper.addPropsView(R.string.product_detail_last_update, loan.getLastUpdateDate());
        }
        return view;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.product_detail_terms);
    }

    @Override
    public void onScreenView() {
        // The screen is reported without extra parameters.
        Analytics.onScreenView("screen_loan_details", null);
    }
}
