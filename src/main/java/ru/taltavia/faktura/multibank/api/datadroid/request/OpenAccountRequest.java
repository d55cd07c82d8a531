/*
 * Asks the server to open an account by posting the product, currency, office, account and
 * starting amount as form parameters to json/openAccount. The reply is only checked for errors and
 * parse returns null, so success yields no Bundle data. The CREATOR and Parcel constructor let the
 * request be rebuilt from a Parcel.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class OpenAccountRequest extends Request {

    private static final String URL = "json/openAccount";

    /**
     * Constructor
     *
     * @param productId         - ID of product
     * @param currency          - operation currency
     * @param officeId          - ID of office
     * @param accountForOpen    - account parameter for opening
     * @param entryAmount       - start amount
     */
    public OpenAccountRequest(long productId,
                              String currency,
                              String officeId,
                              String accountForOpen,
                              String entryAmount) {
        super(URL, NetworkConnection.Method.POST);
        // productId is a long, while the other four values, the amount included, are passed as
        // strings.
        appendParameter("productId", productId);
        appendParameter("currency", currency);
        appendParameter("officeId", officeId);
        // entryAmount is appended before accountForOpen, the reverse of the argument order;
        // callers must still pass accountForOpen fourth and entryAmount fifth.
        appendParameter("entryAmount", entryAmount);
        appendParameter("accountForOpen", accountForOpen);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(response);
        return null;
    }

    /**
     * Creator for Request object
     */
    public static final Parcelable.Creator<OpenAccountRequest> CREATOR =
            new Parcelable.Creator<OpenAccountRequest>() {

                @Override
                public OpenAccountRequest createFromParcel(Parcel source) {
                    return new OpenAccountRequest(source);
                }

                @Override
                public OpenAccountRequest[] newArray(int size) {
                    return new OpenAccountRequest[size];
                }
            };

    /**
     * Constructor
     *
     * @param source - parcel
     */
    private OpenAccountRequest(Parcel source) {
        super(source);
    }

}
