package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Последний шаг регистрации: логин, придуманный клиентом.
 */
public class RegisterLoginRequest extends Request {
    public static final String URL = "json/registerLogin";

    public RegisterLoginRequest(String login) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("login", login);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(response);
        return null;
    }

    private RegisterLoginRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<RegisterLoginRequest> CREATOR = new Parcelable.Creator<RegisterLoginRequest>() {
        @Override
        public RegisterLoginRequest createFromParcel(Parcel in) {
            return new RegisterLoginRequest(in);
        }

        @Override
        public RegisterLoginRequest[] newArray(int size) {
            return new RegisterLoginRequest[size];
        }
    };
}
