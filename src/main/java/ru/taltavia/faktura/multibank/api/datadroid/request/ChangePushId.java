package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.network.exception.CustomRequestException;

/**
 * Передает серверу текущий пуш-токен устройства (токен берется перед отправкой, в preprocess).
 */
public class ChangePushId extends GetPushTokenRequest {
    public static final String URL = "json/changePushId";

    public ChangePushId() {
        super(URL, null);
        appendParameter("instanceId", Session.getInstanceId());
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(response);
        return super.parse(response);
    }

    private ChangePushId(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ChangePushId> CREATOR = new Parcelable.Creator<ChangePushId>() {
        @Override
        public ChangePushId createFromParcel(Parcel in) {
            return new ChangePushId(in);
        }

        @Override
        public ChangePushId[] newArray(int size) {
            return new ChangePushId[size];
        }
    };
}
