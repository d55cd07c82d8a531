/*
 * Shows a limit's spent, set, remaining and maximum amounts for one period in an alert dialog. Its
 * single positive button only closes the dialog. newInstance stores only the non-null amounts, so
 * in onCreateDialog the presence of a key decides whether its row is filled or hidden.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.CardSecurity;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;

public class LimitDialog extends DialogFragment {
  private static final String PERIOD_CODE = "period_code";
  private static final String CURRENT_LIMIT = "current";
  private static final String SET_LIMIT = "set";
  private static final String MAX_LIMIT = "max";
  private static final String POSTFIX = "postfix";
  private static final String ROUND_DECIMALS = "rd";

  public static DialogFragment newInstance(String periodCode, Double spent, Double set, Double max,
                                           String postfix, int roundDecimals) {
    DialogFragment fragment = new LimitDialog();
    Bundle args = new Bundle();
    args.putString(PERIOD_CODE, periodCode);
    // A null amount leaves its key out instead of storing zero, so the matching row is hidden
    // rather than showing 0.
    if (spent != null) args.putDouble(CURRENT_LIMIT, spent);
    if (set != null) args.putDouble(SET_LIMIT, set);
    if (max != null) args.putDouble(MAX_LIMIT, max);
    args.putString(POSTFIX, postfix);
    args.putInt(ROUND_DECIMALS, roundDecimals);
    fragment.setArguments(args);
    return fragment;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    Context context = getContext();
    View root = LayoutInflater.from(context).inflate(R.layout.dialog_limit_detail, null, false);
    SumTextView sumView;
    int items = 0;

    if (args != null) {
      // An unknown or missing code gives a null period. The title then keeps its layout text, and
      // the hint is never set.
      CardSecurity.Period period = CardSecurity.Period.getPeriod(args.getString(PERIOD_CODE));
      if (period != null) {
        ((TextView) root.findViewById(R.id.title)).setText(period.getFullName());
      }

      String postfix = args.getString(POSTFIX);
      // With a null or empty postfix, the maximum row takes the limit_max_operations_text title in
      // place of the layout's default.
      if (postfix == null || postfix.isEmpty()) {
        ((TextView) root.findViewById(R.id.max_title)).setText(R.string.limit_max_operations_text);
      }

      // A missing value reads as 0.
      int decimals = args.getInt(ROUND_DECIMALS);

      if (args.containsKey(CURRENT_LIMIT)) {
        sumView = root.findViewById(R.id.spent_sum);
        sumView.setSum(args.getDouble(CURRENT_LIMIT), postfix, decimals);
        items++;
      } else {
        root.findViewById(R.id.spent).setVisibility(View.GONE);
      }

      if (args.containsKey(SET_LIMIT)) {
        sumView = root.findViewById(R.id.set_sum);
        sumView.setSum(args.getDouble(SET_LIMIT), postfix, decimals);
        items++;
      } else {
        root.findViewById(R.id.set).setVisibility(View.GONE);
      }

      // Remaining is shown only when both spent and set exist, and it is clamped at zero. Set 1000
      // with spent 300 gives 700; spent 1200 gives 0.
      if (args.containsKey(CURRENT_LIMIT) && args.containsKey(SET_LIMIT)) {
        sumView = root.findViewById(R.id.left_sum);
        double v = Math.max(0, args.getDouble(SET_LIMIT) - args.getDouble(CURRENT_LIMIT));
        sumView.setSum(v, postfix, decimals);
        items++;
      } else {
        root.findViewById(R.id.left).setVisibility(View.GONE);
      }

      if (args.containsKey(MAX_LIMIT)) {
        sumView = root.findViewById(R.id.max_sum);
        sumView.setSum(args.getDouble(MAX_LIMIT), postfix, decimals);
        items++;
      } else {
        root.findViewById(R.id.max).setVisibility(View.GONE);
      }

      // The period label is filled only when at least one amount row is shown.
      if (items > 0 && period != null) {
        ((TextView) root.findViewById(R.id.hint)).setText(String.format("%s:", period.getName(context)));
      }
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setView(root);
    // With a null listener, the button just dismisses the dialog.
    builder.setPositiveButton(R.string.positive, null);
    return builder.create();
  }
}
