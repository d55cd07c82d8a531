/*
 * Fingerprint enrolment screen for the PIN passed to newInstance. It listens for a fingerprint
 * with an encrypting cipher while resumed and not hidden. On success FingerprintModule encrypts
 * the PIN and a toast reports the result. The optional skip button turns the future prompt off.
 * After either outcome, loggedOrGoBack goes back when opened from settings, or else finishes login
 * and shows the first page.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import javax.crypto.Cipher;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.FingerprintModule;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.multibank.ui.FingerprintUiHelper;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.view.FingerprintView;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class FingerprintSetFragment extends BaseFragment implements View.OnClickListener, FingerprintUiHelper.Callback, BackInterface {
    private static final String PIN_KEY = "pin_key";
    private static final String ABILITY_TO_SKIP = "ability_to_skip";
    public static final String SHOW_SET_FINGERPRINT = "turn_on_fingerprint";

    private FingerprintUiHelper fingerprintUiHelper;
    private FingerprintModule fingerprintModule;

    /**
     * The prompt is needed while no PIN is saved and the user has not skipped. The default of true
     * makes a fresh install prompt.
     */
    public static boolean isNeedConfigureFingerprint() {
        return !FingerprintModule.hasSavedPin() && FakturaApp.getPrefs().getBoolean(SHOW_SET_FINGERPRINT, true);
    }

    public static FingerprintSetFragment newInstance(String pinCode, boolean fromSettings, boolean abilityToSkip) {
        FingerprintSetFragment fragment = new FingerprintSetFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PIN_KEY, pinCode);
        bundle.putBoolean("from_settings", fromSettings);
        bundle.putBoolean(ABILITY_TO_SKIP, abilityToSkip);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fingerprint, container, false);
        fingerprintModule = new FingerprintModule();
        final FingerprintView fingerprintView = view.findViewById(R.id.fingerprint);
        fingerprintUiHelper = new FingerprintUiHelper.FingerprintUiHelperBuilder(getContext()).build(fingerprintView,
                view.findViewById(R.id.fingerprint_hint), true, this);

        final View cancel = view.findViewById(R.id.image_cansel);
        // Assumes arguments set by newInstance. The skip button is shown only when skipping is
        // allowed, and is removed from the layout otherwise.
        if (getArguments().getBoolean(ABILITY_TO_SKIP)) {
            cancel.setOnClickListener(this);
        } else {
            cancel.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While hidden, listening is left to onHiddenChanged. onPause always stops it, so each
        // start is paired with a stop.
        if (!isHidden()) {
            // ENCRYPT_MODE, because this screen stores the PIN rather than reading it.
            fingerprintUiHelper.startListening(fingerprintModule.getCryptoObject(Cipher.ENCRYPT_MODE), getActivity(),
                    R.string.fingerprint_error_on_set);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        fingerprintUiHelper.stopListening();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            fingerprintUiHelper.stopListening();
        } else {
            fingerprintUiHelper.startListening(fingerprintModule.getCryptoObject(Cipher.ENCRYPT_MODE), getActivity(),
                    R.string.fingerprint_error_on_set);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_cansel:
                // Storing false makes isNeedConfigureFingerprint return false from now on.
                FakturaApp.getPrefs().edit().putBoolean(SHOW_SET_FINGERPRINT, false).apply();
                UiUtils.showToast(getContext(), R.string.fingerprint_skip_toast, Toast.LENGTH_LONG);
                loggedOrGoBack();
                break;
            default:
                break;
        }
    }

    private void loggedOrGoBack() {
        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            // Opened from settings means return there. Otherwise this step completes the login
            // flow.
            if (getArguments().getBoolean("from_settings")) {
                activity.onBackPressed();
            } else {
                activity.loggedAndShowFirstPage();
            }
        }
    }

    @Override
    public void setTitle() {
        setTitle(R.string.fingerprint_enable);
    }

    @Override
    public void onAuthenticated() {
        String pin = getArguments().getString(PIN_KEY);
        // Encryption is tried only for a non-empty PIN. An empty PIN short-circuits to false and
        // shows the failure toast.
        boolean encPin = !TextUtils.isEmpty(pin) && fingerprintModule.encryptPin(pin);
        // The prompt flag is reset to true whether or not encryption succeeded.
        FakturaApp.getPrefs().edit().putBoolean(SHOW_SET_FINGERPRINT, true).apply();
        int toastResourceId = encPin ? R.string.fingerprint_success : R.string.fingerprint_not_success;
        UiUtils.showToast(getContext(), toastResourceId, Toast.LENGTH_LONG);
        loggedOrGoBack();
    }

    @Override
    public boolean customBackBehaviour() {
        final Bundle arg = getArguments();
        // Clears the flag before pressing back, so if that back press reaches this method again it
        // falls through without another press. Returns false in every case.
        if (arg != null && arg.getBoolean("from_settings")) {
            arg.putBoolean("from_settings", false);
            final FragmentActivity activity = getActivity();
            if (null != activity) {
                activity.onBackPressed();
            }
        }
        return false;
    }
}
