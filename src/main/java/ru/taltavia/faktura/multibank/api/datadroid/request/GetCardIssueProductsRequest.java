/*
 * Builds a POST request for the card products a customer can apply for, sending the currently
 * selected bank id, and turns the JSON reply into a Bundle. parse puts three things into the
 * Bundle: the product list under URL, the agreement text under the credit agreement key, and the
 * city choices under "saved_bundle_data". The request keeps no fields of its own, so the Parcel
 * constructor and CREATOR rebuild only the state held by Request.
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
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.CardProduct;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetCardIssueProductsRequest extends Request {
    public static final String URL = "json/getCardIssueProducts";

    public GetCardIssueProductsRequest() {
        super(URL, NetworkConnection.Method.POST);
        // The bank id is read from BanksHelper at construction time, so the request carries
        // whichever bank was selected when it was created.
        appendParameter("bankId", BanksHelper.getSelectedBankId());
    }

    /**
     * @return ArrayList of {@link CardProduct}
     */
    @Override
    public Bundle parse(String input) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(input);
        // A null reply, a missing "products" key or a non-array value all give length 0, so the
        // Bundle always holds a list, possibly empty, rather than null.
        JSONArray cardProducts = json == null ? null : json.optJSONArray("products");
        int length = cardProducts == null ? 0 : cardProducts.length();
        ArrayList<CardProduct> cards = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            JSONObject cardFurmus = cardProducts.optJSONObject(i);
            // Elements that are not JSON objects come back as null from optJSONObject and are
            // skipped; for example, [{...}, 5] yields one product.
            CardProduct card = cardFurmus != null ? new CardProduct(cardFurmus) : null;
            if (card != null) {
                cards.add(card);
            }
        }

        Bundle bundle = new Bundle();
        // The key comes from GetCreditProductsRequest, so screens read the agreement text the same
        // way for card and credit product replies.
        bundle.putString(GetCreditProductsRequest.CREDIT_AGREEMENT, JsonParser.getNullableString(json, "agreement"));
        bundle.putParcelableArrayList(URL, cards);
        bundle.putParcelableArrayList("saved_bundle_data", SelectItem.parseArray(json, "cities", URL));
        return bundle;
    }

    public static final Parcelable.Creator<GetCardIssueProductsRequest> CREATOR = new Parcelable.Creator<GetCardIssueProductsRequest>() {
        public GetCardIssueProductsRequest createFromParcel(Parcel in) {
            return new GetCardIssueProductsRequest(in);
        }

        public GetCardIssueProductsRequest[] newArray(int size) {
            return new GetCardIssueProductsRequest[size];
        }
    };

    private GetCardIssueProductsRequest(Parcel in) {
        super(in);
    }
}
