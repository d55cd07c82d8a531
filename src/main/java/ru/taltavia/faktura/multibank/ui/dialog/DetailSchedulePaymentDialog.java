/*
 * Shows one loan schedule payment as a read-only list of labelled rows built by PropsHelper: date,
 * sum, principal, interest, charges, early repayment and final balance. The dialog has no buttons.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.LoanSchedulePayment;
import ru.taltavia.faktura.multibank.ui.PropsHelper;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;

public class DetailSchedulePaymentDialog extends DialogFragment {

    private static final String DETAIL_SCHEDULE_PAYMENT_KEY = "detail_schedule_payment_key";

    public static DetailSchedulePaymentDialog newInstance(LoanSchedulePayment payment) {
        DetailSchedulePaymentDialog popup = new DetailSchedulePaymentDialog();
        Bundle args = new Bundle();
        args.putParcelable(DETAIL_SCHEDULE_PAYMENT_KEY, payment);
        popup.setArguments(args);
        return popup;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The payment comes from the arguments written by newInstance, so the dialog must be
        // created through that method.
        LoanSchedulePayment payment = getArguments().getParcelable(DETAIL_SCHEDULE_PAYMENT_KEY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The view is inflated with no parent because setView attaches it to the dialog; this is
        // also why the lint warning is suppressed.
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.fragment_detail, null, false);
        PropsHelper propsHelper = new PropsHelper((LinearLayout) layout.findViewById(R.id.card_props));
        propsHelper.addPropsView(R.string.loans_schedule_date, payment.getDate());
        propsHelper.addPropsView(R.string.loans_schedule_sum, NumberUtils.formatSum(payment.getAmount()));
        propsHelper.addPropsView(R.string.loans_schedule_detail_principal_amount, NumberUtils.formatSum(payment.getPrincipalAmount()));
        propsHelper.addPropsView(R.string.loans_schedule_detail_interest_amount, NumberUtils.formatSum(payment.getInterestAmount()));
        Double charges = payment.getChargesAmount();
        Double nextPayment = payment.getEarlyRepaymentAmount();

        // On the Nordea build, when no early repayment amount is given, the charges value is
        // treated as the next payment. It is shown as early repayment only for the actual payment,
        // and the charges row gets null either way. Example: charges 150.0, early null, actual:
        // charges becomes null and early becomes 150.0. If the payment is not actual, both become
        // null. When an early repayment amount is present, both values are left as they are.
        if (FakturaApp.isNordea() && nextPayment == null) {
            if (payment.isActual()) {
                nextPayment = charges;
            }
            charges = null;
        }

        propsHelper.addPropsView(R.string.loans_schedule_detail_charges_amount, NumberUtils.formatSum(charges));
        propsHelper.addPropsView(R.string.loans_schedule_detail_early_payment, NumberUtils.formatSum(nextPayment));
        propsHelper.addPropsView(R.string.loans_schedule_detail_final_balance, NumberUtils.formatSum(payment.getFinalBalance()));
        builder.setView(layout);

        return builder.create();
    }

}
