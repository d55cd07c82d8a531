/*
 * Lets the user pick days of the month by toggling the numbered text views of an inflated layout.
 * The view tree is walked twice. On creation, every TextView is made to toggle its activated state
 * on click, and the numbers in the passed list start activated. On the positive button, the
 * activated numbers are collected. The collected list goes to the target fragment with its request
 * code.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.NumberUtils;

public class MonthDialog extends DialogFragment implements View.OnClickListener {
    private static final String DAYS_KEY = "detail_record_key";
    private ArrayList<Integer> days;


    public static DialogFragment newInstance(ArrayList<Integer> days) {
        DialogFragment dialog = new MonthDialog();
        Bundle args = new Bundle();
        args.putIntegerArrayList(DAYS_KEY, days);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list must be non-null for checkView, which calls contains on it.
        days = getArguments().getIntegerArrayList(DAYS_KEY);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.days_of_month);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_month, null, false);
        checkView(view);
        builder.setView(view);
        builder.setPositiveButton(R.string.positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment targetFragment = getTargetFragment();
                        if (targetFragment != null && targetFragment instanceof IChooseMonthDaysListener) {
                            // Clearing first makes the result hold only the days activated now. If
                            // the list is null, addDay creates one on the first activated day.
                            if (days != null) {
                                days.clear();
                            }
                            addDay(view);
                            ((IChooseMonthDaysListener) targetFragment).onItemClick(getTargetRequestCode(), days);
                            dismiss();
                        }
                    }
                });
        // Cancel sends nothing to the target.
        builder.setNegativeButton(R.string.negative, null);
        return builder.create();
    }

    /**
     * Recurses depth-first through child views, and each TextView found, numeric or not, becomes
     * clickable. A label that does not parse gives -1.
     */
    private void checkView(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setOnClickListener(this);
            int num = NumberUtils.parseInt(textView.getText().toString(), -1);
            if (days.contains(num)) {
                textView.setActivated(true);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                checkView(vg.getChildAt(i));
            }
        }
    }

    private void addDay(View view) {
        if (view instanceof TextView && view.isActivated()) {
            int num = NumberUtils.parseInt(((TextView) view).getText().toString(), -1);
            // Skips labels that did not parse (-1) and zero. An activated "15" adds 15, and days
            // are added in layout order.
            if (num > 0) {
                if (days == null) {
                    days = new ArrayList<>();
                }
                days.add(num);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                addDay(vg.getChildAt(i));
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Toggles only the visual state. days is not touched until the positive button.
        view.setActivated(!view.isActivated());
    }

    public interface IChooseMonthDaysListener {
        void onItemClick(int position, ArrayList<Integer> days);
    }

}
