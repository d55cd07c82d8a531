/*
 * Builds a POST request to json/getPhoneAutoPayList for the currently selected bank and turns its
 * response into a PhoneAutoPayList stored in the result Bundle. The Parcel constructor and CREATOR
 * let the request be rebuilt after it has been passed as a Parcelable. No extra fields are
 * written, so only the state kept by Request survives.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.PhoneAutoPayList;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetPhoneAutoPayListRequest extends Request {
    public static final String URL = "json/getPhoneAutoPayList";
    public static final Parcelable.Creator<GetPhoneAutoPayListRequest> CREATOR = new Parcelable.Creator<GetPhoneAutoPayListRequest>() {
        @Override
        public GetPhoneAutoPayListRequest createFromParcel(final Parcel parcel) {
            return new GetPhoneAutoPayListRequest(parcel);
        }

        @Override
        public GetPhoneAutoPayListRequest[] newArray(final int size) {
            return new GetPhoneAutoPayListRequest[size];
        }
    };

    public GetPhoneAutoPayListRequest() {
        super(URL, NetworkConnection.Method.POST);
        // The bank id is read once, at construction, so a request built before the user switches
        // banks still carries the earlier bank.
        appendParameter("bankId", BanksHelper.getSelectedBankId());
    }

    @Override
    public Bundle parse(final String json) throws JSONException, CustomRequestException {
        final JSONObject jSon = ErrorHandler.processErrors(json);

        final Bundle result = new Bundle();
        result.putParcelable(URL, new PhoneAutoPayList(jSon));
        return result;
    }


    private GetPhoneAutoPayListRequest(Parcel in) {
        super(in);
    }
}
