/*
 * Builds a POST request for a fast payment transfer from a source account, the sending and payee
 * bank ids and the filled form fields. If the server reports that the form has changed,
 * verifyError parses the reply into an FpsTransfer and returns it in a Bundle keyed by the
 * endpoint path. CREATOR restores the request from a Parcel through PayRequest.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.FpsTransfer;
import ru.taltavia.faktura.multibank.model.forms.FieldToServer;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class FpsTransferRequest extends PayRequest implements ErrorHandler.VerifyErrorListener {

    public static final String URL = "json/fpsTransfer";

    public FpsTransferRequest(long bankId, FormLayout layout, String sourceAccountId,
                              String sourceAccountString, String payeeBankId) {
        super(URL, NetworkConnection.Method.POST, sourceAccountId, sourceAccountString);
        // Both bank ids are added unconditionally, before the form fields.
        appendParameter("bankId", bankId);
        appendParameter("payeeBankId", payeeBankId);
        // Each field goes out under its own request key, so the layout alone decides the rest of
        // the payload.
        for (FieldToServer f : layout.getFields()) {
            appendParameter(f.getReqKey(), f.getValue());
        }
    }

    @Override
    public Bundle verifyError(int errorCode, JSONObject json) {
        Bundle bundle = null;
        // With a single case, any other error code leaves the bundle null.
        switch (errorCode) {
            case ErrorHandler.SERVICE_FORM_HAS_BEEN_CHANGED:
                bundle = new Bundle();
                // The parsed transfer is stored as a plain Parcelable, and callers read it back
                // under URL.
                Parcelable order = FpsTransfer.parse(json);
                bundle.putParcelable(URL, order);
        }
        return bundle;
    }

    /**
     * This constructor relies on PayRequest to read back every parameter.
     */
    protected FpsTransferRequest(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<FpsTransferRequest> CREATOR =
            new Parcelable.Creator<FpsTransferRequest>() {
                public FpsTransferRequest createFromParcel(Parcel in) {
                    return new FpsTransferRequest(in);
                }

                public FpsTransferRequest[] newArray(int size) {
                    return new FpsTransferRequest[size];
                }
            };
}
