/*
 * Requests the list of network banks for the bank selected at construction and returns them as
 * SelectItem values. parse() passes the body to SelectItem.parseArray with the "items" key and
 * "bic" as an extra argument. The result is put into the Bundle under
 * BUNDLE_NETWORK_BANKS_RESPONSE.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Используется для получения списка банков сети.
 */
public class GetNetworkBanksRequest extends Request {

    public static final String URL = "json/getNetworkBanks";

    public static final String BUNDLE_NETWORK_BANKS_RESPONSE = "com.ftc.faktura.extra.networkBanks";

    public GetNetworkBanksRequest() {
        super(URL, NetworkConnection.Method.POST);

        // The bank id is taken from BanksHelper at construction and kept only as a request
        // parameter, not as a field.
        appendParameter("bankId", BanksHelper.getSelectedBankId());
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject body = ErrorHandler.processErrors(response);
        Bundle bundle = new Bundle();
        // Unlike GetNdsValues, this uses the three-argument parseArray with "bic". The body is
        // passed even when it is null.
        bundle.putParcelableArrayList(BUNDLE_NETWORK_BANKS_RESPONSE,
                SelectItem.parseArray(body, "items", "bic"));
        return bundle;
    }

    public static final Parcelable.Creator<GetNetworkBanksRequest> CREATOR = new Parcelable.Creator<GetNetworkBanksRequest>() {
        @Override
        public GetNetworkBanksRequest createFromParcel(Parcel source) {return new GetNetworkBanksRequest(source);}

        @Override
        public GetNetworkBanksRequest[] newArray(int size) {return new GetNetworkBanksRequest[size];}
    };

    /**
     * No own fields are written, so the restore path reads only superclass state. This mirrors the
     * absence of a writeToParcel override.
     */
    private GetNetworkBanksRequest(Parcel in) {
        super(in);
    }
}
