/*
 * Asks for a name under which to save a confirmed order as a payment template, then sends a
 * SaveTemplateByOrderIdRequest through the target fragment. newInstance stores the order id in the
 * arguments and sets the target fragment, and onClick depends on both, so the dialog has to be
 * created through it. onStart takes over the positive button so that a name that fails validation
 * keeps the dialog open. On a valid name, onClick attaches a result listener to the request. The
 * listener comes from the target when it implements CreatedTemplateListener; otherwise a default
 * one opens ConfirmedPaymentFragment. onClick then dismisses the dialog, shows progress and sends
 * the request.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.ProgressDialogListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.SaveTemplateByOrderIdRequest;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.ui.fragment.ConfirmedPaymentFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.multibank.ui.view.ProgressDialogViewState;
import ru.taltavia.faktura.network.request.Request;

public class CreateTemplateNameDialog extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    public static final String ORDER_ID = "key_pordert";
    private TextboxControl createdTemplateName;

    /**
     * @param order_id для подтвержденной транзакции, создаем темплейт
     */
    public static DialogFragment newInstance(long order_id, DataDroidFragment fragment) {
        DialogFragment popup = new CreateTemplateNameDialog();
        Bundle args = new Bundle();
        args.putLong(ORDER_ID, order_id);
        popup.setArguments(args);
        // The target fragment is what onClick later casts to DataDroidFragment and uses to send
        // the request and to build the default listener.
        popup.setTargetFragment(fragment, 42);
        return popup;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.save_as_template);

        // The listener is null here because the real one is attached in onStart. Replacing the
        // button's click listener there also drops AlertDialog's automatic dismiss.
        builder.setPositiveButton(R.string.positive, null);
        builder.setNegativeButton(R.string.negative, null);

        View layout = View.inflate(context, R.layout.dialog_enter_template_name, null);
        createdTemplateName = layout.findViewById(R.id.created_template_name); // FIXME задавать имя исходной операции

        builder.setView(layout);

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        // The layout has a text field, but the keyboard stays hidden until the user focuses it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart shows the dialog, and the button exists only after that, so this lookup
        // must come after the super call.
        AlertDialog dialog = (AlertDialog) getDialog();
        Button positive = null;
        if (dialog != null) {
            positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        }
        if (positive != null) {
            positive.setOnClickListener(this);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Send action goes through the same path as the positive button. Returning
        // false leaves the editor's default handling in place.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            onClick(null);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        createdTemplateName.trim();
        // On failed validation the method returns without dismissing, so the user can correct the
        // name.
        if (!createdTemplateName.validate()) {
            return;
        }
        DataDroidFragment fragment = (DataDroidFragment) getTargetFragment();

        // The order id comes from the arguments set in newInstance. The name is the control's
        // value after trim.
        Request request = new SaveTemplateByOrderIdRequest(getArguments().getLong(ORDER_ID), createdTemplateName.getValue());

        ProgressDialogViewState progressViewState = new ProgressDialogViewState(getActivity());
        if (fragment instanceof CreatedTemplateListener) {
            CreatedTemplateListener targetFragment = (CreatedTemplateListener) fragment;
            final ProgressDialogListener listener = targetFragment.getRequestListener(progressViewState);
            request.addListener(listener);
        } else {
            // Fallback when the target does not supply its own listener: the result bundle is
            // shown as a new ConfirmedPaymentFragment on the back stack.
            request.addListener(new ProgressDialogListener<DataDroidFragment>(fragment, progressViewState) {
                @Override
                public void setBundle(Bundle data) {
                    fragment.addToBackStack(ConfirmedPaymentFragment.newInstance(data, fragment, false), null);
                }
            });
        }
        // The target was already read into a local, so dismissing the dialog before sending does
        // not affect the request.
        dismiss();
        progressViewState.setProgressAdd();
        fragment.sendRequest(request, false);
    }

    /**
     * Lets the target fragment supply its own result listener, built around the progress state
     * that onClick creates.
     */
    public interface CreatedTemplateListener {
        ProgressDialogListener getRequestListener(ProgressDialogViewState progressViewState);
    }
}
