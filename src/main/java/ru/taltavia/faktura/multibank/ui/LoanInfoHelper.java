/*
 * Builds loan screen widgets from a Loan model: rows of loan codes added to a container, a
 * next-payment card, a recommended-date card, an outstanding-debt card, and the amount breakdowns
 * used inside dialogs or an expandable panel. Instance methods append rows to the LinearLayout
 * held by PropsHelper. The static methods inflate detached views that the caller must attach, and
 * return null when there is nothing to show. Each card is made clickable only when its has-details
 * predicate is true, and each predicate tests exactly the amounts that the matching breakdown
 * method turns into rows, so a card is clickable exactly when its breakdown would add at least one
 * row.
 */
package ru.taltavia.faktura.multibank.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.Loan;
import ru.taltavia.faktura.multibank.model.LoanCode;
import ru.taltavia.faktura.multibank.model.LoanDebt;
import ru.taltavia.faktura.multibank.model.LoanPayment;
import ru.taltavia.faktura.multibank.ui.dialog.LoanCodeDialog;
import ru.taltavia.faktura.multibank.ui.dialog.LoanDetailDialog;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class LoanInfoHelper extends PropsHelper {

    public LoanInfoHelper(LinearLayout layout) {
        super(layout);
    }

    /**
     * Adds one row per code. Only codes with a non-empty nested list keep the arrow and tappable
     * background and get a click handler. One listener is created lazily on the first such row and
     * shared by all of them, which works because it reads the code from the row's tag instead of
     * capturing it. Null or empty input adds nothing.
     */
    public void addLoanCodes(List<LoanCode> codes, final FragmentManager fm) {
        if (codes == null || codes.isEmpty()) {
            return;
        }
        View.OnClickListener codeClickListener = null;
        for (LoanCode c : codes) {
            boolean hasCodes = c.getCodes() != null && !c.getCodes().isEmpty();
            View item = addViewWithInfo(c.getName(), c.getValue(), hasCodes);
            if (hasCodes) {
                if (item != null) {
                    if (codeClickListener == null) {
                        codeClickListener = getLoanCodeClickListener(fm);
                    }
                    item.setTag(R.id.tag_loan_code, c);
                    item.setOnClickListener(codeClickListener);
                }
            }
        }
    }

    /**
     * Resource-id variant: resolves the label through the layout's context and drops the returned
     * row.
     */
    public void addViewWithInfo(int keyRes, String value, boolean needInfo) {
        addViewWithInfo(layout.getContext().getString(keyRes), value, needInfo);
    }

    /**
     * Inflating with the layout as root attaches the row and returns the layout itself, so the new
     * row is read back as the last child; this relies on item_props_clickable contributing a
     * single top-level view.
     */
    public View addViewWithInfo(String key, String value, boolean needInfo) {
        View item = ((ViewGroup) View.inflate(layout.getContext(), R.layout.item_props_clickable, layout))
                .getChildAt(layout.getChildCount() - 1);
        // Without info the arrow is hidden and the background cleared, so the row no longer looks
        // tappable.
        if (!needInfo) {
            item.findViewById(R.id.arrow).setVisibility(View.GONE);
            UiUtils.setBackgroundCompat(item, null);
        }
        TextView tvKey = item.findViewById(R.id.name);
        // An empty key hides the label column and leaves only the value.
        if (TextUtils.isEmpty(key)) {
            tvKey.setVisibility(View.GONE);
        } else {
            tvKey.setText(key);
        }
        TextView tvVal = item.findViewById(R.id.value);
        tvVal.setText(value);
        return item;
    }

    /**
     * Looks up the LoanCode stored under tag_loan_code on the clicked row and shows LoanCodeDialog
     * through the given FragmentManager; a view without that tag does nothing.
     */
    private static View.OnClickListener getLoanCodeClickListener(final FragmentManager fm) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LoanCode tag = (LoanCode) v.getTag(R.id.tag_loan_code);
                if (tag != null) {
                    LoanCodeDialog.newInstance(tag).show(fm, "up");
                }
            }
        };
    }

    /**
     * Returns a detached expand_toolbar panel whose inner_layout lists the next-payment amounts as
     * inline rows (sum false). Returns null when there is no next payment or none of its detail
     * amounts is set.
     */
    public static View addNextPaymentDetail(Context context, Loan loan) {
        LoanPayment payment = loan.getNextPayment();
        LoanDebt loanDebt = loan.getOutstandingDebt();
        if (payment == null || !isNextPaymentHasDetails(payment, loanDebt)) {
            return null;
        }
        View view = View.inflate(context, R.layout.expand_toolbar, null);
        getNextPaymentDetail((LinearLayout) view.findViewById(R.id.inner_layout), loan, false);
        return view;
    }

    public static View getNextPaymentView(final FragmentActivity activity, final Loan loan) {
        LoanPayment payment = loan.getNextPayment();
        // Computed before the null checks below; the predicate itself returns false for a null
        // payment.
        boolean hasDetails = isNextPaymentHasDetails(payment, loan.getOutstandingDebt());
        // Because && binds tighter than ||, null comes back for a missing activity or payment, or
        // for a payment with no amount, no date and no detail amounts; a payment with only a date
        // still gets a card.
        if (activity == null || payment == null
                || payment.getAmount() == null && TextUtils.isEmpty(payment.getDate()) && !hasDetails) {
            return null;
        }
        Currency currency = loan.getCurrency();

        // Inflated without a parent, so the caller attaches it; the fixed id lets it be found
        // later.
        View nextPaymentView = View.inflate(activity, R.layout.loan_element, null);
        nextPaymentView.setId(R.id.next_payment_view);
        TextView tvDate = (TextView) nextPaymentView.findViewById(R.id.date);
        if (TextUtils.isEmpty(payment.getDate())) {
            tvDate.setVisibility(View.GONE);
        } else {
            tvDate.setText(payment.getDate());
        }
        SumTextView tvAmount = (SumTextView) nextPaymentView.findViewById(R.id.value);
        tvAmount.setSum(payment.getAmount(), currency);
        // The tap that opens the breakdown dialog is wired only when at least one detail amount
        // exists; the dialog is shown through the captured activity's fragment manager.
        if (hasDetails) {
            nextPaymentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoanDetailDialog.nextPaymentDetail(loan).show(activity.getSupportFragmentManager(), "up");
                }
            });
        }

        return nextPaymentView;
    }

    /**
     * True when the payment has a principal, interest, penalty, overdue-penalty or other-charges
     * amount, or the outstanding debt has an overdue principal or interest amount. These are the
     * same seven values getNextPaymentDetail turns into rows, each only when non-null.
     */
    private static boolean isNextPaymentHasDetails(LoanPayment payment, LoanDebt loanDebt) {
        return payment != null && (payment.getPrincipalAmount() != null || payment.getInterestAmount() != null
                || loanDebt != null && (loanDebt.getOverduePrincipalAmount() != null
                || loanDebt.getOverdueInterestAmount() != null)
                || payment.getPenaltyAmount() != null || payment.getOverduePenaltyAmount() != null
                || payment.getOtherChargesAmount() != null);
    }

    /**
     * With sum true each amount becomes a name-over-sum row through addDetailSum; with false it
     * becomes an inline key-value row. Null amounts are skipped either way, so a payment with only
     * principal 100.0 and interest 5.0 yields exactly two rows. Rows go to the given layout
     * through a fresh PropsHelper with copying off.
     */
    public static void getNextPaymentDetail(LinearLayout layout, Loan loan, boolean sum) {
        LoanPayment payment = loan.getNextPayment();
        if (payment == null) {
            return;
        }
        PropsHelper helper = new PropsHelper(layout);

        LoanDebt loanDebt = loan.getOutstandingDebt();
        Currency currency = loan.getCurrency();
        helper.addDoubleProps(R.string.loans_detail_debt_main, payment.getPrincipalAmount(), currency, layout, sum);
        helper.addDoubleProps(R.string.loans_detail_debt_percent, payment.getInterestAmount(), currency, layout, sum);
        // Overdue principal and interest come from the outstanding debt, not the payment, and are
        // omitted when the loan has no debt object.
        if (loanDebt != null) {
            helper.addDoubleProps(R.string.loans_detail_overdue_main, loanDebt.getOverduePrincipalAmount(), currency, layout, sum);
            helper.addDoubleProps(R.string.loans_detail_overdue_percent, loanDebt.getOverdueInterestAmount(), currency, layout, sum);
        }
        helper.addDoubleProps(R.string.loans_detail_overdue_penalty, payment.getPenaltyAmount(), currency, layout, sum);
        helper.addDoubleProps(R.string.loans_detail_penalty_amount, payment.getOverduePenaltyAmount(), currency, layout, sum);
        helper.addDoubleProps(R.string.loans_detail_other_charges, payment.getOtherChargesAmount(), currency, layout, sum);
    }

    /**
     * Returns a detached card with the next payment date, or null when there is no payment or its
     * date is empty; when FakturaApp.isExpress() is true the title is replaced with
     * loans_for_payment_title.
     */
    public static View getRecommendedDateView(Context context, Loan loan) {
        LoanPayment payment = loan.getNextPayment();
        if (payment == null || TextUtils.isEmpty(payment.getDate())) {
            return null;
        }
        View view = View.inflate(context, R.layout.loan_recommended_date, null);
        if (FakturaApp.isExpress()) {
            TextView tvTitle = (TextView) view.findViewById(R.id.text);
            tvTitle.setText(R.string.loans_for_payment_title);
        }
        TextView tvDate = (TextView) view.findViewById(R.id.date);
        tvDate.setText(payment.getDate());
        return view;
    }

    public static View getLoanDebtView(final FragmentActivity activity, final Loan loan) {
        LoanDebt debt = loan.getOutstandingDebt();
        boolean hasDetails = isLoanDebtHasDetails(debt);
        // Returns null without an activity, or when there is neither a debt amount nor any detail
        // amount. A null debt makes hasDetails false and always returns here, which is why debt is
        // dereferenced below without a check.
        if (activity == null || (debt == null || debt.getAmount() == null) && !hasDetails) {
            return null;
        }
        Currency currency = loan.getCurrency();

        View view = View.inflate(activity, R.layout.loan_element, null);
        view.setId(R.id.outstanding_debt_view);
        TextView tvName = (TextView) view.findViewById(R.id.name);
        tvName.setText(R.string.loans_total_debt);
        // The total-debt card reuses loan_element, so its date field is hidden and its label set
        // explicitly.
        view.findViewById(R.id.date).setVisibility(View.GONE);
        SumTextView tvAmount = (SumTextView) view.findViewById(R.id.value);
        // A debt with details but no total still gets a card; only the sum is hidden.
        if (debt.getAmount() == null) {
            tvAmount.setVisibility(View.GONE);
        } else {
            tvAmount.setSum(debt.getAmount(), currency);
        }
        if (hasDetails) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoanDetailDialog.loanDebtDetail(loan).show(activity.getSupportFragmentManager(), "up");
                }
            });
        }

        return view;
    }

    /**
     * Tests the same six fields that getLoanDebtDetail turns into rows.
     */
    private static boolean isLoanDebtHasDetails(LoanDebt debt) {
        return debt != null && (debt.getPrincipalAmount() != null || debt.getInterestAmount() != null
                || debt.getOverduePrincipalAmount() != null || debt.getOverdueInterestAmount() != null
                || debt.getMonthInterestAmount() != null || debt.getPenaltyAmount() != null);
    }

    /**
     * Adds a name-over-sum row for each non-null debt amount in a fixed order; copying stays off
     * because the helper is built without canCopy.
     */
    public static void getLoanDebtDetail(LinearLayout layout, Loan loan) {
        LoanDebt debt = loan.getOutstandingDebt();
        if (debt == null) {
            return;
        }
        PropsHelper helper = new PropsHelper(layout);

        Currency currency = loan.getCurrency();
        helper.addDetailSum(R.string.loans_detail_debt_main, debt.getPrincipalAmount(), currency);
        helper.addDetailSum(R.string.loans_detail_percent_counted, debt.getInterestAmount(), currency);
        helper.addDetailSum(R.string.loans_detail_overdue_main, debt.getOverduePrincipalAmount(), currency);
        helper.addDetailSum(R.string.loans_detail_overdue_percent, debt.getOverdueInterestAmount(), currency);
        helper.addDetailSum(R.string.loans_detail_current_percent, debt.getMonthInterestAmount(), currency);
        helper.addDetailSum(R.string.loans_detail_fees, debt.getPenaltyAmount(), currency);
    }
}
