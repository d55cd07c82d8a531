/*
 * Shows a rename dialog for a Product passed in the arguments and reports the new name to the
 * target fragment. newInstance packs the product and the target. onCreateDialog inflates the name
 * field, fills it with the current name and caps it at 100 characters. onStart takes over the
 * positive button so that onClick can validate before closing. onClick runs from that button or
 * from the keyboard's send action, shows an error under the field for empty or disallowed text,
 * and calls changeProductName on the target only when the name actually changed.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Product;
import ru.taltavia.faktura.multibank.ui.adapter.FinancesAdapter;

public class ChangeProductNameDialog extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    public static final String PRODUCT = "key_product";

    private Product product;
    private EditText nameView;
    private TextInputLayout nameLayout;

    /**
     * The target fragment set here is what onClick later checks for
     * ClickListenerWithProductActions; a target that does not implement it turns a rename into a
     * silent close.
     */
    public static DialogFragment newInstance(Product product, Fragment target) {
        DialogFragment dialog = new ChangeProductNameDialog();
        final Bundle args = new Bundle();
        args.putParcelable(PRODUCT, product);
        dialog.setArguments(args);
        dialog.setTargetFragment(target, 42);

        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        product = getArguments().getParcelable(PRODUCT);
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.product_rename);

        View v = View.inflate(context, R.layout.dialog_enter_name, null);
        nameView = v.findViewById(R.id.name);
        nameLayout = v.findViewById(R.id.name_container);
        nameLayout.setHint(getString(R.string.product_name));
        // Registering on the layout's EditText lets the keyboard send action reach onEditorAction;
        // the null check skips this if the layout holds no EditText.
        if (nameLayout.getEditText() != null) {
            nameLayout.getEditText().setOnEditorActionListener(this);
        }
        nameView.setText(product.getProductName());

        InputFilter lengthFilter = new InputFilter.LengthFilter(100);
        nameView.setFilters(new InputFilter[]{lengthFilter});

        // A null listener still creates the button, and onStart replaces its click handler so that
        // a failed validation leaves the dialog open instead of the default close on tap.
        builder.setPositiveButton(R.string.positive, null);
        builder.setNegativeButton(R.string.negative, null);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        // Keeps the soft keyboard hidden when the dialog first appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        // The dialog buttons exist only once the dialog has been shown, which super.onStart does,
        // so the handler is attached here rather than in onCreateDialog; getDialog() may also be
        // null.
        Button positiveButton = dialog == null ? null : dialog.getButton(Dialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setOnClickListener(this);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            onClick(null);
        }
        // Returning false even after handling send lets the default editor action processing
        // continue.
        return false;
    }

    @Override
    public void onClick(View v) {
        String newName = nameView.getText().toString();
        if (newName.isEmpty()) {
            nameLayout.setError(getString(R.string.empty_field));
            return;
        } else {
            // The whole name must match: Latin and Cyrillic letters including yo, digits, space,
            // the numero sign, ASCII punctuation and line breaks. For example "Card 1" passes,
            // while a name containing an emoji fails and shows the allowed-characters hint.
            final Pattern pattern = Pattern.compile("[ a-zA-Z\u0430-\u044f\u0410-\u042f0-9\u2116\u0451\u0401!\"#$%&'()*+,-.\\\\/:;<=>?@^_`{|}~\\r\\n\\[\\]]*");
            Matcher matcher = pattern.matcher(newName);
            if (!matcher.matches()) {
                nameLayout.setError(
                        getString(R.string.enabled_chars_with_enumaration, getString(R.string.valid_chars)));
                return;
            }
            // Clearing the error here removes a message left from an earlier failed attempt.
            nameLayout.setError(null);
        }

        // Submitting the unchanged name just closes the dialog without notifying anyone.
        if (!newName.equals(product.getProductName())) {
            Fragment target = getTargetFragment();
            if (target instanceof FinancesAdapter.ClickListenerWithProductActions) {
                ((FinancesAdapter.ClickListenerWithProductActions) target).changeProductName(product, nameView.getText().toString());
            }
        }
        dismiss();
    }
}
