package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.AccountOpenForm;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Форма открытия счета по выбранному продукту.
 */
public class AccountOpenFormRequest extends Request {
    public static final String URL = "json/accountOpenForm";

    public AccountOpenFormRequest(long productId) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("productId", productId);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        Bundle bundle = new Bundle();
        bundle.putParcelable(URL, AccountOpenForm.parse(ErrorHandler.processErrors(response)));
        return bundle;
    }

    private AccountOpenFormRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AccountOpenFormRequest> CREATOR = new Parcelable.Creator<AccountOpenFormRequest>() {
        @Override
        public AccountOpenFormRequest createFromParcel(Parcel in) {
            return new AccountOpenFormRequest(in);
        }

        @Override
        public AccountOpenFormRequest[] newArray(int size) {
            return new AccountOpenFormRequest[size];
        }
    };
}
