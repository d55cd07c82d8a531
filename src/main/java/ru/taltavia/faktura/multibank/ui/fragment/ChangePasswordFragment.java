package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.InputType;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.LoginRequest;
import ru.taltavia.faktura.multibank.model.LoginResponse;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

/**
 * Смена пароля: при входе, когда сервер требует сменить пароль (код 9),
 * и после регистрации, когда пароль временный.
 */
public class ChangePasswordFragment extends FormFragment {
    private static final String FROM_REGISTRATION = "from_registration";

    private TextboxControl oldPassword;
    private TextboxControl newPassword;
    private TextboxControl newPassword2;

    public static Fragment fromLogin() {
        return new ChangePasswordFragment();
    }

    /**
     * @param args аргументы экрана задания логина при регистрации
     */
    public static Fragment fromRegistration(Bundle args) {
        Fragment fragment = new ChangePasswordFragment();
        Bundle bundle = args == null ? new Bundle() : new Bundle(args);
        bundle.putBoolean(FROM_REGISTRATION, true);
        fragment.setArguments(bundle);
        return fragment;
    }

    private boolean isFromRegistration() {
        return getArguments() != null && getArguments().getBoolean(FROM_REGISTRATION);
    }

    @Override
    protected void requestData(Bundle savedInstanceState) {
    }

    @Override
    protected void createForm() {
        oldPassword = addPasswordField(isFromRegistration() ? R.string.temporary_password : R.string.old_password);
        newPassword = addPasswordField(R.string.new_password);
        newPassword2 = addPasswordField(R.string.new_password_repeat);
        viewsState.setBtnText(R.string.change_password_btn);
    }

    private TextboxControl addPasswordField(int nameRes) {
        TextboxControl control = formLayout.addTextbox(Field.newTextbox(nameRes, null, false, false, true));
        control.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return control;
    }

    @Override
    protected boolean validate() {
        if (!super.validate()) {
            return false;
        }
        if (!newPassword.getValue().equals(newPassword2.getValue())) {
            newPassword2.showError(getString(R.string.passwords_do_not_match));
            return false;
        }
        return true;
    }

    @Override
    protected Request createRequest() {
        return LoginRequest.loginAndChangePassword(new String[]{
                oldPassword.getValue(), newPassword.getValue(), newPassword2.getValue()});
    }

    @Override
    protected RequestListener getVerifyListener() {
        return new ChangePasswordListener(this);
    }

    @Override
    public boolean availableWithoutSession() {
        return true;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.change_password);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_change_password", null);
    }

    /**
     * Пароль сменён, сервер вернул ответ входа
     */
    protected static class ChangePasswordListener extends OverContentRequestListener<ChangePasswordFragment> {

        ChangePasswordListener(ChangePasswordFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            BaseActivity activity = (BaseActivity) fragment.getActivity();
            if (activity != null) {
                UiUtils.hideKeyboard(activity);
                LoginResponse response = bundle.getParcelable("saved_bundle_data");
                activity.onLogin(response, PinCodeFragment.isNeedConfigurePin());
            }
        }
    }
}
