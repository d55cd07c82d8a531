/*
 * Fetches details for one loyalty id with a POST to json/loyaltyInfo and returns them as a
 * LoyaltyInfo parcelable in a Bundle. parse first passes the raw reply through ErrorHandler, and
 * its JSON object result feeds LoyaltyInfo.parse. The CREATOR and Parcel constructor support
 * rebuilding from a Parcel.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.LoyaltyInfo;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class LoyaltyInfoRequest extends Request {
    public static final String URL = "json/loyaltyInfo";
    /**
     * Public so that receivers can read the LoyaltyInfo back from the Bundle that parse returns.
     */
    public static final String BUNDLE_EXTRA_RESPONSE = "loyaltyInfo";

    /**
     * Constructor
     *
     * @param loyaltyId - loyalty id
     */
    public LoyaltyInfoRequest(long loyaltyId) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("loyaltyId", loyaltyId);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        // The value is a JSONObject, not an array: it is the root handed back by processErrors.
        JSONObject itemsArray = ErrorHandler.processErrors(response);
        Bundle bundle = new Bundle();
        LoyaltyInfo info = LoyaltyInfo.parse(itemsArray);
        bundle.putParcelable(BUNDLE_EXTRA_RESPONSE, info);
        return bundle;
    }

    /**
     * Creator for Request object
     */
    public static final Parcelable.Creator<LoyaltyInfoRequest> CREATOR =
            new Parcelable.Creator<LoyaltyInfoRequest>() {

                @Override
                public LoyaltyInfoRequest createFromParcel(Parcel source) {
                    // Delegates to the private Parcel constructor.
                    return new LoyaltyInfoRequest(source);
                }

                @Override
                public LoyaltyInfoRequest[] newArray(int size) {
                    return new LoyaltyInfoRequest[size];
                }
            };

    /**
     * Constructor
     *
     * @param source - parcel
     */
    private LoyaltyInfoRequest(Parcel source) {
        super(source);
    }

}
