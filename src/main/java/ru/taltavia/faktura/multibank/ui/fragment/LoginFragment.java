/*
 * Login screen that collects a login and password, checks that both are filled, remembers the
 * login in preferences and then passes control to PermissionUtils.safeCalledAction; the request
 * itself is built in action(). A successful response goes to LoginRequestListener, which clears
 * the password, resets the registration-page flag and hands the response to the activity. Server
 * errors pass through showCustomErrorDialog, which may retry the login, open the change-password
 * screen or show warning dialogs before falling back to the parent handling. The forgot-password
 * link shows either a contacts dialog or a registration dialog, the latter possibly after fetching
 * registration settings.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.LoginRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.RegistrationSettingsRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.model.LoginResponse;
import ru.taltavia.faktura.multibank.model.RegistrationSettings;
import ru.taltavia.faktura.multibank.model.Warning;
import ru.taltavia.faktura.multibank.ui.FullScreen;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.dialog.DialogWithClickableLink;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.ui.dialog.WarningDialogFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

public class LoginFragment extends EntryFragment implements View.OnClickListener, TextView.OnEditorActionListener, FullScreen {
    /**
     * Request code for the recover dialog's positive button; onPositiveButtonClicked matches it to
     * open the contacts screen.
     */
    private static final int CONTACT_BTN = 43210;

    /**
     * Preference key for the last login entered; signIn writes it, onCreateView reads it to
     * prefill, and removeLogin deletes it.
     */
    public static final String LOGIN_KEY = "fragment_login";
    /**
     * Argument key read by needReset.
     */
    private static final String RESET_SESSION = "reset_session_on_login_fragment";

    protected EditText login;
    protected EditText password;

    public static Fragment newInstance(boolean resetSession) {
        Fragment fragment = new LoginFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(RESET_SESSION, resetSession);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static void removeLogin() {
        FakturaApp.getPrefs().edit().remove(LOGIN_KEY).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fullScreenBg comes from the parent class and selects both the layout and, for non-custom
        // banks, the background.
        View view = inflater
            .inflate(fullScreenBg ? R.layout.fragment_login_sex : R.layout.fragment_login, container, false);
        if (fullScreenBg && !BanksHelper.isCustomBank()) {
            view.setBackgroundResource(R.drawable.logo_bg_faktura);
        }
        login = view.findViewById(R.id.login);
        password = view.findViewById(R.id.password);

        password.setOnEditorActionListener(this);
        // Prefill and focus run only on first creation; after recreation the EditTexts keep their
        // own restored text and focus.
        if (savedInstanceState == null) {
            if (!FakturaApp.isNordea()) {
                login.setText(prefs.getString(LOGIN_KEY, null));
            }
            // With a remembered login the cursor goes straight to the password; otherwise the root
            // view takes focus so neither field is focused at start.
            if (login.getText().length() > 0) {
                password.requestFocus();
            } else {
                view.setFocusableInTouchMode(true);
                view.requestFocus();
            }
        }
        view.findViewById(R.id.sign_in).setOnClickListener(this);
        view.findViewById(R.id.forgot_password_link).setOnClickListener(this);

        // Location is requested on every view creation and again after each permission result.
        PermissionUtils.requestLocation(getActivity());

        return view;
    }

    @Override
    public boolean needReset() {
        Bundle args = getArguments();
        // A fragment created without arguments, not through newInstance, is treated as needing a
        // reset.
        return args == null || args.getBoolean(RESET_SESSION);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forgot_password_link:
                if (!BanksHelper.isCustomBank()) {
                    showRecoverLoginDialog(false, null);
                } else {
                    // For custom banks a resource flag can force the registration variant at once;
                    // otherwise the registration settings are fetched and
                    // RegistrationSettingsListener picks the variant.
                    if (getResources().getBoolean(R.bool.first_page_is_registration)) {
                        showRecoverLoginDialog(true, null);
                    } else {
                        sendRequest(new RegistrationSettingsRequest(true)
                            .addListener(new RegistrationSettingsListener(this)));
                    }
                }
                break;
            case R.id.sign_in:
                signIn();
                break;
        }
    }

    private void signIn() {
        boolean loginEmpty = login.getText().length() == 0;
        boolean passwordEmpty = password.getText().length() == 0;
        // Zero means both fields are filled, since Android resource ids are never zero; e.g. login
        // "abc" with an empty password selects password_alert_hint.
        int message = 0;
        if (loginEmpty && passwordEmpty) {
            message = R.string.no_login_and_password;
        } else if (loginEmpty) {
            message = R.string.login_alert_hint;
        } else if (passwordEmpty) {
            message = R.string.password_alert_hint;
        }

        if (message != 0 && getActivity() != null) {
            SimpleDialogFragment.createBuilder(getActivity())
                .setTitle(R.string.ab_title)
                .setMessage(message)
                .show();
        } else {
            // The login is saved before the request, so it is prefilled next time even if the
            // attempt fails.
            prefs.edit().putString(LOGIN_KEY, login.getText().toString()).apply();
            UiUtils.hideKeyboard(getActivity());
            PermissionUtils.safeCalledAction(this);
        }
    }

    @Override
    public void action() {
        // Both fields are read at call time, so the INSTANCE_ID_NOT_FOUND retry in
        // showCustomErrorDialog resends whatever the fields currently hold.
        Request request = LoginRequest.login(login.getText().toString(), password.getText().toString());
        request.addListener(new LoginRequestListener(this));
        sendRequest(request);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(this, requestCode, grantResults, true);
        PermissionUtils.requestLocation(getActivity());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            signIn();
        }
        // Returning false leaves the editor event unconsumed, so the default IME handling still
        // runs after signIn.
        return false;
    }

    @Override
    public boolean onPositiveButtonClicked(int requestCode, Bundle data) {
        if (requestCode == CONTACT_BTN) {
            innerClick(new ContactsFragment());
            return true;
        } else {
            return super.onPositiveButtonClicked(requestCode, data);
        }
    }

    @Override
    public boolean showCustomErrorDialog(CustomRequestException ex, Request req, int listenerType) {
        // Returning true marks the error as handled here; each break falls through to the parent's
        // default dialog.
        switch (ex.getErrorCode()) {
            case ErrorHandler.SERVER_MESSAGE_CODE:
                // Only messages that contain a link get the clickable dialog; plain server
                // messages go to the parent handler.
                if (UiUtils.isHaveLinkInString(ex.getMessage())) {
                    showDialog(DialogWithClickableLink.newInstance(ex.getMessage(), this));
                    return true;
                }
                break;
            case ErrorHandler.INSTANCE_ID_NOT_FOUND:
                // The stored instance id is cleared and the login is sent again at once with the
                // same field values.
                Session.clearInstanceId();
                action();
                return true;
            case ErrorHandler.CHANGE_TEMP_PASSWORD:
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null) {
                    activity.innerClick(ChangePasswordFragment.fromLogin(), null);
                }
                return true;
            case ErrorHandler.NEED_PUSH_CONFIRM:
            case ErrorHandler.NEED_PUSH_CONFIRM_AUTHORIZED:
                // Push-confirmation errors clear the password and then still get the parent's
                // handling.
                password.setText("");
                break;
            case ErrorHandler.WARNING_CODE:
                ArrayList<Warning> warningsList =
                    ex.getDetails().getParcelableArrayList("warnings");
                // The first warning alone decides whether the link-capable dialog or the plain
                // warning dialog shows the whole list; a missing or empty list gives a generic
                // server-error message.
                if (warningsList != null && !warningsList.isEmpty()) {
                    if (UiUtils.isHaveLinkInString(warningsList.get(0).getMessage())) {
                        showDialog(DialogWithClickableLink.newInstance(warningsList, req, this));
                    } else {
                        showDialog(WarningDialogFragment.newInstance(warningsList, req, this));
                    }
                } else {
                    SimpleDialogFragment.createBuilder(this)
                        .setMessage(R.string.server_error_no_code)
                        .show();
                }
                return true;
        }
        return super.showCustomErrorDialog(ex, req, listenerType);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_login", null);
    }

    @Override
    protected RequestListener getVerifyListener() {
        // Verification results are handled by the same listener as a direct login, so both paths
        // finish through onLogin.
        return new LoginRequestListener(this);
    }

    private void showRecoverLoginDialog(boolean withRegistration, Bundle data) {
        // Without a context, such as when the settings response arrives after detaching, no dialog
        // is shown.
        if (getContext() != null) {
            SimpleDialogFragment.Builder builder = SimpleDialogFragment.createBuilder(this);
            if (withRegistration) {
                builder.setTitle(R.string.forgot_password)
                    .setMessage(R.string.restore_login_or_password)
                    .setTargetFragment(this, -1)
                    .setData(data);
                if (FakturaApp.isNsBank()) {
                    // For this bank the registration variant gets a cancel button instead of a
                    // registration button.
                    builder.setNegativCancel();
                } else {
                    builder.setPositiveButtonText(R.string.registration);
                }
            } else {
                builder.setTitle(R.string.forgot_password)
                    .setMessage(R.string.forgot_password_message)
                    .setPositiveButtonText(R.string.contacts)
                    .setTargetFragment(this, CONTACT_BTN);
            }
            builder.show();
        }
    }

    /**
     * Используется для LoginFragment.
     */
    protected static class RegistrationSettingsListener extends OverContentRequestListener<LoginFragment> {

        RegistrationSettingsListener(LoginFragment activity) {
            super(activity);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // Missing settings, or settings that disallow registration, lead to the contacts
            // variant; the bundle is passed on as the dialog data.
            RegistrationSettings settings =
                bundle.getParcelable("saved_bundle_data");
            fragment.showRecoverLoginDialog(settings != null && settings.canRegister(), bundle);
        }
    }

    /**
     * Используется для LoginFragment.
     */
    protected static class LoginRequestListener extends OverContentRequestListener<LoginFragment> {

        LoginRequestListener(LoginFragment activity) {
            super(activity);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // The location permission prompt is raised before the response is processed when
            // PermissionUtils reports it is still needed.
            if (PermissionUtils.isNeedAskTakeGeo()) {
                PermissionUtils.requestLocationPermission(fragment);
            }
            LoginResponse response = bundle.getParcelable("saved_bundle_data");

            // The password is cleared, and the registration-page flag is turned off in
            // preferences, once the login succeeds.
            fragment.password.setText("");
            fragment.prefs.edit().putBoolean("show_registration_page", false).apply();

            BaseActivity activity = (BaseActivity) fragment.getActivity();
            // If the fragment is already detached there is no activity, and onLogin is skipped.
            if (activity != null) {
                activity.onLogin(response, PinCodeFragment.isNeedConfigurePin());
            }
        }
    }
}
