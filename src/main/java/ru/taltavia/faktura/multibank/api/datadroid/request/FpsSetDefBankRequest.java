/*
 * Sends a phone number to the set-default-bank endpoint for the selected bank. The server's
 * "message" text comes back in a Bundle keyed by URL.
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

public class FpsSetDefBankRequest extends Request {

    public static final String URL = "json/fpsSetDefBank";

    public FpsSetDefBankRequest(String phone) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("phoneNumber", phone);
    }

    @Override
    public Bundle parse(String data) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(data);
        // The text is read with JsonParser.getNullableString, so whoever calls getString(URL) on
        // the Bundle should allow for null.
        String message = JsonParser.getNullableString(json, "message");
        Bundle bundle = new Bundle();
        bundle.putString(URL, message);
        return bundle;
    }

    /**
     * The class holds no extra fields, so only the base request state needs restoring.
     */
    private FpsSetDefBankRequest(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<FpsSetDefBankRequest> CREATOR =
            new Parcelable.Creator<FpsSetDefBankRequest>() {
                public FpsSetDefBankRequest createFromParcel(Parcel in) {
                    return new FpsSetDefBankRequest(in);
                }

                public FpsSetDefBankRequest[] newArray(int size) {
                    return new FpsSetDefBankRequest[size];
                }
            };
}
