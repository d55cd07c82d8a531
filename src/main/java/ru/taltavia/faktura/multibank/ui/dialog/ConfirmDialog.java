/*
 * Asks the user to re-enter a one-time code to confirm an operation and hands the code back
 * together with the Request being confirmed. ConfirmDialog.Builder puts the message, an optional
 * OtpMessage and the Otp length limits into the arguments. build() turns these into the view, and
 * onStart rebinds both buttons so the positive one checks the code length before calling the
 * Listener. The Request is not in the arguments: it is set through setVerifiedRequest and kept
 * across recreation in the saved state. When a code arrives later, the public addOtp inserts it
 * into the open dialog only if its request reference matches the stored request id.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.fcm.message.OtpMessage;
import ru.taltavia.faktura.multibank.model.Otp;
import ru.taltavia.faktura.multibank.ui.OtpClickableSpan;
import ru.taltavia.faktura.network.request.Request;

/**
 * Окно повторного подтверждения операции
 */
public class ConfirmDialog extends DialogFragment {

    private static String ARG_OTP_MESSAGE = "arg_otp_message";
    private static String ARG_OTP = "arg_otp";
    private static String VERIFIED_REQUEST = "verified_request_tag";

    /**
     * This request is returned with the code to the Listener and used by getRegId to match
     * incoming OTP messages. It stays null until setVerifiedRequest is called or the saved state
     * is restored.
     */
    private Request verifiedRequest;

    public interface Listener {
        void onReconfirmClicked(String code, Request target);
    }

    public interface DeniedListener {
        void onDeniedClicked();
    }

    public static Builder createBuilder(Fragment fragment) {
        return new Builder(fragment.getContext(), fragment.getFragmentManager(), ConfirmDialog.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return build().create();
    }

    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            final TextView codeView = getDialog().findViewById(R.id.code);

            // Rebinding the button replaces the AlertDialog default of closing on any tap. An
            // empty field does nothing, a length error shows a toast and keeps the dialog open,
            // and only a passing code reaches the Listener and dismisses the dialog.
            d.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (!TextUtils.isEmpty(codeView.getText())) {
                    // Only the length of the code is checked, against the limits from the Otp
                    // argument.
                    final String validationMessage = validateOtp(getOtp(), codeView.getText().length());
                    if (TextUtils.isEmpty(validationMessage)) {
                        Listener l = getListener();
                        if (l != null) {
                            l.onReconfirmClicked(codeView.getText().toString(), verifiedRequest);
                        }
                        dismiss();
                    } else {
                        Toast.makeText(getContext(), validationMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Cancelling reports to the target fragment if it implements DeniedListener; unlike
            // with the Listener, the activity is not consulted here.
            d.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
                DeniedListener l = getUnListener();
                if (l != null) {
                    l.onDeniedClicked();
                }
                dismiss();
            });
        }
    }

