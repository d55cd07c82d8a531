package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.AccountProduct;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Продукты (виды счетов), доступные для открытия.
 */
public class AccountProductsRequest extends Request {
    public static final String URL = "json/accountProducts";

    public AccountProductsRequest() {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(response);
        JSONArray array = json == null ? null : json.optJSONArray("accountProducts");
        int size = array == null ? 0 : array.length();
        ArrayList<AccountProduct> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            AccountProduct product = AccountProduct.parse(array.optJSONObject(i));
            if (product != null) list.add(product);
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(URL, list);
        return bundle;
    }

    private AccountProductsRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AccountProductsRequest> CREATOR = new Parcelable.Creator<AccountProductsRequest>() {
        @Override
        public AccountProductsRequest createFromParcel(Parcel in) {
            return new AccountProductsRequest(in);
        }

        @Override
        public AccountProductsRequest[] newArray(int size) {
            return new AccountProductsRequest[size];
        }
    };
}
