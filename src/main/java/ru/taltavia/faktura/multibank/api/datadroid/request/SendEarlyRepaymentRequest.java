package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Заявление на досрочное погашение кредита (пара к {@link GetEarlyRepaymentParamsRequest}).
 */
public class SendEarlyRepaymentRequest extends Request {
    public static final String URL = "json/sendEarlyRepayment";

    /**
     * @param full   полное погашение
     * @param amount сумма частичного погашения
     * @param onDate дата погашения
     * @param mode   что уменьшить при частичном погашении (EarlyRepaymentParams.Mode)
     */
    public SendEarlyRepaymentRequest(long loanId, boolean full, Double amount, String onDate, String mode) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("loanId", loanId);
        appendParameter("full", full);
        appendParameter("amount", amount);
        appendParameter("onDate", onDate);
        appendParameter("mode", mode);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(response);
        return null;
    }

    private SendEarlyRepaymentRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SendEarlyRepaymentRequest> CREATOR = new Parcelable.Creator<SendEarlyRepaymentRequest>() {
        @Override
        public SendEarlyRepaymentRequest createFromParcel(Parcel in) {
            return new SendEarlyRepaymentRequest(in);
        }

        @Override
        public SendEarlyRepaymentRequest[] newArray(int size) {
            return new SendEarlyRepaymentRequest[size];
        }
    };
}
