/*
 * Requests the limits and transaction scheme of one card by sending its number as the "product"
 * parameter. parse hands the error-checked JSON to CardSecurity.parseToList and stores the
 * resulting list in a Bundle. The card number is not kept in a field, so a request rebuilt from a
 * Parcel restores only the base Request state.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.CardSecurity;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetCardPermissionsRequest extends Request {
    public static final String URL = "json/getCardLimitsAndTransactionalScheme";
    /**
     * Bundle key under which parse stores the CardSecurity list; code reading the result must use
     * this constant.
     */
    public static final String BUNDLE_EXTRA_CARD_PERMISSION_RESPONSE = "com.ftc.faktura.extra.cardPermissionResponse";

    public GetCardPermissionsRequest(String cardNumber) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("product", cardNumber);
    }

    /**
     * @return ArrayList of {@link CardSecurity}
     */
    @Override
    public Bundle parse(String input) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(input);
        // Whatever processErrors returns, including a possible null that the sibling requests
        // check for, is passed on unchecked, so CardSecurity.parseToList decides what an empty
        // reply becomes.
        ArrayList<CardSecurity> cardPermission = CardSecurity.parseToList(json);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(BUNDLE_EXTRA_CARD_PERMISSION_RESPONSE, cardPermission);
        return bundle;
    }

    public static final Parcelable.Creator<GetCardPermissionsRequest> CREATOR = new Parcelable.Creator<GetCardPermissionsRequest>() {
        public GetCardPermissionsRequest createFromParcel(Parcel in) {
            return new GetCardPermissionsRequest(in);
        }

        public GetCardPermissionsRequest[] newArray(int size) {
            return new GetCardPermissionsRequest[size];
        }
    };

    private GetCardPermissionsRequest(Parcel in) {
        super(in);
    }

}
