package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Подтверждение серверу, что пуш-сообщение доставлено на устройство.
 */
public class AcceptedPushMessage extends Request {
    public static final String URL = "json/acceptedPushMessage";

    public AcceptedPushMessage(String messageId) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("messageId", messageId);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(response);
        return null;
    }

    private AcceptedPushMessage(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AcceptedPushMessage> CREATOR = new Parcelable.Creator<AcceptedPushMessage>() {
        @Override
        public AcceptedPushMessage createFromParcel(Parcel in) {
            return new AcceptedPushMessage(in);
        }

        @Override
        public AcceptedPushMessage[] newArray(int size) {
            return new AcceptedPushMessage[size];
        }
    };
}
