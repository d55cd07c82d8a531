/*
 * Loads the first batch of offers for the selected bank and returns them as a list of FreeDoc
 * items in a Bundle. The constructor asks for five offers. parse drops entries that parse to null
 * and those whose id OffersHelper already reports as contained, so the list can be shorter than
 * what the server sent.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.OffersHelper;
import ru.taltavia.faktura.multibank.model.freedoc.FreeDoc;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetFirstOffersRequest extends Request {
    public static final String URL = "json/getFirstOffers";
    public static final String BUNDLE_EXTRA_FIRST_OFFERS_RESPONSE = "com.ftc.faktura.extra.FirstOffersResponse";

    public static final Parcelable.Creator<GetFirstOffersRequest> CREATOR = new Parcelable.Creator<GetFirstOffersRequest>() {
        @Override
        public GetFirstOffersRequest createFromParcel(Parcel in) {
            return new GetFirstOffersRequest(in);
        }

        @Override
        public GetFirstOffersRequest[] newArray(int size) {
            return new GetFirstOffersRequest[size];
        }
    };

    public GetFirstOffersRequest() {
        super(URL, NetworkConnection.Method.POST);
        // The count is sent as the string "5", not as a number. The bank id is read from the
        // current selection when the request is built, not when it is sent.
        appendParameter("count", "5");
        appendParameter("bankId", BanksHelper.getSelectedBankId());
    }

    private GetFirstOffersRequest(Parcel in) {
        super(in);
    }

    @Override
    public Bundle parse(String jsonString) throws JSONException, CustomRequestException {
        final JSONObject root = ErrorHandler.processErrors(jsonString);
        // A null root or an absent "offers" array both give length 0, so the Bundle always gets an
        // empty list rather than null.
        JSONArray array = root == null ? null : root.optJSONArray("offers");
        final int length = array == null ? 0 : array.length();
        final ArrayList<FreeDoc> items = new ArrayList<>(length);
        JSONObject itemObject;
        if (length > 0) {
            FreeDoc item;
            for (int i = 0; i < length; i++) {
                // optJSONObject yields null for entries that are not objects, and such values are
                // handed to FreeDoc.parse unchanged.
                itemObject = array.optJSONObject(i);
                item = FreeDoc.parse(itemObject);
                // For example, five offers that all parse, of which two ids are already in
                // OffersHelper, leave three items.
                if (item != null && !OffersHelper.contain(item.getAnyId())) {
                    items.add(item);
                }
            }
        }
        final Bundle b = new Bundle();
        b.putParcelableArrayList(BUNDLE_EXTRA_FIRST_OFFERS_RESPONSE, items);
        return b;
    }
}
