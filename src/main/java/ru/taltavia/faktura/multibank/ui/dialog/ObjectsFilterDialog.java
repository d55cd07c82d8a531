/*
 * Shows a checkbox per object type and stores each choice as a boolean preference keyed by the
 * type and the selected bank's BIC. Each toggle is written at once, so closing the dialog keeps
 * the changes. On detach, the dialog compares the checked states with those at creation and asks
 * the target fragment to update its data if any differ.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class ObjectsFilterDialog extends DialogFragment {
    public static final int CARDS = 0;
    public static final int DEPOSITS = 1;
    public static final int LOANS = 2;
    public static final int PAYMENTS = 3;
    public static final int ACCOUNTS = 4;

    private static final String CLOSE_OBJECTS_VISIBLE_KEY = "close_objects_visible_key";
    /**
     * Static field, assigned only by getValueOfCheckbox, which onCreateDialog calls for each type
     * before any toggle can use it.
     */
    private static SharedPreferences settings;
    private int[] types;
    private boolean[] initialValues, currentValues;

    public static ObjectsFilterDialog newInstance(int[] types) {
        ObjectsFilterDialog dialog = new ObjectsFilterDialog();
        Bundle bundle = new Bundle();
        bundle.putIntArray(CLOSE_OBJECTS_VISIBLE_KEY, types);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static ObjectsFilterDialog newInstance(int type) {
        return newInstance(new int[]{type});
    }

    private int[] getTypes() {
        // With no arguments, only the cards type is shown.
        return getArguments() == null ? new int[]{CARDS} : getArguments().getIntArray(CLOSE_OBJECTS_VISIBLE_KEY);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        types = getTypes();
        initialValues = new boolean[types.length];
        int index = 0;
        String[] titles = new String[types.length];
        for (int type : types) {
            initialValues[index] = getValueOfCheckbox(type);
            titles[index] = getString(getMessage(type));
            index++;
        }
        // Kept as a copy because the builder updates this array as items toggle, while
        // initialValues keeps the start state for onDetach.
        currentValues = Arrays.copyOf(initialValues, initialValues.length);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_filter);
        builder.setMultiChoiceItems(titles, currentValues,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        SharedPreferences.Editor editor = settings.edit();
                        // The key is the prefix, type and BIC joined by underscores, so type 2 for
                        // bank BIC b gives close_objects_visible_key_2_b. It must match the key
                        // built in getValueOfCheckbox.
                        editor.putBoolean(CLOSE_OBJECTS_VISIBLE_KEY + "_" +
                                types[which] + "_" +
                                BanksHelper.getSelectedBank().getBic(), isChecked);
                        editor.apply();
                    }
                });
        // The only button just closes the dialog; preferences are already saved.
        builder.setNegativeButton(R.string.positive, null);
        return builder.create();
    }

    @Override
    public void onDetach() {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment.getActivity() != null) {
            // Checking a box and unchecking it again leaves the arrays equal, so no update is
            // requested.
            if (!Arrays.equals(initialValues, currentValues)
                    && targetFragment instanceof FilteredData) {
                ((FilteredData) targetFragment).updateData();
            }
        }
        super.onDetach();
    }

    /**
     * Keys that were never saved read as false, so each type starts unchecked.
     */
    public static boolean getValueOfCheckbox(int type) {
        settings = FakturaApp.getPrefs();
        return settings.getBoolean(CLOSE_OBJECTS_VISIBLE_KEY + "_"
                + type + "_"
                + BanksHelper.getSelectedBank().getBic(), false);
    }

    private int getMessage(int pos) {
        switch (pos) {
            // Unknown types fall through to the cards title.
            default:
            case CARDS:
                return R.string.card_visibility;
            case DEPOSITS:
                return R.string.deposits_visibility;
            case LOANS:
                return R.string.loans_visibility;
            case PAYMENTS:
                return R.string.loans_payments_visibility;
            case ACCOUNTS:
                return R.string.accounts_visibility;
        }
    }

    public interface FilteredData {
        void updateData();
    }

}
