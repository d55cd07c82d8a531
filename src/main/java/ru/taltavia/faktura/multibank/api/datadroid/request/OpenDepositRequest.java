/*
 * Serves two deposit-opening calls with one request type: changeEvent posts the form to
 * json/depositOpenFormChangeEvent, and open posts it to json/openDeposit. Both factories feed one
 * private constructor, which turns the DepositOpenServiceForm into a Gson tree and adds the
 * product id. For either endpoint, parse error-checks the reply and then reads it into a
 * DepositOpenForm.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.DepositOpenForm;
import ru.taltavia.faktura.multibank.model.DepositOpenServiceForm;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class OpenDepositRequest extends JsonRequest {
    public static final String CHANGE_EVENT_URL = "json/depositOpenFormChangeEvent";
    private static final String OPEN_URL = "json/openDeposit";

    public static OpenDepositRequest changeEvent(long productId,
                                                 DepositOpenServiceForm form) {
        return new OpenDepositRequest(CHANGE_EVENT_URL, productId, form);
    }

    public static OpenDepositRequest open(long productId,
                                          DepositOpenServiceForm form) {

        return new OpenDepositRequest(OPEN_URL, productId, form);
    }

    private OpenDepositRequest(String url,
                               long productId,
                               DepositOpenServiceForm form) {
        super(url, NetworkConnection.Method.POST);
        // The cast requires the form to serialize to a JSON object; a null form gives JsonNull and
        // the cast fails.
        requestObject = (JsonObject) gson.toJsonTree(form, DepositOpenServiceForm.class);
        // Added after serialization, so it replaces any productId member the form produced; for
        // example, a form tree with productId 5 and an argument of 7 posts 7.
        requestObject.addProperty("productId", productId);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject responseObj = ErrorHandler.processErrors(response);
        DepositOpenForm data = DepositOpenForm.parse(responseObj);

        Bundle bundle = new Bundle();
        // The key is CHANGE_EVENT_URL for both endpoints, so receivers read the result of open
        // with that same public constant.
        bundle.putParcelable(CHANGE_EVENT_URL, data);
        return bundle;
    }

    /**
     * Creator for Request object
     */
    public static final Parcelable.Creator<OpenDepositRequest> CREATOR =
            new Parcelable.Creator<OpenDepositRequest>() {

                @Override
                public OpenDepositRequest createFromParcel(Parcel source) {
                    return new OpenDepositRequest(source);
                }

                @Override
                public OpenDepositRequest[] newArray(int size) {
                    return new OpenDepositRequest[size];
                }
            };

    /**
     * Constructor
     *
     * @param source - parcel
     */
    private OpenDepositRequest(Parcel source) {
        super(source);
    }

}
