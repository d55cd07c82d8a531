/*
 * Sends an account number to the set-default-account endpoint for the selected bank. The server's
 * "info" text comes back in a Bundle keyed by URL.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class FpsSetDefAccRequest extends Request {

    public static final String URL = "json/fpsSetDefAcc";

    public FpsSetDefAccRequest(String account) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("account", account);
    }

    @Override
    public Bundle parse(String data) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(data);
        // The text is read with JsonParser.getNullableString, so callers using getString(URL)
        // should be ready for null.
        String info = JsonParser.getNullableString(json, "info");
        Bundle bundle = new Bundle();
        bundle.putString(URL, info);
        return bundle;
    }

    /**
     * There are no fields of its own, so the base state is all that gets restored.
     */
    private FpsSetDefAccRequest(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<FpsSetDefAccRequest> CREATOR =
            new Parcelable.Creator<FpsSetDefAccRequest>() {
                public FpsSetDefAccRequest createFromParcel(Parcel in) {
                    return new FpsSetDefAccRequest(in);
                }

                public FpsSetDefAccRequest[] newArray(int size) {
                    return new FpsSetDefAccRequest[size];
                }
            };
}
