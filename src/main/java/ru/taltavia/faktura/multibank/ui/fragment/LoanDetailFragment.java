/*
 * Shows the details of one loan, built on ProductDetailFragment. Closed loans get a terms card
 * with amount, rate, open date and description. Open loans get the next-payment sum, the
 * recommended date and an expandable payment breakdown, plus an optional block for paying from
 * another bank's card, the description and the loan codes. The options menu adds an
 * account-details item when the recipient has a matching account number. The repayment block
 * builds a web URL from bank settings and opens it in DpLoanWebViewFragment.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.Loan;
import ru.taltavia.faktura.multibank.model.LoanPayment;
import ru.taltavia.faktura.multibank.model.User;
import ru.taltavia.faktura.multibank.ui.LoanInfoHelper;
import ru.taltavia.faktura.multibank.ui.view.ExpandableLinearLayout;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

public class LoanDetailFragment extends ProductDetailFragment {

    /**
     * PREFIX is put between the payment URL and the JSON prefill data. The other constants are the
     * JSON keys and are used exactly as written, so the key for hiding the sum is uppercase
     * "HIDESUM".
     */
    private static final String PREFIX = "?prefill=";
    public static final String ACCOUNT = "account";
    public static final String PAYEE = "payee";
    public static final String FLOW_TYPE = "flowType";
    public static final String HIDESUM = "HIDESUM";
    public static final String PHONE = "phone";

    private Loan loan;

    public static LoanDetailFragment newInstance(Loan loan, Fragment targetFr) {
        LoanDetailFragment f = new LoanDetailFragment();
        f.setArguments(getProductArguments(loan));
        f.setTargetFragment(targetFr, 42);
        return f;
    }

    /**
     * Reads the loan from the same argument key that getProductArguments is expected to fill.
     */
    public static Loan getLoan(Bundle args) {
        return (Loan) args.get("product_info_key");
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_loan_detail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        addToHeader(getCloseView());

        ViewGroup container2 = (ViewGroup) v.findViewById(R.id.container);
        // A header is created if the base class did not provide one. It is then added into the
        // layout container, and all later blocks go into it.
        if (header == null)
            header = UiUtils.getVerticalLL(getContext());
        container2.addView(header);
        ViewGroup header2 = header;

        // Loaded before the branches because both branches, setTitle and the menu depend on it.
        loan = (Loan) getProduct(getArguments());

        LoanInfoHelper loanHelper;
        View frame = v.findViewById(R.id.frame);
        if (loan.isClose()) {
            frame.setVisibility(View.GONE);
            // Inflating with a root attaches the card to the header and returns the header itself,
            // so the lookups below search the header.
            View card = inflater.inflate(R.layout.props_container, header2);
            ((TextView) card.findViewById(R.id.title)).setText(R.string.product_detail_terms);
            card.findViewById(R.id.all).setOnClickListener(this);
            loanHelper = new LoanInfoHelper((LinearLayout) card.findViewById(R.id.props_layout));
            loanHelper.addDetailSum(R.string.loans_sum_of_loan, loan.getAmount(), loan.getCurrency());
            loanHelper.addPropsView(R.string.loans_detail_interest_rate, NumberUtils.formatPercent(loan.getInterestRate()));
            loanHelper.addPropsView(R.string.loans_open_date, loan.getOpenDate());
            loanHelper.addPropsView(R.string.loans_detail_description, loan.getComment());
        } else {
            final SumTextView sumTextView = (SumTextView) v.findViewById(R.id.main_sum);
            LoanPayment nextPayment = loan.getNextPayment();
            if (nextPayment != null) {
                View dateView = LoanInfoHelper.getRecommendedDateView(getContext(), loan);
                if (dateView != null) {
                    // The date is clickable only when a schedule exists; onClick is the handler in
                    // the base class.
                    if (loan.hasSchedule())
                        dateView.setOnClickListener(this);
                    addToHeader(dateView, 0);
                }

                sumTextView.setSum(nextPayment.getAmount(), loan.getCurrency());
                ((TextView) v.findViewById(R.id.sum_hint)).setText(R.string.loans_next_payment);

                ExpandableLinearLayout expandableLayout = (ExpandableLinearLayout)
                        LoanInfoHelper.addNextPaymentDetail(getContext(), loan);

                // Tapping the sum frame toggles the expandable breakdown, when there is one.
                if (expandableLayout != null) {
                    frame.setOnClickListener(expandableLayout.getClickListener());
                    addToHeader(expandableLayout, 0);
                }
            }

            // When there is no next payment, the sum text is never set and is empty, so the whole
            // frame is hidden.
            if (TextUtils.isEmpty(sumTextView.getText()))
                frame.setVisibility(View.GONE);

            createDpLoanRepaymentBlock();
            LinearLayout ll2 = UiUtils.getVerticalLL(getContext());
            header2.addView(ll2);
            loanHelper = new LoanInfoHelper(ll2);
            if (!TextUtils.isEmpty(loan.getComment())) {
                loanHelper.addViewWithInfo(R.string.loans_detail_description, loan.getComment(), false);
            }
            FragmentManager fm = getActivity().getSupportFragmentManager();
            loanHelper.addLoanCodes(loan.getCodes(), fm);
        }
        // Both branches set loanHelper, so this check runs for closed and open loans alike.
        loanHelper.checkVisibility();
        return v;
    }

    @Override
    public void setTitle() {
        setTitles(loan.getProductName(), loan.getDisplayNumber());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        addChatMenu(menu, inflater);
        addProductVisibility(menu, product);
        super.onCreateOptionsMenu(menu, inflater);
        // The account-details item is added only when the recipient exists and has a non-empty
        // even-CRD account number. Using menu.size() as its order places it after the items added
        // above.
        if (!TextUtils.isEmpty(loan.getRecipient() == null ? null : loan.getRecipient().getAccountNumberEvenCRD()))
            menu.add(Menu.NONE, R.id.props_item, menu.size(), R.string.account_details);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.props_item) {
            goToFragment(new AccountPropsFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_loan", null);
    }

    private void createDpLoanRepaymentBlock() {
        BankSettings settings = BanksHelper.getSelectedBankSettings();
        Context c = getContext();
        // The block is built only when all three hold: a context exists, the loan can be paid, and
        // bank settings exist. Later, an empty token or URL also skips it.
        if (c != null && loan.canPay() && settings != null) {
            String token = settings.getAllowDpCreditPay();
            String url = settings.getDpCreditPayUrl();
            if (!token.isEmpty() && !url.isEmpty()) {
                TextView repayment = new TextView(c);
                final String creditNumber = loan.getRecipient().getAccountNumber();
                String creditName = loan.getRecipient().getName();
                String phoneRu = User.USER_PHONE;
                // For base URL U and token T, the link becomes U/T?prefill= followed by the JSON
                // text. If building the JSON fails, the link stays U/T with no prefill.
                String fullUrl = url + "/" + token;
                try {
                    JSONObject json = new JSONObject();
                    json.put(ACCOUNT, creditNumber);
                    // The payee name and phone are sent only when the bank allows client data; an
                    // empty phone is left out even then.
                    if (settings.isAllowClientDataDpCreditPay()) {
                        json.put(PAYEE, creditName);
                        if (!phoneRu.isEmpty())
                            json.put(PHONE, phoneRu);
                    }
                    json.put(FLOW_TYPE, "SILENT");
                    json.put(HIDESUM, false);
                    fullUrl = fullUrl + PREFIX + json.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                repayment.setBackgroundResource(R.drawable.selectable_item_bg);
                repayment.setText(R.string.pay_from_another_bank_card);
                Resources res = c.getResources();
                repayment.setTextColor(res.getColor(R.color.toolbar_bg));
                int pad = res.getDimensionPixelSize(R.dimen.edge_margin);
                repayment.setPadding(pad, pad, 0, pad);

                // Copied into an effectively final variable so that the click lambda can capture
                // the URL after the try block has changed it.
                final String finalUrl = fullUrl;
                repayment.setOnClickListener(v -> {
                    innerClick(DpLoanWebViewFragment.newInstance(finalUrl));
                });

                // The repayment row is inserted at header position 1 and its divider at position
                // 2, so the divider sits directly below it.
                addToHeader(repayment, 1);
                View divider = new View(c);
                divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        res.getDimensionPixelSize(R.dimen.item_divider_height)));
                divider.setBackgroundColor(res.getColor((R.color.divider_item)));
                addToHeader(divider, 2);
            }
        }
    }
}
