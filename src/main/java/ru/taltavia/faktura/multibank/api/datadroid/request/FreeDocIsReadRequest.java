/*
 * Tells the offer-read endpoint that an offer has been read, identified either by its online id or
 * by its numeric id. No data comes back to the caller.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class FreeDocIsReadRequest extends Request {

    public static final String URL = "json/offerIsRead";

    public FreeDocIsReadRequest(long offerId, String onlineOfferId) {
        super(URL, NetworkConnection.Method.POST);
        // The online id takes precedence. offerId is sent only when onlineOfferId is null or "",
        // so offerId 7 with an empty online id sends offerId=7.
        if (!TextUtils.isEmpty(onlineOfferId)) {
            appendParameter("onlineOfferId", onlineOfferId);
        } else {
            appendParameter("offerId", offerId);
        }
    }

    @Override
    public Bundle parse(String data) throws JSONException, CustomRequestException {
        // The returned JSON is ignored. The call is made only so processErrors handles the
        // response, and the method returns null because it produces nothing.
        ErrorHandler.processErrors(data);
        return null;
    }

    private FreeDocIsReadRequest(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<FreeDocIsReadRequest> CREATOR =
            new Parcelable.Creator<FreeDocIsReadRequest>() {
                public FreeDocIsReadRequest createFromParcel(Parcel in) {
                    return new FreeDocIsReadRequest(in);
                }

                public FreeDocIsReadRequest[] newArray(int size) {
                    return new FreeDocIsReadRequest[size];
                }
            };
}
