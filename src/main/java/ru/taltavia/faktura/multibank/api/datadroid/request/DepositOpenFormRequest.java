/*
 * Builds a POST to the deposit open form endpoint for one product and currency, and turns the
 * reply into a DepositOpenForm. The constructor fills in the parameters, and parse runs on the
 * server's answer. The CREATOR and the private Parcel constructor let the request be rebuilt from
 * a Parcel between those two steps.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.DepositOpenForm;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class DepositOpenFormRequest extends Request {
    public static final String URL = "json/depositOpenForm";

    /**
     * depositId goes out as "productId" and typeInfo as "currency", and both are fixed once the
     * object is built.
     */
    public DepositOpenFormRequest(long depositId, String typeInfo) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("productId", depositId);
        appendParameter("currency", typeInfo);
    }

    public static final Parcelable.Creator<DepositOpenFormRequest> CREATOR
            = new Parcelable.Creator<DepositOpenFormRequest>() {
        @Override
        public DepositOpenFormRequest createFromParcel(Parcel in) {
            return new DepositOpenFormRequest(in);
        }

        @Override
        public DepositOpenFormRequest[] newArray(int size) {
            return new DepositOpenFormRequest[size];
        }
    };

    /**
     * The response first passes through ErrorHandler.processErrors, and the parsed model is stored
     * in the Bundle under the URL constant itself.
     */
    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        final JSONObject jsonResponse = ErrorHandler.processErrors(response);
        final Bundle result = new Bundle();
        result.putParcelable(URL, DepositOpenForm.parse(jsonResponse));
        return result;
    }

    private DepositOpenFormRequest(Parcel in) {
        super(in);
    }
}
