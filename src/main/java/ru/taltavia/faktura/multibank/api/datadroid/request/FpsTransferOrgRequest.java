/*
 * Builds a POST request to the organisation transfer endpoint from a filled form layout, with the
 * paying account passed up to PayRequest. When the server answers that the form has changed,
 * verifyError parses the reply into QrFormParams and returns it in a Bundle keyed by the endpoint
 * path. CREATOR rebuilds the request from a Parcel through the parent.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.QrFormParams;
import ru.taltavia.faktura.multibank.model.forms.FieldToServer;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class FpsTransferOrgRequest extends PayRequest implements ErrorHandler.VerifyErrorListener {

    public static final String URL = "json/fpsTransferOrg";

    public FpsTransferOrgRequest(String codTsp, FormLayout layout, String accountId,
                                 String accountStr) {

        super(URL, NetworkConnection.Method.POST, accountId, accountStr);
        // The tscName parameter is optional, and a null code leaves it out of the request.
        if (codTsp != null) {
            appendParameter("tscName", codTsp);
        }
        // Each form field is sent under its own request key, so the payload follows whatever
        // fields the layout holds.
        for (FieldToServer f : layout.getFields()) {
            appendParameter(f.getReqKey(), f.getValue());
        }
    }

    @Override
    public Bundle verifyError(int errorCode, JSONObject json) {
        Bundle bundle = null;
        // Only the changed-form code produces a Bundle; any other code returns null.
        switch (errorCode) {
            case ErrorHandler.SERVICE_FORM_HAS_BEEN_CHANGED:
                bundle = new Bundle();
                QrFormParams formParams = QrFormParams.parse(json);
                // Callers find the refreshed form under URL, so this key must match the endpoint
                // constant.
                bundle.putParcelable(URL, formParams);
        }
        return bundle;
    }

    public static final Parcelable.Creator<FpsTransferOrgRequest> CREATOR =
            new Parcelable.Creator<FpsTransferOrgRequest>() {
                public FpsTransferOrgRequest createFromParcel(Parcel in) {
                    return new FpsTransferOrgRequest(in);
                }

                public FpsTransferOrgRequest[] newArray(int size) {
                    return new FpsTransferOrgRequest[size];
                }
            };

    /**
     * All state is restored by PayRequest, since this class has no instance fields of its own.
     */
    protected FpsTransferOrgRequest(Parcel parcel) {
        super(parcel);
    }
}
