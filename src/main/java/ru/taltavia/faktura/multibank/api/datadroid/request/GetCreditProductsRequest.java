/*
 * Requests the credit products of the selected bank for a given pprId and type. parse builds three
 * Bundle entries from one reply: the products from "creditProducts" under URL, the agreement text
 * under CREDIT_AGREEMENT, and the customer's credit requests from "creditRequests" under
 * "json/creditApplications" through getCreditApplication. Both lists skip elements that parse to
 * null and are empty rather than null when the array is missing.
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
import ru.taltavia.faktura.multibank.model.CreditApplication;
import ru.taltavia.faktura.multibank.model.CreditProduct;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetCreditProductsRequest extends Request {
    public static final String URL = "json/getCreditProducts";
    /**
     * Public Bundle key for the agreement text, also used by GetCardIssueProductsRequest, so both
     * replies expose the agreement under the same key.
     */
    public static final String CREDIT_AGREEMENT = "crragrr";

    public GetCreditProductsRequest(Long pprID, String type) {
        super(URL, NetworkConnection.Method.POST);
        // The bank id is read from BanksHelper when the request is built.
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("pprId", pprID);
        appendParameter("type", type);
    }

    /**
     * @return ArrayList of {@link CreditProduct}
     */
    @Override
    public Bundle parse(String input) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(input);
        // A null reply or a missing "creditProducts" key gives length 0 and an empty product list.
        JSONArray creditProducts = json == null ? null : json.optJSONArray("creditProducts");
        int length = creditProducts == null ? 0 : creditProducts.length();
        ArrayList<CreditProduct> creditPs = new ArrayList<>(length);
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                JSONObject cardFurmus = creditProducts.optJSONObject(i);
                // A non-object element reaches CreditProduct.parse as null; a null result is left
                // out of the list.
                CreditProduct crednP = CreditProduct.parse(cardFurmus);
                if (crednP != null) {
                    creditPs.add(crednP);
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString(CREDIT_AGREEMENT, JsonParser.getNullableString(json, "agreement"));
        bundle.putParcelableArrayList(URL, creditPs);
        // The credit requests are parsed from the same reply, so a single call fills both lists.
        bundle.putParcelableArrayList("json/creditApplications", getCreditApplication(json));
        return bundle;
    }

    /**
     * Same pattern as the product loop: a null json or a missing "creditRequests" key returns an
     * empty list, and null parse results are skipped.
     */
    private ArrayList<CreditApplication> getCreditApplication(JSONObject json) {
        JSONArray creditRequests = json == null ? null : json.optJSONArray("creditRequests");
        int length = creditRequests == null ? 0 : creditRequests.length();
        ArrayList<CreditApplication> list = new ArrayList<>(length);
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                JSONObject jCreditRequest = creditRequests.optJSONObject(i);
                CreditApplication creditRequest = CreditApplication.parse(jCreditRequest);
                if (creditRequest != null) {
                    list.add(creditRequest);
                }
            }
        }
        return list;
    }

    public static final Parcelable.Creator<GetCreditProductsRequest> CREATOR = new Parcelable.Creator<GetCreditProductsRequest>() {
        public GetCreditProductsRequest createFromParcel(Parcel in) {
            return new GetCreditProductsRequest(in);
        }

        public GetCreditProductsRequest[] newArray(int size) {
            return new GetCreditProductsRequest[size];
        }
    };

    private GetCreditProductsRequest(Parcel in) {
        super(in);
    }
}
