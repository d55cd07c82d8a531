/*
 * Sends a POST to json/loyaltyCashback carrying one operation id and checks the reply only for
 * errors. The CREATOR and Parcel constructor let the request be rebuilt from a Parcel.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class LoyaltyCashbackRequest extends Request {
    private static final String URL = "json/loyaltyCashback";

    /**
     * Constructor
     *
     * @param pfmOperationId - operation id
     */
    public LoyaltyCashbackRequest(long pfmOperationId) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("pfmOperationId", pfmOperationId);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        // The JSON result of processErrors is discarded and null is returned, so a successful call
        // hands the caller no Bundle data.
        ErrorHandler.processErrors(response);
        return null;
    }

    /**
     * Creator for Request object
     */
    public static final Parcelable.Creator<LoyaltyCashbackRequest> CREATOR =
            new Parcelable.Creator<LoyaltyCashbackRequest>() {

                @Override
                public LoyaltyCashbackRequest createFromParcel(Parcel source) {
                    // Rebuilds the request through the private Parcel constructor, which leaves
                    // all restoring to the superclass.
                    return new LoyaltyCashbackRequest(source);
                }

                @Override
                public LoyaltyCashbackRequest[] newArray(int size) {
                    return new LoyaltyCashbackRequest[size];
                }
            };

    /**
     * Constructor
     *
     * @param source - parcel
     */
    private LoyaltyCashbackRequest(Parcel source) {
        super(source);
    }

}
