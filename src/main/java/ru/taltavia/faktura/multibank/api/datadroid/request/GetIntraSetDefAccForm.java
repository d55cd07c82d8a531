package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Форма выбора счета по умолчанию для внутрибанковских переводов: счета, доступные для выбора,
 * и текущий счет по умолчанию (пара к {@link IntraSetDefAccRequest}).
 */
public class GetIntraSetDefAccForm extends Request {
    public static final String URL = "json/intraSetDefAccForm";
    private static final String ACCOUNT_LIST = "accountList";
    private static final String DEF_ACCOUNT = "defAccount";

    public GetIntraSetDefAccForm() {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(response);
        JSONArray array = json == null ? null : json.optJSONArray(ACCOUNT_LIST);
        int size = array == null ? 0 : array.length();
        ArrayList<String> accounts = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            accounts.add(array.optString(i));
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(ACCOUNT_LIST, accounts);
        bundle.putString(DEF_ACCOUNT, JsonParser.getNullableString(json, DEF_ACCOUNT));
        return bundle;
    }

    private GetIntraSetDefAccForm(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<GetIntraSetDefAccForm> CREATOR = new Parcelable.Creator<GetIntraSetDefAccForm>() {
        @Override
        public GetIntraSetDefAccForm createFromParcel(Parcel in) {
            return new GetIntraSetDefAccForm(in);
        }

        @Override
        public GetIntraSetDefAccForm[] newArray(int size) {
            return new GetIntraSetDefAccForm[size];
        }
    };
}
