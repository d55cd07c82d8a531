/*
 * Runs one of two searches, by address parts or by organisation, and returns the matching
 * suggestions together with the search text. The factory picks the endpoint, and in parse the
 * stored URL decides which model the "suggestions" array becomes. resultString is carried through
 * the Parcel so it can be echoed back in the result.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.CreditUserForm;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class FindAddressRequest extends Request {

    /**
     * Holds the caller's search text. It is written to the Parcel after the base fields and put
     * into the result Bundle under BUNDLE_RESULT_STRING.
     */
    private String resultString;

    /**
     * Sends region, city, street and house. The search text is not sent here and is only kept for
     * the result Bundle.
     */
    public static FindAddressRequest findAddress(String region, String city, String street,
                                                 String house, String search) {
        FindAddressRequest request = new FindAddressRequest(FIND_ADDRESS, search);
        request.appendParameter("region", region);
        request.appendParameter("city", city);
        request.appendParameter("street", street);
        request.appendParameter("house", house);
        return request;
    }

    /**
     * Unlike findAddress, this sends the search text as "searchString" and also keeps it for the
     * result.
     */
    public static FindAddressRequest findOrg(String search) {
        FindAddressRequest request = new FindAddressRequest(FIND_ORG, search);
        request.appendParameter("searchString", search);
        return request;
    }

    private static final String FIND_ADDRESS = "json/findAddress";
    private static final String FIND_ORG = "json/findOrg";

    private FindAddressRequest(String url, String resultString) {
        super(url, NetworkConnection.Method.POST);
        this.resultString = resultString;
    }

    public static final Parcelable.Creator<FindAddressRequest> CREATOR
            = new Parcelable.Creator<FindAddressRequest>() {
        @Override
        public FindAddressRequest createFromParcel(Parcel in) {
            return new FindAddressRequest(in);
        }

        @Override
        public FindAddressRequest[] newArray(int size) {
            return new FindAddressRequest[size];
        }
    };

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        final JSONObject jsonResponse = ErrorHandler.processErrors(response);
        final Bundle bundle = new Bundle();
        final JSONArray jsonArray = jsonResponse == null
                ? null
                : jsonResponse.optJSONArray("suggestions");
        // A missing object or array gives size 0, so the loops do not run and an empty list is
        // stored.
        final int size = jsonArray == null ? 0 : jsonArray.length();
        // The branch is chosen by the URL text: "json/findOrg" does not contain
        // "json/findAddress", so organisation searches take the else branch.
        if (getUrl().contains(FIND_ADDRESS)) {
            List<CreditUserForm.FormatAddress> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                CreditUserForm.FormatAddress object
                        = CreditUserForm.FormatAddress.parse(jsonArray.optJSONObject(i));
                if (object != null) list.add(object);
            }
            bundle.putParcelableArrayList(BUNDLE_RESULT, (ArrayList<? extends Parcelable>) list);
        } else {
            List<CreditUserForm.OrgInfo> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                // Only items that are JSON objects become OrgInfo. Address items are instead
                // filtered after parsing, when FormatAddress.parse returns null.
                if (jsonArray.optJSONObject(i) != null) {
                    list.add(new CreditUserForm.OrgInfo(jsonArray.optJSONObject(i)));
                }
            }
            bundle.putParcelableArrayList(BUNDLE_RESULT, (ArrayList<? extends Parcelable>) list);
        }
        bundle.putString(BUNDLE_RESULT_STRING, resultString);
        return bundle;
    }

    public static final String BUNDLE_RESULT_STRING = "r_s";

    public static final String BUNDLE_RESULT = "res";

    private FindAddressRequest(Parcel in) {
        super(in);
        resultString = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields come first and the search text last, which matches the read order in the
        // Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(resultString);
    }
}