    /**
     * Returns null when no limits were passed, an empty string when the length fits, and an error
     * text otherwise; the caller treats both null and empty as success. A limit of 0 means no
     * bound on that side. For example, with min 4 and max 6, a 3-character code gives the min
     * message followed by 4, and 7 characters give the max message followed by 6.
     */
    private String validateOtp(Otp otp, int otpFieldLength) {
        if (otp == null) {
            return null;
        }
        if (otp.getMinOtpFieldLength() != 0 && otpFieldLength < otp.getMinOtpFieldLength()) {
            return getString(R.string.otp_min) + " " + otp.getMinOtpFieldLength();
        }
        if (otp.getMaxOtpFieldLength() != 0 && otpFieldLength > otp.getMaxOtpFieldLength()) {
            return getString(R.string.otp_max) + " " + otp.getMaxOtpFieldLength();
        }
        return "";
    }
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(VERIFIED_REQUEST, verifiedRequest);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the request saved in onSaveInstanceState; on a first start the field keeps
        // whatever setVerifiedRequest put there.
        if (savedInstanceState != null) {
            verifiedRequest = savedInstanceState.getParcelable(VERIFIED_REQUEST);
        }
    }

    protected AlertDialog.Builder build() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.reconfirmation);
        View v = View.inflate(getActivity(), R.layout.dialog_reconfirmation, null);
        final TextView messageView = (TextView) v.findViewById(R.id.message);
        final TextView codeView = (TextView) v.findViewById(R.id.code);
        final String message = getMessage();
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
        if (getOtpMessage() != null) {
            addOtp(messageView, codeView, getOtpMessage());
        }

        // The keyboard action passes any non-empty text to the Listener and closes the dialog.
        // With empty text it returns true, so the action is consumed and the dialog stays open.
        codeView.setOnEditorActionListener((v1, actionId, event) -> {
            if (!TextUtils.isEmpty(v1.getText())) {
                Listener l = getListener();
                if (l != null) {
                    l.onReconfirmClicked(v1.getText().toString(), verifiedRequest);
                }
                dismiss();
                return false;
            }
            return true;
        });

        builder.setView(v);
        builder.setPositiveButton(R.string.dialog_button_confirm, null);
        builder.setNegativeButton(R.string.negative, null);
        return builder;
    }

    public boolean addOtp(OtpMessage message) {
        Dialog dialog = getDialog();
        // Returns false when the dialog is not showing. getRegId is -1 while no request is set, so
        // a message is accepted in that state only if its request reference is also -1.
        if (dialog == null
                || message == null
                || getRegId() != message.getReqRef())
            return false;
        final TextView messageView = (TextView) dialog.findViewById(R.id.message);
        final TextView codeView = (TextView) dialog.findViewById(R.id.code);
        if (messageView == null || codeView == null) return false;
        addOtp(messageView, codeView, message);
        return true;
    }

    private void addOtp(TextView messageView, final TextView codeView, final OtpMessage message) {
        // The OTP text is appended below the existing message, and the view is switched to a
        // spannable buffer so that the code inside it can carry a span.
        String str = messageView.getText().toString() + "\n\n" + message.getText(); // NON-NLS
        messageView.setText(str, TextView.BufferType.SPANNABLE);
        final String codeStr = message.getOtp();
        if (!TextUtils.isEmpty(codeStr)) {
            Spannable spans = (Spannable) messageView.getText();
            // The span goes on the first occurrence of the code in the combined text, which falls
            // inside the original message if the same characters appear there.
            final int codePosition = str.indexOf(codeStr);
            final OtpClickableSpan clickSpan = new OtpClickableSpan() {
                @Override
                public void onClick(View widget) {
                    codeView.setText(message.getOtp());
                }
            };
            // The link movement method lets taps on the code reach the span's onClick, and the
            // transparent highlight keeps the tapped code from being tinted.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            spans.setSpan(
                    clickSpan,
                    codePosition,
                    codePosition + codeStr.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageView.setHighlightColor(Color.TRANSPARENT);
            // The code field is filled right away; tapping the code in the message fills it again.
            codeView.setText(message.getOtp());
        }
    }

    public int getRegId() {
        return verifiedRequest == null ? -1 : verifiedRequest.getReqId();
    }

    public void setVerifiedRequest(Request verifiedRequest) {
        this.verifiedRequest = verifiedRequest;
    }

    protected String getMessage() {
        return getArguments().getString(SimpleDialogFragment.ARG_MESSAGE);
    }

    private OtpMessage getOtpMessage() {
        return getArguments().getParcelable(ARG_OTP_MESSAGE);
    }

    private Otp getOtp() {
        return getArguments().getParcelable(ARG_OTP);
    }

    /**
     * The target fragment takes precedence and the hosting activity is the fallback. With neither,
     * the code is dropped while the dialog still closes.
     */
    protected Listener getListener() {
        Fragment target = getTargetFragment();
        if (target instanceof Listener) {
            return (Listener) target;
        }
        if (getActivity() instanceof Listener) {
            return (Listener) getActivity();
        }
        return null;
    }

    private DeniedListener getUnListener() {
        Fragment target = getTargetFragment();
        if (target instanceof DeniedListener) {
            return (DeniedListener) target;
        }
        return null;
    }

    /**
     * A fluent builder whose prepareArguments output becomes the dialog's arguments; ConfirmDialog
     * reads them back through getMessage, getOtpMessage and getOtp.
     */
    public static class Builder extends BaseDialogBuilder<Builder> {

        private String mMessage;
        private OtpMessage mOtpMessage;
        private Otp otp;

        Builder(Context context,
                FragmentManager fragmentManager,
                Class<? extends ConfirmDialog> dialogClass) {
            super(context, fragmentManager, dialogClass);
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder setOtp(Otp otp) {
            this.otp = otp;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return self();
        }

        public Builder setOtpMessage(OtpMessage otpMessage) {
            mOtpMessage = otpMessage;
            return self();
        }

        @Override
        protected Bundle prepareArguments() {
            Bundle arguments = new Bundle();
            //noinspection deprecation
            arguments.putString(SimpleDialogFragment.ARG_MESSAGE, mMessage);
            arguments.putParcelable(ConfirmDialog.ARG_OTP_MESSAGE, mOtpMessage);
            arguments.putParcelable(ConfirmDialog.ARG_OTP, otp);
            return arguments;
        }

        /**
         * Shows the dialog under the fragment tag "c" and casts the result to ConfirmDialog.
         */
        @Override
        public ConfirmDialog show() {
            //noinspection ConstantConditions
            return (ConfirmDialog) show("c");
        }

    }

}
