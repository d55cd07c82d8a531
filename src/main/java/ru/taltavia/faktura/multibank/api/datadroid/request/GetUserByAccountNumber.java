/*
 * Looks up a payee by account number and bank BIC and returns the bank BIC and masked payee name
 * found in the server's reply. The constructor falls back to BanksHelper.getSkinBic when the given
 * BIC is empty. parse runs the reply through ErrorHandler.processErrors and copies both fields
 * into a Bundle.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetUserByAccountNumber extends Request {

    public static final String URL = "json/getUserByAccountNumber";
    public static final String BANK_BIC = "bankBic";
    public static final String MASKED_PAYEE_NAME = "maskedPayeeName";

    public GetUserByAccountNumber(String accountNumber, String bankBic) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("accountNumber", accountNumber);
        // bankBic must not be null, since isEmpty is called on it directly; only an empty string
        // triggers the fallback to the skin BIC.
        appendParameter("bankBic",
                bankBic.isEmpty() ? BanksHelper.getSkinBic() : bankBic);
    }

    @Override
    public Bundle parse(String jsonString) throws JSONException, CustomRequestException {
        JSONObject jsonObject = ErrorHandler.processErrors(jsonString);
        // The response field names are the same constants used as Bundle keys, so callers read the
        // results with BANK_BIC and MASKED_PAYEE_NAME.
        String bankBic = JsonParser.getNullableString(jsonObject, BANK_BIC);
        String maskedPayeeName = JsonParser.getNullableString(jsonObject, MASKED_PAYEE_NAME);
        Bundle result = new Bundle();
        result.putString(BANK_BIC, bankBic);
        result.putString(MASKED_PAYEE_NAME, maskedPayeeName);
        return result;
    }

    private GetUserByAccountNumber(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<GetUserByAccountNumber> CREATOR = new Parcelable.Creator<GetUserByAccountNumber>() {
        @Override
        public GetUserByAccountNumber createFromParcel(Parcel in) {
            return new GetUserByAccountNumber(in);
        }

        @Override
        public GetUserByAccountNumber[] newArray(int size) {
            return new GetUserByAccountNumber[size];
        }
    };
}
