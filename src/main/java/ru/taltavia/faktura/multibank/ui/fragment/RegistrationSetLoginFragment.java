/*
 * Form step in which a user chooses a login during registration. createForm adds a description, a
 * login textbox capped at 35 characters, and a note about a temporary password unless the
 * RegistrationType in the arguments reports outer registration. The request is built from the
 * textbox value, and SetLoginListener handles the reply. On success it stores the login in
 * preferences, turns off the registration page flag, and opens the login screen with the
 * change-password screen on top.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.RegisterLoginRequest;
import ru.taltavia.faktura.multibank.model.RegistrationType;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

public class RegistrationSetLoginFragment extends FormFragment {

    private TextboxControl login;

    /**
     * False when there are no arguments or no RegistrationType under "json/register", so the
     * temporary-password note is then shown.
     */
    private boolean isOuterRegistration() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return false;
        } else {
            final RegistrationType registrationType = bundle.getParcelable("json/register");
            return registrationType != null && registrationType.isOuterRegistration();
        }
    }

    @Override
    protected void createForm() {
        final Context context = getContext();
        TextView descriptionText = new TextView(context);
        descriptionText.setText(R.string.registration_invent_login);
        UiUtils.setStyleCompat(descriptionText, R.style.MediumPrimary);
        descriptionText.setPadding(Metrics.EDGE_MARGIN, 0, 0, Metrics.ITEM_INDENT);
        formLayout.addView(descriptionText);

        // Kept in a field because both createRequest and SetLoginListener read the entered login
        // later.
        login = formLayout.addTextbox(getLoginField());

        if (!isOuterRegistration()) {
            TextView tempPass = new TextView(context);
            tempPass.setText(R.string.registration_sent_temp_pass);
            UiUtils.setStyleCompat(tempPass, R.style.HelperText);
            tempPass.setPadding(Metrics.EDGE_MARGIN, 0, 0, Metrics.ITEM_INDENT);
            formLayout.addView(tempPass);
        }

        viewsState.setBtnText(R.string.registration_set_login_btn);
    }

    /**
     * Nothing is loaded for this form; it is complete once createForm has run.
     */
    @Override
    protected void requestData(Bundle savedInstanceState) {

    }

    @Override
    protected Request createRequest() {
        return new RegisterLoginRequest(login.getValue());
    }

    @Override
    protected RequestListener getVerifyListener() {
        return new SetLoginListener(this);
    }

    @Override
    public void setTitle() {
        setTitle(R.string.registration_set_login);
    }

    private Field getLoginField() {
        Field field = Field.newTextbox(R.string.registration_set_login_field, null, false, false, true);
        // The server-bound login is limited to 35 characters before the request is built.
        field.addValidator(Validator.maxLength(35));
        return field;
    }

    /**
     * экшн обработки логина
     */
    protected static class SetLoginListener extends OverContentRequestListener<RegistrationSetLoginFragment> {

        SetLoginListener(RegistrationSetLoginFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            final RegistrationSetLoginFragment mFragment = this.fragment;
            // If the fragment is already detached, nothing is saved and no navigation happens.
            MainActivity activity = (MainActivity) mFragment.getActivity();
            if (activity == null) {
                return;
            }
            //сохранить вверший логин в настройки
            FakturaApp.getPrefs().edit()
                    .putString("fragment_login", mFragment.login.getValue())
                    .putBoolean("show_registration_page", false).apply();

            activity.getDrawerList().changeEntryFragment();

            // The login screen is opened as a drawer entry first, so that the change-password
            // screen is pushed over it. The change-password screen receives this fragment's
            // arguments, which include the RegistrationType.
            final Fragment loginFragment = LoginFragment.newInstance(false);
            activity.onDrawerItemClick(loginFragment, true, 0);
            Fragment changePasswordFragment = ChangePasswordFragment.fromRegistration(mFragment.getArguments());
            activity.innerClick(changePasswordFragment, loginFragment);
        }
    }
}
