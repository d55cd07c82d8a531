package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Переименование продукта (счета, карты, вклада, кредита).
 */
public class ChangeProductNameRequest extends Request {
    public static final String URL = "json/changeProductName";

    public ChangeProductNameRequest(String productId, String name) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("product", productId);
        appendParameter("name", name);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(response);
        return null;
    }

    private ChangeProductNameRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ChangeProductNameRequest> CREATOR = new Parcelable.Creator<ChangeProductNameRequest>() {
        @Override
        public ChangeProductNameRequest createFromParcel(Parcel in) {
            return new ChangeProductNameRequest(in);
        }

        @Override
        public ChangeProductNameRequest[] newArray(int size) {
            return new ChangeProductNameRequest[size];
        }
    };
}
