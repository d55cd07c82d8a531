/*
 * Requests the address of the external credit application form for the selected bank and returns
 * it in a Bundle under URL. The request has no fields of its own, so the Parcel constructor
 * restores only base Request state.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetCreditProductsUrlRequest extends Request {
    public static final String URL = "json/getExternalCreditUserForm";

    public GetCreditProductsUrlRequest() {
        super(URL, NetworkConnection.Method.POST);
        // The bank id is read when the request is built, not when it is sent.
        appendParameter("bankId", BanksHelper.getSelectedBankId());
    }

    /**
     * @return credit products url
     */
    @Override
    public Bundle parse(String input) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(input);
        // The value is null only when processErrors returns null; when the key is absent,
        // optString returns its non-null default, so readers should check for both cases.
        String url = json == null ? null : json.optString("url");
        Bundle bundle = new Bundle();
        // The URL constant serves as both the endpoint path and the Bundle key for the form
        // address.
        bundle.putString(URL, url);
        return bundle;
    }

    public static final Parcelable.Creator<GetCreditProductsUrlRequest> CREATOR = new Parcelable.Creator<GetCreditProductsUrlRequest>() {
        public GetCreditProductsUrlRequest createFromParcel(Parcel in) {
            return new GetCreditProductsUrlRequest(in);
        }

        public GetCreditProductsUrlRequest[] newArray(int size) {
            return new GetCreditProductsUrlRequest[size];
        }
    };

    private GetCreditProductsUrlRequest(Parcel in) {
        super(in);
    }
}
