package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.RegistrationSettings;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Настройки самостоятельной регистрации (и восстановления логина) в банке.
 */
public class RegistrationSettingsRequest extends Request {
    public static final String URL = "json/registrationSettings";

    /**
     * @param loginRecovery настройки нужны для восстановления логина/пароля
     */
    public RegistrationSettingsRequest(boolean loginRecovery) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("loginRecovery", loginRecovery);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        Bundle bundle = new Bundle();
        bundle.putParcelable("saved_bundle_data", RegistrationSettings.parse(ErrorHandler.processErrors(response)));
        return bundle;
    }

    private RegistrationSettingsRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<RegistrationSettingsRequest> CREATOR = new Parcelable.Creator<RegistrationSettingsRequest>() {
        @Override
        public RegistrationSettingsRequest createFromParcel(Parcel in) {
            return new RegistrationSettingsRequest(in);
        }

        @Override
        public RegistrationSettingsRequest[] newArray(int size) {
            return new RegistrationSettingsRequest[size];
        }
    };
}
