/*
 * Asks the server for the early-repayment parameters of one loan on a given date and returns them
 * as a single parcelable EarlyRepaymentParams in a Bundle. The constructor fixes the POST
 * parameters, and parse turns the response text into the result object.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.EarlyRepaymentParams;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetEarlyRepaymentParamsRequest extends Request {
    public static final String URL = "json/getEarlyRepaymentParams";
    /**
     * Recreates the request after it has passed through a Parcel. This type keeps no fields of its
     * own, so the base class holds everything it needs.
     */
    public static final Parcelable.Creator<GetEarlyRepaymentParamsRequest> CREATOR = new Parcelable.Creator<GetEarlyRepaymentParamsRequest>() {
        @Override
        public GetEarlyRepaymentParamsRequest createFromParcel(Parcel in) {
            return new GetEarlyRepaymentParamsRequest(in);
        }

        @Override
        public GetEarlyRepaymentParamsRequest[] newArray(int size) {
            return new GetEarlyRepaymentParamsRequest[size];
        }
    };

    public GetEarlyRepaymentParamsRequest(long loanId, String onDate) {
        // Both values go out as POST parameters. The date is passed on as the caller's string,
        // with no formatting here.
        super(URL, NetworkConnection.Method.POST);
        appendParameter("loanId", loanId);
        appendParameter("onDate", onDate);
    }

    private GetEarlyRepaymentParamsRequest(Parcel in) {
        super(in);
    }

    @Override
    public Bundle parse(String jsonString) throws JSONException, CustomRequestException {
        JSONObject root = ErrorHandler.processErrors(jsonString);
        EarlyRepaymentParams earlyRepaymentParams = EarlyRepaymentParams.parse(root);
        Bundle b = new Bundle();
        // The URL constant also serves as the Bundle key, so readers fetch the result with
        // GetEarlyRepaymentParamsRequest.URL.
        b.putParcelable(URL, earlyRepaymentParams);
        return b;
    }
}
