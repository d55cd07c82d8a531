package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.LoginParametersHelper;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.RegistrationType;
import ru.taltavia.faktura.multibank.model.forms.FieldToServer;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Самостоятельная регистрация клиента. При быстрой регистрации сервер сразу авторизует
 * приложение (как вход по логину), поэтому передаются данные приложения и устройства.
 */
public class RegisterRequest extends Request {
    public static final String URL = "json/register";

    private boolean fastRegistration;

    /**
     * @param fastRegistration быстрая регистрация (сразу вход в приложение)
     * @param layout           поля формы регистрации
     * @param pan              номер карты, если регистрация по карте
     */
    public RegisterRequest(boolean fastRegistration, FormLayout layout, String pan) {
        super(URL, NetworkConnection.Method.POST);
        this.fastRegistration = fastRegistration;
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("pan", pan);
        for (FieldToServer field : layout.getFields()) {
            appendParameter(field.getReqKey(), field.getValue());
        }
        if (fastRegistration) {
            addActions(REQUIRED);
        }
    }

    @Override
    public Bundle preprocess() throws DataException {
        LoginParametersHelper.addConstantAppInfo(this);
        addActions(NOT_REQUIRED);
        return null;
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(response);
        if (fastRegistration) {
            return LoginRequest.parseLoginInnerResponse(json);
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable(URL, new RegistrationType(json));
        return bundle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (fastRegistration ? 1 : 0));
    }

    private RegisterRequest(Parcel in) {
        super(in);
        fastRegistration = in.readByte() == 1;
    }

    public static final Parcelable.Creator<RegisterRequest> CREATOR = new Parcelable.Creator<RegisterRequest>() {
        @Override
        public RegisterRequest createFromParcel(Parcel in) {
            return new RegisterRequest(in);
        }

        @Override
        public RegisterRequest[] newArray(int size) {
            return new RegisterRequest[size];
        }
    };
}
