/*
 * Looks up a user of the selected bank by phone number and returns only that user's name. The
 * constructor sends the bank id and the phone, and parse reduces the reply to one string under
 * "saved_bundle_data".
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

public class FindUserByPhoneRequest extends Request {

    /**
     * The bank id is taken from BanksHelper when the request is built, so it matches the bank
     * selected at that moment.
     */
    public FindUserByPhoneRequest(String phone) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("phoneNumber", phone);
    }

    public static final String URL = "json/findUserByPhone";

    public static final Parcelable.Creator<FindUserByPhoneRequest> CREATOR
            = new Parcelable.Creator<FindUserByPhoneRequest>() {
        @Override
        public FindUserByPhoneRequest createFromParcel(Parcel in) {
            return new FindUserByPhoneRequest(in);
        }

        @Override
        public FindUserByPhoneRequest[] newArray(int size) {
            return new FindUserByPhoneRequest[size];
        }
    };

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        final JSONObject jsonResponse = ErrorHandler.processErrors(response);
        final Bundle result = new Bundle();
        // optString yields an empty string when "name" is absent, so a reply without a name
        // produces "" rather than null.
        result.putString("saved_bundle_data", jsonResponse.optString("name"));
        return result;
    }

    private FindUserByPhoneRequest(Parcel in) {
        super(in);
    }

}
