/*
 * Shows either a loan's next-payment breakdown or its debt breakdown in an alert dialog. The two
 * public factories fix the mode through newInstance, which parcels the loan and a boolean flag
 * into the arguments. onCreateDialog reads both values and lets LoanInfoHelper fill the rows of
 * the detail layout.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Loan;
import ru.taltavia.faktura.multibank.ui.LoanInfoHelper;

public class LoanDetailDialog extends DialogFragment {

  private static final String DETAIL_KEY = "detail_payment_key";
  private static final String IS_NEXT_PAYMENT_KEY = "is_next_payment_key";

  public static DialogFragment nextPaymentDetail(Loan loan) {
    return newInstance(loan, true);
  }

  public static DialogFragment loanDebtDetail(Loan loan) {
    return newInstance(loan, false);
  }

  /**
   * The flag is true for the next-payment breakdown and false for the debt breakdown.
   */
  protected static DialogFragment newInstance(Loan loan, boolean isNextPayment) {
    DialogFragment fragment = new LoanDetailDialog();
    Bundle args = new Bundle();
    args.putParcelable(DETAIL_KEY, loan);
    args.putBoolean(IS_NEXT_PAYMENT_KEY, isNextPayment);
    fragment.setArguments(args);
    return fragment;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // Inflates through the activity, so the fragment must be attached when the dialog is built.
    View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_detail, null, false);
    LinearLayout props = view.findViewById(R.id.card_props);

    Loan loan = getArguments().getParcelable(DETAIL_KEY);
    boolean isNextPayment = getArguments().getBoolean(IS_NEXT_PAYMENT_KEY);
    // The flag reads as false when it is absent, which selects the debt breakdown.
    if (isNextPayment) {
      LoanInfoHelper.getNextPaymentDetail(props, loan, true);
    } else {
      LoanInfoHelper.getLoanDebtDetail(props, loan);
    }

    builder.setView(view);
    return builder.create();
  }
}
