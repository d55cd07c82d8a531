/*
 * Builds requests about one transfer operation identified by its pfmOperationId, either to read
 * its state or to change the payee. Both factories go through the private constructor that adds
 * the operation id. Both replies are parsed the same way into a DpTransferState.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.DpTransferState;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class DpStateRequest extends Request {

    public static final String GET_STATE_URL = "json/getDpTransferState";
    private static final String CHANGE_URL = "json/changeDpTransfer";

    public static DpStateRequest getState(long operationId) {
        return new DpStateRequest(GET_STATE_URL, operationId);
    }

    /**
     * Adds the payee name and phone on top of the operation id, and sends fio and phone exactly as
     * given.
     */
    public static DpStateRequest change(long operationId, String fio, String phone) {
        DpStateRequest request = new DpStateRequest(CHANGE_URL, operationId);
        request.appendParameter("payeeName", fio);
        request.appendParameter("payeePhoneNumber", phone);
        return request;
    }

    private DpStateRequest(String url, long operationId) {
        super(url, NetworkConnection.Method.POST);
        appendParameter("pfmOperationId", operationId);
    }

    public static final Parcelable.Creator<DpStateRequest> CREATOR
            = new Parcelable.Creator<DpStateRequest>() {
        @Override
        public DpStateRequest createFromParcel(Parcel in) {
            return new DpStateRequest(in);
        }

        @Override
        public DpStateRequest[] newArray(int size) {
            return new DpStateRequest[size];
        }
    };

    /**
     * The three-argument ErrorHandler.processErrors variant is used here, unlike the one-argument
     * call in the other requests. The result is stored under GET_STATE_URL even for a change
     * request, so the same key holds the result for both.
     */
    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject jsonResponse = ErrorHandler.processErrors(response, null, true);
        Bundle bundle = new Bundle();
        bundle.putParcelable(GET_STATE_URL, DpTransferState.parse(jsonResponse));
        return bundle;
    }

    protected DpStateRequest(Parcel in) {
        super(in);
    }

}
