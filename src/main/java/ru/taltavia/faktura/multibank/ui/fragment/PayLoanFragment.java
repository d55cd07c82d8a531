/*
 * Pays a loan through the generic order-payment form. The loan comes from the fragment arguments
 * on a fresh start, or from the saved order form when one exists. It must be set before the base
 * createForm calls getRecipient and getSum. The accounts helper leaves out the loan's own
 * recipient account and restricts the choice to the loan's currency. The request is a
 * PayCreditRequest that also carries the 3-D Secure values and can be resent on the UI thread.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.request.PayCreditRequest;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.model.Loan;
import ru.taltavia.faktura.multibank.model.Order;
import ru.taltavia.faktura.multibank.model.Recipient;
import ru.taltavia.faktura.multibank.model.forms.AccountComboboxType;
import ru.taltavia.faktura.multibank.model.forms.AccountsRequestHelper;
import ru.taltavia.faktura.network.request.Request;

public class PayLoanFragment extends PayAbstractOrderFragment {
    /**
     * Bundle key under which newInstance stores the loan and createForm reads it back.
     */
    private static final String LOAN_KEY = "loan_key";
    private Loan loan;

    @Override
    protected @NonNull Order.Type getOrderType() {
        return Order.Type.CREDIT_PAYMENT;
    }

    public static Fragment newInstance(Loan loan) {
        Fragment f = new PayLoanFragment();
        Bundle args = new Bundle();
        args.putParcelable(LOAN_KEY, loan);
        f.setArguments(args);
        return f;
    }

    @Override
    protected @NonNull AccountComboboxType getAccountComboboxType() {
        return AccountComboboxType.P_LOAN;
    }

    @Override
    protected Recipient getRecipient() {
        return loan == null ? null : loan.getRecipient();
    }

    @Override
    protected String getSum() {
        // An existing order form keeps its saved sum string; otherwise the field is prefilled with
        // the next payment amount, or left empty if there is no loan or no next payment.
        return orderForm == null ? (loan != null && loan.getNextPayment() != null ? String.valueOf(loan.getNextPayment().getAmount()) : null) : orderForm.getSumS();
    }

    @Override
    protected void createForm() throws NoPayAccountsException {
        // This assignment must come before super.createForm, because the base form calls
        // getRecipient and getSum, which read loan.
        loan = orderForm == null ? getArguments().getParcelable(LOAN_KEY) : orderForm.getLoan();
        super.createForm();
    }

    @Override
    protected AccountsRequestHelper getAccountsHelper(Bundle data) {
        return new AccountsRequestHelper(this, data) {

            @Override
            protected String getExcludeId(int accountLabelRes) {
                if (loan == null) {
                    return null;
                }
                Recipient recipient = loan.getRecipient();
                // The id gets the "AC_" prefix, so account id 42 becomes "AC_42". This keeps the
                // loan's own account out of the source list.
                return recipient == null ? null : "AC_" + recipient.getAccountId();
            }

            @Override
            protected String getFilterCurrencyCode() {
                // A null return applies no currency filter.
                return loan != null && loan.getCurrency() != null ? loan.getCurrency().getCode() : null;
            }
        };
    }

    @Override
    public String getTitleName() {
        return getString(R.string.pay_loan);
    }

    @Override
    protected Request createRequest() {
        // Returns null when no loan is set. Otherwise it passes the 3-D Secure method id, server
        // transaction id, method URL and the code-19 flag along with the payment data.
        return loan == null ? null : new PayCreditRequest(loan.getId(), sum.getValue(), from.getValue(),
                getTemplateId(), getPfmCategoryCode(), getThreeDsMethodCompId(), getThreeDSServerTransID(),
                getThreeDSThreeDSMethodURL(), isCode19isAlreadyTaken());
    }

    @Override
    protected void send3Ds20request() {
        super.send3Ds20request();
        Activity activity = getActivity();
        // Skipped when the fragment is detached from its activity.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // The request is built only after super.send3Ds20request has returned, so
                // createRequest reads the 3-D Secure getters at that point.
                Request request = createRequest();
                request.addListener(getVerifyListener());
                sendRequest(request);
            });
        }
    }

    @Override
    protected @NonNull String getAnalyticsCategory() {
        return "payments";
    }

    @Override
    protected @NonNull String getAnalyticsScreenName() {
        return "screen_loan_pay";
    }

    @Override
    protected int getBtnText() {
        return R.string.btn_pay;
    }

    @Override
    protected String getPurpose() {
        return null;
    }
}
