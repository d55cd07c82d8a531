/*
 * Fetches payee-bank data from the FPS endpoint, sending the selected bank, a "from" value and an
 * optional phone number. The answer is parsed into FpsPayeeBanks. The bankId constructor argument
 * is not sent. It is kept in a field, carried through parceling, and given to FpsPayeeBanks.parse
 * together with the JSON.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.FpsPayeeBanks;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class FpsPayeeBanksRequest extends Request {

    public static final String URL = "json/fpsPayeeBanks";

    /**
     * Read only by parse, so it must be written to and restored from the parcel along with the
     * base state.
     */
    private long bankId;

    public FpsPayeeBanksRequest(long bankId, String from, @Nullable String phoneNumber) {
        super(URL, NetworkConnection.Method.POST);
        this.bankId = bankId;
        // This value comes from the globally selected bank, not from the constructor's bankId
        // argument.
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("from", from);
        appendParameter("phoneNumber", phoneNumber);
    }

    @Override
    public Bundle parse(String data) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(data);
        FpsPayeeBanks fpsPayeeBanks = FpsPayeeBanks.parse(json, bankId);
        Bundle bundle = new Bundle();
        // Readers of the Bundle look the result up with FpsPayeeBanksRequest.URL as the key.
        bundle.putParcelable(URL, fpsPayeeBanks);
        return bundle;
    }

    private FpsPayeeBanksRequest(Parcel parcel) {
        super(parcel);
        // Reads must follow the order in writeToParcel: base state first, then this long.
        bankId = parcel.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(bankId);
    }

    public static final Parcelable.Creator<FpsPayeeBanksRequest> CREATOR =
            new Parcelable.Creator<FpsPayeeBanksRequest>() {
                public FpsPayeeBanksRequest createFromParcel(Parcel in) {
                    return new FpsPayeeBanksRequest(in);
                }

                public FpsPayeeBanksRequest[] newArray(int size) {
                    return new FpsPayeeBanksRequest[size];
                }
            };
}
