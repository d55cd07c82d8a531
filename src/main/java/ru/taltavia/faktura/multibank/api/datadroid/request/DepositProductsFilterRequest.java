/*
 * Asks the deposit products filter endpoint for the filter options of the currently selected bank
 * and parses them into a DepositProductsFilter. The only parameter is the bank id, so parse
 * depends only on the response. Parcel support comes from the CREATOR and from the private
 * constructor handing the Parcel to the base class.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.DepositProductsFilter;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class DepositProductsFilterRequest extends Request {
    public static final String URL = "json/depositProductsFilter";

    /**
     * The bank id is read from BanksHelper once, when the object is built, so a bank picked later
     * does not change a request that already exists.
     */
    public DepositProductsFilterRequest() {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
    }

    public static final Parcelable.Creator<DepositProductsFilterRequest> CREATOR
            = new Parcelable.Creator<DepositProductsFilterRequest>() {
        @Override
        public DepositProductsFilterRequest createFromParcel(Parcel in) {
            return new DepositProductsFilterRequest(in);
        }

        @Override
        public DepositProductsFilterRequest[] newArray(int size) {
            return new DepositProductsFilterRequest[size];
        }
    };

    /**
     * The parsed filter goes into the Bundle under the URL constant, after
     * ErrorHandler.processErrors has handled the raw response.
     */
    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject jsonResponse = ErrorHandler.processErrors(response);
        Bundle result = new Bundle();
        result.putParcelable(URL, DepositProductsFilter.parse(jsonResponse));
        return result;
    }

    private DepositProductsFilterRequest(Parcel in) {
        super(in);
    }

}
