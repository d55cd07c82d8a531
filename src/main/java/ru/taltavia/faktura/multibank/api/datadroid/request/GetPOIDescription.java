/*
 * Loads the detailed description of a map point, either a discount or a bank address. The
 * constructor picks the endpoint, the id parameter name and the boolean passed to the superclass
 * from isDiscount. parse() returns a PoiDescription under the generic "saved_bundle_data" key.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.PoiDescription;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Используется для получения подробной информации о точке.
 */
public class GetPOIDescription extends Request {

    public static final String DISCOUNT_URL = "json/getDiscountDescription";
    public static final String ADDRESS_URL = "json/getBankPOIDescription";

    public GetPOIDescription(String poiId, boolean isDiscount) {
        // The boolean is true only for an address lookup while isTestingUrl() returns false.
        // isTestingUrl must be static, because it runs before the superclass constructor.
        super(!isDiscount && !isTestingUrl(), isDiscount ? DISCOUNT_URL : ADDRESS_URL, NetworkConnection.Method.POST);

        // The same poiId is sent as "discountId" for discounts and as "objectUiid" for addresses,
        // so the key always matches the chosen endpoint.
        appendParameter(isDiscount ? "discountId" : "objectUiid", poiId);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject bodyJson = ErrorHandler.processErrors(response);

        // The possibly null body goes straight to PoiDescription.parse.
        PoiDescription poiDescription = PoiDescription.parse(bodyJson);

        Bundle bundle = new Bundle();
        bundle.putParcelable("saved_bundle_data", poiDescription);
        return bundle;
    }

    public static final Parcelable.Creator<GetPOIDescription> CREATOR = new Parcelable.Creator<GetPOIDescription>() {
        @Override
        public GetPOIDescription createFromParcel(Parcel source) {return new GetPOIDescription(source);}

        @Override
        public GetPOIDescription[] newArray(int size) {return new GetPOIDescription[size];}
    };

    /**
     * The isDiscount choice is not stored in a field, so restoring reads only superclass state.
     */
    private GetPOIDescription(Parcel in) {
        super(in);
    }

}
