package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.DepositCloseServiceForm;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Заявление на закрытие вклада: причина и счета, куда перевести средства.
 */
public class CloseDepositRequest extends JsonRequest {
    public static final String URL = "json/closeDeposit";

    public CloseDepositRequest(long depositId, DepositCloseServiceForm form) {
        super(URL, NetworkConnection.Method.POST);
        requestObject = (JsonObject) gson.toJsonTree(form, DepositCloseServiceForm.class);
        requestObject.addProperty("depositId", depositId);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(response);
        return null;
    }

    private CloseDepositRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CloseDepositRequest> CREATOR = new Parcelable.Creator<CloseDepositRequest>() {
        @Override
        public CloseDepositRequest createFromParcel(Parcel in) {
            return new CloseDepositRequest(in);
        }

        @Override
        public CloseDepositRequest[] newArray(int size) {
            return new CloseDepositRequest[size];
        }
    };
}
