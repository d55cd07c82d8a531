/*
 * Requests the upcoming automatic payments for a template by posting its TemplateServiceSettings
 * as a JSON body to json/nextAutoPayments. It extends JsonRequest and fills the inherited
 * requestObject with a Gson tree of the settings. parse checks the reply through ErrorHandler and
 * wraps the NextAutoPayments result in a Bundle under BUNDLE_NEXT_PAYMENTS.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.NextAutoPayments;
import ru.taltavia.faktura.multibank.model.TemplateServiceSettings;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class NextAutoPaymentsRequest extends JsonRequest {
    public static final String URL = "json/nextAutoPayments";
    public static final String BUNDLE_NEXT_PAYMENTS = "bundle.next.auto";

    /**
     * Constructor
     *
     * @param form - template service settings
     */
    public NextAutoPaymentsRequest(TemplateServiceSettings form) {
        super(URL, NetworkConnection.Method.POST);
        // The result of toJsonTree is cast to JsonObject, so the settings must serialize to a JSON
        // object; a null form gives JsonNull, and the cast throws ClassCastException.
        requestObject = (JsonObject) gson.toJsonTree(form, TemplateServiceSettings.class);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject itemsArray = ErrorHandler.processErrors(response);
        NextAutoPayments payments = NextAutoPayments.parse(itemsArray);

        Bundle bundle = new Bundle();
        // Receivers read the payments back with the public BUNDLE_NEXT_PAYMENTS key.
        bundle.putParcelable(BUNDLE_NEXT_PAYMENTS, payments);
        return bundle;
    }

    /**
     * Creator for Request object
     */
    public static final Parcelable.Creator<NextAutoPaymentsRequest> CREATOR =
            new Parcelable.Creator<NextAutoPaymentsRequest>() {

                @Override
                public NextAutoPaymentsRequest createFromParcel(Parcel source) {
                    return new NextAutoPaymentsRequest(source);
                }

                @Override
                public NextAutoPaymentsRequest[] newArray(int size) {
                    return new NextAutoPaymentsRequest[size];
                }
            };

    /**
     * Constructor
     *
     * @param source - parcel
     */
    private NextAutoPaymentsRequest(Parcel source) {
        super(source);
    }

}
