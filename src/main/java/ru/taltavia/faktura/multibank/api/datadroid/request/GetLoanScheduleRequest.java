package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.LoanSchedule;
import ru.taltavia.faktura.multibank.model.LoanSchedulePayment;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * График платежей по кредиту: фактические и плановые платежи с итогами.
 */
public class GetLoanScheduleRequest extends Request {
    public static final String URL = "json/getLoanSchedule";

    public GetLoanScheduleRequest(long loanId) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("loanId", loanId);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(response);
        JSONArray payments = json == null ? null : json.optJSONArray("payments");
        LoanSchedule schedule = new LoanSchedule();
        for (int i = 0, size = payments == null ? 0 : payments.length(); i < size; i++) {
            schedule.addPayment(LoanSchedulePayment.parse(payments.optJSONObject(i)));
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.ftc.faktura.extra.loanScheduleResponse", schedule);
        return bundle;
    }

    private GetLoanScheduleRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<GetLoanScheduleRequest> CREATOR = new Parcelable.Creator<GetLoanScheduleRequest>() {
        @Override
        public GetLoanScheduleRequest createFromParcel(Parcel in) {
            return new GetLoanScheduleRequest(in);
        }

        @Override
        public GetLoanScheduleRequest[] newArray(int size) {
            return new GetLoanScheduleRequest[size];
        }
    };
}
