/*
 * Shows a queue of warnings one at a time as an alert dialog, reading the list, the pending
 * request and a resend flag from the fragment arguments. Confirming a warning removes it from the
 * front of the list and merges its params into the request. If warnings remain, a new dialog is
 * shown with the rest. When the last one is confirmed, the request is marked sure and, if the flag
 * allows, sent through the dialog listener. A target fragment that implements the show listener
 * hears when each dialog appears and goes away.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Warning;
import ru.taltavia.faktura.multibank.model.WarningButton;
import ru.taltavia.faktura.multibank.ui.FragmentHelper;
import ru.taltavia.faktura.network.request.Request;

public class WarningDialogFragment extends DialogFragment {

    private static String ARG_WARNINGS = "warnings";
    private static String ARG_REQUEST = "request";
    private static String ARG_NEED_RESEND_REQUEST = "need_resend_request";

    private ArrayList<Warning> warnings;
    private Request warningExceptionRequest;
    /**
     * Stops onWarningShow from firing twice: show() notifies and sets this, so onAttach skips its
     * own call. A dialog attached without show(), such as one the system recreates, is announced
     * from onAttach instead.
     */
    private boolean shownDirectly = false;

    private boolean isNeedResendRequest;

    public interface IWarningDialogListener {
        void sendRequest(Request request);

        FragmentActivity getActivity();
    }

    public interface IWarningShowListener {

        /**
         * Empty by default, so a listener only has to handle show and dismiss.
         */
        default void clickPositiveButton() {

        }

        void onWarningShow();

        void onWarningDismiss();
    }

    /**
     * Resending stays on, so confirming the last warning sends the request.
     */
    public static DialogFragment newInstance(ArrayList<Warning> warnings, Request request,
                                             Fragment dialogTarget) {
        return newInstance(warnings, request, dialogTarget, true);
    }

    public static DialogFragment newInstance(ArrayList<Warning> warnings, Request request,
                                             Fragment dialogTarget, boolean isNeedResendRequest) {
        DialogFragment dialogFragment = new WarningDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_WARNINGS, warnings);
        args.putParcelable(ARG_REQUEST, request);
        args.putBoolean(ARG_NEED_RESEND_REQUEST, isNeedResendRequest);
        dialogFragment.setArguments(args);
        // Listeners are looked up later through this target, so passing null makes
        // getDialogListener use the activity instead.
        dialogFragment.setTargetFragment(dialogTarget, 42);
        return dialogFragment;
    }

    public WarningDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        warnings = args.getParcelableArrayList(ARG_WARNINGS);
        warningExceptionRequest = args.getParcelable(ARG_REQUEST);
        isNeedResendRequest = args.getBoolean(ARG_NEED_RESEND_REQUEST);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.ab_title);

        // The list must not be empty; only its first warning is shown.
        Warning warning = warnings.get(0);
        if (TextUtils.isEmpty(warning.getMessage())) {
            alertDialogBuilder.setMessage(R.string.server_warning_no_code);
        } else {
            alertDialogBuilder.setMessage(warning.getMessage());
        }

        // Zero means there is no such button. Type 1 sets the positive title and type 2 the
        // negative one, and other types are ignored. If two buttons share a type, the later one
        // wins.
        int okTitle = 0;
        int cancelTitle = 0;
        for (WarningButton button: warning.getButtons()) {
            switch (button.getType()) {
                case 1:
                    okTitle = button.getTitle();
                    break;
                case 2:
                    cancelTitle = button.getTitle();
                    break;
            }
        }

        // With no type-1 button there is no positive button, so a warning cannot be confirmed.
        if (okTitle != 0) {
            alertDialogBuilder.setPositiveButton(okTitle, (dialog, which) -> {
                Fragment fragment = getTargetFragment();
                if (fragment instanceof IWarningShowListener) {
                    ((IWarningShowListener) fragment).clickPositiveButton();
                }
                IWarningDialogListener listener = getDialogListener();

                // If no listener is found, the dialog still closes, but the warning is not removed
                // and the request is neither changed nor sent.
                dismiss();
                if (listener != null) {
                    Warning remove = warnings.get(0);
                    warnings.remove(0);
                    warningExceptionRequest.appendParameters(remove.getParams());
                    // Example: with three warnings, each confirmation passes a shorter list and
                    // the same request, which has built up params, to a new dialog. After the
                    // third, the size is 0, so the request is marked sure.
                    if (warnings.size() > 0) {
                        DialogFragment warningDialogFragment = WarningDialogFragment.newInstance(
                                warnings,
                                warningExceptionRequest,
                                getTargetFragment(),
                                isNeedResendRequest);
                        warningDialogFragment.show(listener.getActivity().getSupportFragmentManager(), FragmentHelper.getTag(WarningDialogFragment.class));
                    } else {
                        warningExceptionRequest.setSure(true);
                        if (isNeedResendRequest) {
                            listener.sendRequest(warningExceptionRequest);
                        }
                    }
                }
            });
        }
        if (cancelTitle != 0) {
            // A null click listener only closes the dialog. The request is left unchanged and
            // unsent.
            alertDialogBuilder.setNegativeButton(cancelTitle, null);
        }

        Dialog dialog = alertDialogBuilder.create();
        // Keeps the soft keyboard hidden while the dialog is up.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        Fragment fragment = getTargetFragment();
        if (fragment instanceof IWarningShowListener) {
            ((IWarningShowListener) fragment).onWarningShow();
            shownDirectly = true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!shownDirectly) {
            Fragment fragment = getTargetFragment();
            if (fragment instanceof IWarningShowListener) {
                ((IWarningShowListener) fragment).onWarningShow();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Fragment fragment = getTargetFragment();
        if (fragment instanceof IWarningShowListener) {
            ((IWarningShowListener) fragment).onWarningDismiss();
        }
        // Resets the flag, so a later attach without show() notifies again.
        shownDirectly = false;
    }

    @SuppressWarnings("WeakerAccess")
    protected IWarningDialogListener getDialogListener() {
        // The target fragment takes priority. If a target is set but does not implement the
        // interface, the activity is not checked and null is returned.
        Fragment fragment = getTargetFragment();
        if (fragment != null) {
            if (fragment instanceof IWarningDialogListener) {
                return (IWarningDialogListener) fragment;
            }
        } else {
            if (getActivity() instanceof IWarningDialogListener) {
                return (IWarningDialogListener) getActivity();
            }
        }
        return null;
    }
}
