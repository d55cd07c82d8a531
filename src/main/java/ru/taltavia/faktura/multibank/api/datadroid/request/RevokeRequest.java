package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.RevokeType;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Отзыв операции или заявления с указанной причиной.
 */
public class RevokeRequest extends Request {
    public static final String URL = "json/revoke";

    public RevokeRequest(long id, String reason, RevokeType type) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("id", id);
        appendParameter("reason", reason);
        appendParameter("type", type.name());
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(response);
        return null;
    }

    private RevokeRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<RevokeRequest> CREATOR = new Parcelable.Creator<RevokeRequest>() {
        @Override
        public RevokeRequest createFromParcel(Parcel in) {
            return new RevokeRequest(in);
        }

        @Override
        public RevokeRequest[] newArray(int size) {
            return new RevokeRequest[size];
        }
    };
}
