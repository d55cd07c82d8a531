/*
 * Asks the server for the status history of one payment order. It returns the parsed states
 * together with whether the payment can be revoked and the revoke details. The request carries
 * only the order id taken from the given operation, so it writes no fields of its own when
 * parceled.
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
import ru.taltavia.faktura.multibank.model.PfmOperation;
import ru.taltavia.faktura.multibank.model.RevokeInfo;
import ru.taltavia.faktura.multibank.model.State;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class PaymentStatesRequest extends Request {
    public static final String URL = "json/paymentStates";
    public static final String BUNDLE_PAYMENT_STATES = "com.ftc.faktura.extra.PaymentStatesResponse";
    public static final String REVOKE_INFO = "revokeInfo";
    public static final String CAN_REVOKE = "canRevoke";

    public PaymentStatesRequest(PfmOperation operation) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("orderId", operation.getOrderId());
    }

    @Override
    public Bundle parse(String content) throws JSONException, CustomRequestException {
        JSONObject responseJson = ErrorHandler.processErrors(content);
        // Each value is guarded against a null response so parse still returns a Bundle, holding
        // an empty state list, canRevoke false and a null RevokeInfo.
        JSONArray statesJson = responseJson == null ? null : responseJson.optJSONArray("states");
        boolean canRevoke = responseJson != null && responseJson.optBoolean(CAN_REVOKE);
        // When the response exists but has no revokeInfo object, RevokeInfo is still built, from
        // the null returned by optJSONObject.
        RevokeInfo revokeInfo = responseJson == null ? null : new RevokeInfo(responseJson.optJSONObject(REVOKE_INFO));
        int length = statesJson == null ? 0 : statesJson.length();
        ArrayList<State> data = new ArrayList<>(length);
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                // States the parser rejects come back null and are left out, so the list may be
                // shorter than the array.
                State state = State.parse(statesJson.optJSONObject(i));
                if (state != null) {
                    data.add(state);
                }
            }
        }
        Bundle b = new Bundle();
        // Callers read the list under BUNDLE_PAYMENT_STATES and the revoke values under the same
        // keys as the JSON fields.
        b.putParcelableArrayList(BUNDLE_PAYMENT_STATES, data);
        b.putBoolean(CAN_REVOKE, canRevoke);
        b.putParcelable(REVOKE_INFO, revokeInfo);
        return b;
    }

    private PaymentStatesRequest(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<PaymentStatesRequest> CREATOR = new Parcelable.Creator<PaymentStatesRequest>() {
        @Override
        public PaymentStatesRequest createFromParcel(Parcel in) {
            return new PaymentStatesRequest(in);
        }

        @Override
        public PaymentStatesRequest[] newArray(int size) {
            return new PaymentStatesRequest[size];
        }
    };
}
