package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.request.VerifyPushRequest;
import ru.taltavia.faktura.multibank.model.LoginResponse;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

/**
 * Подтверждение пуш-токена устройства кодом (коды ответа сервера 11 и 12)
 */
public class PushActivateFragment extends GetPushTokenFragment implements View.OnClickListener {

    private EditText code;

    /**
     * @param details детали ошибки: ответ входа, если сервер его прислал
     */
    public static Fragment newInstance(Bundle details) {
        Fragment fragment = new PushActivateFragment();
        fragment.setArguments(details);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_push_activate, container, false);
        viewState = new ViewState(view, savedInstanceState, false);
        code = view.findViewById(R.id.code);
        code.setHint(R.string.push_activate_code);
        view.findViewById(R.id.btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        String value = code.getText().toString().trim();
        if (value.isEmpty()) {
            showValidateError(getString(R.string.push_activate_code));
        } else {
            UiUtils.hideKeyboard(getActivity());
            sendRequest(new VerifyPushRequest(value, pushToken).addListener(new VerifyListener(this)));
        }
    }

    @Override
    public boolean availableWithoutSession() {
        return true;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.push_activate);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_push_activate", null);
    }

    /**
     * Токен подтверждён: вход с ответом сервера, а если в нём нет банков - с ответом из деталей ошибки
     */
    private static class VerifyListener extends GetPushRequestListener<PushActivateFragment> {

        VerifyListener(PushActivateFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            BaseActivity activity = (BaseActivity) fragment.getActivity();
            if (activity == null) {
                return;
            }
            LoginResponse response = bundle == null ? null : bundle.getParcelable("saved_bundle_data");
            Bundle details = fragment.getArguments();
            if ((response == null || response.getBankInfos().isEmpty()) && details != null
                    && details.getParcelable("saved_bundle_data") != null) {
                response = details.getParcelable("saved_bundle_data");
            }
            activity.onLogin(response, PinCodeFragment.isNeedConfigurePin());
        }
    }
}
