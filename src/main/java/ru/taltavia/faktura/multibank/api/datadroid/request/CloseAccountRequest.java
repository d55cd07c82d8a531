package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.forms.FieldToServer;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Заявление на закрытие счета с указанием, куда перевести остаток.
 */
public class CloseAccountRequest extends Request {
    public static final String URL = "json/closeAccount";

    public CloseAccountRequest(long accountId, FormLayout layout) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("accountId", accountId);
        for (FieldToServer field : layout.getFields()) {
            appendParameter(field.getReqKey(), field.getValue());
        }
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(response);
        return null;
    }

    private CloseAccountRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CloseAccountRequest> CREATOR = new Parcelable.Creator<CloseAccountRequest>() {
        @Override
        public CloseAccountRequest createFromParcel(Parcel in) {
            return new CloseAccountRequest(in);
        }

        @Override
        public CloseAccountRequest[] newArray(int size) {
            return new CloseAccountRequest[size];
        }
    };
}
