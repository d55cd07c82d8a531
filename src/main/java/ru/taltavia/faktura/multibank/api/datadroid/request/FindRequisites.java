/*
 * Looks up requisites by the text the user typed, sent as the "inn" parameter, and parses the
 * reply into a SearchRequisitesResult stored under URL. The request carries only that parameter,
 * so the Parcel constructor restores just the base fields.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.SearchRequisitesResult;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class FindRequisites extends Request {
    public static final String URL = "json/findRequisites";

    /**
     * The text goes out unchanged as "inn", and no format check is done here.
     */
    public FindRequisites(String text) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("inn", text);
    }

    public static final Parcelable.Creator<FindRequisites> CREATOR
            = new Parcelable.Creator<FindRequisites>() {
        @Override
        public FindRequisites createFromParcel(Parcel source) {
            return new FindRequisites(source);
        }

        @Override
        public FindRequisites[] newArray(int size) {
            return new FindRequisites[size];
        }

    };

    /**
     * processErrors runs before parsing, and the parsed result goes into the Bundle under the URL
     * constant.
     */
    @Override
    public Bundle parse(String response)
            throws JSONException, CustomRequestException {
        final JSONObject jsonResponse = ErrorHandler.processErrors(response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(URL, SearchRequisitesResult.parse(jsonResponse));
        return bundle;
    }

    private FindRequisites(Parcel in) {
        super(in);
    }
}
