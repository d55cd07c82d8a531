/*
 * Drives fingerprint authentication UI through the platform FingerprintManager. startListening
 * begins an authentication with a cancellation signal, and the manager's callbacks update a
 * FingerprintView and an error view. Errors and hints appear as text when the error view is a
 * TextView and as a Snackbar otherwise, and a shared reset runnable clears them after a timeout.
 * Success notifies the Callback, optionally after a delay. The nested builder creates instances
 * with a manager taken from the Context, and stopListening marks the cancel as self-made so the
 * cancel error that follows is not shown.
 */
package ru.taltavia.faktura.multibank.ui;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.ui.view.FingerprintView;

/**
 * Small helper class to manage text/icon around fingerprint authentication UI.
 */
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * Error text stays 1.6 seconds before the reset runnable clears it.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    /**
     * Delay before onAuthenticated when hasSuccessDelay is set, so the success state stays visible
     * for a moment.
     */
    private static final long SUCCESS_DELAY_MILLIS = 1000;

    private final FingerprintManager fingerprintManager;
    private final FingerprintView fingerprintView;
    private final View errorContentView;
    private final boolean hasSuccessDelay;
    private final Callback callback;

    /**
     * Set just before a cancel made here, so that onAuthenticationError can ignore the cancel
     * error that follows.
     */
    private boolean selfCancelled;
    private CancellationSignal cancellationSignal;
    private boolean authenticationSucceeded;

    private FingerprintUiHelper(@NonNull FingerprintManager fingerprintManager,
                                @NonNull FingerprintView fingerprintView,
                                @NonNull View errorContentView,
                                boolean hasSuccessDelay,
                                @NonNull Callback callback) {
        this.fingerprintManager = fingerprintManager;
        this.fingerprintView = fingerprintView;
        this.errorContentView = errorContentView;
        this.hasSuccessDelay = hasSuccessDelay;
        this.callback = callback;
    }

    public void startListening(@Nullable FingerprintManager.CryptoObject cryptoObject, FragmentActivity fragmentActivity, int errorDialogBodyId) {
        // Without a crypto object no authentication is attempted; the fingerprint UI is hidden and
        // a dialog with the given message body is shown instead.
        if (cryptoObject == null) {
            hideAll(errorDialogBodyId, fragmentActivity);
            return;
        }
        // Each attempt gets a new signal, because a cancelled signal stays cancelled.
        cancellationSignal = new CancellationSignal();
        selfCancelled = false;
        // Flags 0 and a null handler; the manager reports back to this object's callback methods.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void stopListening() {
        // After the signal is cleared, further calls do nothing.
        if (cancellationSignal != null) {
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Clears the error text and icon state at once and forgets any earlier success.
     */
    public void reset() {
        mResetErrorTextRunnable.run();
        authenticationSucceeded = false;
    }

    public boolean isAuthenticationSucceeded() {
        return authenticationSucceeded;
    }

    /**
     * Stops listening, hides the fingerprint view, clears the error text, and shows an
     * informational dialog only when an activity is given.
     */
    public void hideAll(int errorDialogBodyId, FragmentActivity fragmentActivity) {
        stopListening();
        fingerprintView.setVisibility(View.GONE);
        if (errorContentView instanceof TextView) {
            ((TextView) errorContentView).setText(null);
        }
        if (fragmentActivity != null) {
            SimpleDialogFragment.createBuilder(fragmentActivity)
                    .setTitle(R.string.ab_title)
                    .setMessage(errorDialogBodyId)
                    .show();
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Cancels caused by stopListening, or reported as FINGERPRINT_ERROR_CANCELED, are not
        // shown to the user.
        if (!selfCancelled && errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            showError(errString);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        showError(errorContentView.getResources().getString(
                R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        fingerprintView.onSuccess();
        if (errorContentView instanceof TextView) {
            ((TextView) errorContentView).setText(null);
        }
        // Drops a pending reset so it cannot undo the success state set by onSuccess.
        errorContentView.removeCallbacks(mResetErrorTextRunnable);
        if (hasSuccessDelay) {
            errorContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onAuthenticated();
                }
            }, SUCCESS_DELAY_MILLIS);
        } else {
            callback.onAuthenticated();
        }
        // Set after the callback runs or is scheduled, so with no delay isAuthenticationSucceeded
        // still returns false inside onAuthenticated.
        authenticationSucceeded = true;
    }

    private void showError(CharSequence error) {
        fingerprintView.onError();
        if (errorContentView instanceof TextView) {
            ((TextView) errorContentView).setText(error);
        } else {
            Snackbar.make(errorContentView, error, Snackbar.LENGTH_SHORT).show();
        }
        // Reposting restarts the timeout, so repeated errors keep the message until 1.6 seconds
        // after the last one.
        errorContentView.removeCallbacks(mResetErrorTextRunnable);
        errorContentView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }


    /**
     * Shared by showError, reset and onAuthenticationSucceeded; removeCallbacks only cancels it
     * because the same instance is posted each time.
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            if (errorContentView instanceof TextView) {
                ((TextView) errorContentView).setText(null);
            }
            fingerprintView.onReset();
        }
    };

    public interface Callback {

        void onAuthenticated();

    }

    public static class FingerprintUiHelperBuilder {
        private final FingerprintManager mFingerPrintManager;

        /**
         * The manager is looked up once per builder and shared by every helper that builder
         * creates.
         */
        public FingerprintUiHelperBuilder(Context context) {
            mFingerPrintManager = (FingerprintManager)
                    context.getSystemService(Context.FINGERPRINT_SERVICE);
        }

        public FingerprintUiHelper build(@NonNull FingerprintView fingerprintView,
                                         @NonNull View errorContentView,
                                         boolean hasSuccessDelay,
                                         @NonNull Callback callback) {
            return new FingerprintUiHelper(mFingerPrintManager, fingerprintView,
                    errorContentView, hasSuccessDelay, callback);
        }
    }
}
