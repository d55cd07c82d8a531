/*
 * Asks the server for the Google Pay token list of one card, identified by its product id. It
 * returns the parsed "tokens" strings in a Bundle keyed by URL.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetAndroidPayCardTokensRequest extends Request {

    public static final String URL = "json/getAndroidPayCardTokens";

    public GetAndroidPayCardTokensRequest(Card card) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("cardId", card.getProductId());
    }

    @Override
    public Bundle parse(String data) throws JSONException, CustomRequestException, DataException {
        JSONObject json = ErrorHandler.processErrors(data);
        Bundle bundle = new Bundle();
        // If processErrors returns null, null is stored under the key and Card.parseTokens is not
        // called. Otherwise the list comes from the "tokens" field.
        bundle.putStringArrayList(URL, json == null ? null : Card.parseTokens(json, "tokens"));
        return bundle;
    }

    /**
     * The card id lives only in the request parameters and no field is kept, so the base state is
     * all that needs restoring.
     */
    private GetAndroidPayCardTokensRequest(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<GetAndroidPayCardTokensRequest> CREATOR =
            new Parcelable.Creator<GetAndroidPayCardTokensRequest>() {
                @Override
                public GetAndroidPayCardTokensRequest createFromParcel(Parcel in) {
                    return new GetAndroidPayCardTokensRequest(in);
                }

                @Override
                public GetAndroidPayCardTokensRequest[] newArray(int size) {
                    return new GetAndroidPayCardTokensRequest[size];
                }
            };
}
