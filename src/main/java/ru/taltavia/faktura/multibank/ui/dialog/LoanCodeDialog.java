/*
 * Shows the name and value of each child code of a loan code as rows in the shared detail layout.
 * The LoanCode given to newInstance is parcelled into the arguments and read back in
 * onCreateDialog, where PropsHelper adds one row per child code.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.LoanCode;
import ru.taltavia.faktura.multibank.ui.PropsHelper;

public class LoanCodeDialog extends DialogFragment {

  private static final String DETAIL_KEY = "detail_record_key";

  public static DialogFragment newInstance(LoanCode record) {
    DialogFragment fragment = new LoanCodeDialog();
    Bundle args = new Bundle();
    args.putParcelable(DETAIL_KEY, record);
    fragment.setArguments(args);
    return fragment;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LoanCode detail = getArguments().getParcelable(DETAIL_KEY);
    Context context = getContext();
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    LayoutInflater inflater = LayoutInflater.from(context);
    View view = inflater.inflate(R.layout.fragment_detail, null, false);
    LinearLayout props = view.findViewById(R.id.card_props);
    PropsHelper ph = new PropsHelper(props);
    // A missing record or a null child list leaves the rows empty instead of failing, and the
    // dialog still opens.
    List<LoanCode> codes = detail == null ? null : detail.getCodes();
    if (codes != null) {
      for (LoanCode code : codes) {
        // Rows appear in the order of the child list.
        ph.addPropsView(code.getName(), code.getValue());
      }
    }

    // No buttons are added, so the dialog closes only by being cancelled.
    builder.setView(view);
    return builder.create();
  }
}
