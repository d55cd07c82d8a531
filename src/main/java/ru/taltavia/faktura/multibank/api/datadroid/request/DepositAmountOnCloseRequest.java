/*
 * Asks the server, for a given deposit and date, for the amount payable if the deposit is closed
 * early, and returns the parsed DepositAmountOnClose. The deposit id and date go out as POST
 * parameters. parse passes the reply through ErrorHandler.processErrors, builds the model with
 * DepositAmountOnClose.parse and stores it in a Bundle under the URL key. The Parcel constructor,
 * reached through CREATOR, restores only the base Request state.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.DepositAmountOnClose;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Запрашивает с сервера максимальную сумму, которая будет выплачена вкладчику при досрочном расторжении вклада
 * <p/>
 */
public class DepositAmountOnCloseRequest extends Request {

    public static final String URL = "json/depositAmountOnClose";
    public static final Parcelable.Creator<DepositAmountOnCloseRequest> CREATOR = new Parcelable.Creator<DepositAmountOnCloseRequest>() {

        @Override
        public DepositAmountOnCloseRequest createFromParcel(Parcel source) {
            return new DepositAmountOnCloseRequest(source);
        }

        @Override
        public DepositAmountOnCloseRequest[] newArray(int size) {
            return new DepositAmountOnCloseRequest[size];
        }
    };

    /**
     * The date string is sent as given, with no format check here. Unlike the credit requests, no
     * bankId is added.
     */
    public DepositAmountOnCloseRequest(long depositId, String date) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("depositId", depositId);
        appendParameter("date", date);
    }

    @Override
    public Bundle parse(String responseAsString) throws JSONException, CustomRequestException {
        JSONObject response = ErrorHandler.processErrors(responseAsString);

        // Whatever DepositAmountOnClose.parse returns, null included, is put in the bundle under
        // URL.
        DepositAmountOnClose depositAmountOnClose = DepositAmountOnClose.parse(response);

        Bundle bundle = new Bundle();
        bundle.putParcelable(URL, depositAmountOnClose);
        return bundle;
    }

    private DepositAmountOnCloseRequest(Parcel source) {
        super(source);
    }

}
