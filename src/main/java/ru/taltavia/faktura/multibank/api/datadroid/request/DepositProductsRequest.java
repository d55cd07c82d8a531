/*
 * Requests the deposit product list for the selected bank, optionally narrowed by a
 * DepositProductsHelperFilter, and parses the reply into a list of DepositProduct. The constructor
 * turns the filter fields into request parameters. parse reads the "depositProducts" array and
 * puts the items that parse into the Bundle under URL. Parcel support restores only what the base
 * class writes.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.DepositProduct;
import ru.taltavia.faktura.multibank.model.DepositProductsFilter;
import ru.taltavia.faktura.multibank.model.DepositProductsHelperFilter;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class DepositProductsRequest extends Request {
    public static final String URL = "json/depositProducts";

    /**
     * With a null filter only bankId is sent, and sample is ignored as well, because exactPeriod
     * is only added inside the filter branch.
     */
    public DepositProductsRequest(boolean sample, DepositProductsHelperFilter filter) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        if (filter != null) {
            appendParameter("exactPeriod", sample);
            appendParameter("sum", filter.getAmount());
            appendParameter("currency", filter.getCurrencyCode());
            appendParameter("period", filter.getPeriod());
            appendParameter("reinforcement", filter.getReinforcement());
            appendParameter("withdraw", filter.getWithdraw());
            appendParameter("prolongation", filter.getProlongation());
            DepositProductsFilter.Capitalization capitalization = filter.getCapitalization();
            // The enum constant's name is sent, or null when no capitalization is chosen.
            appendParameter("capitalization",
                    capitalization == null ? null : capitalization.name());
            appendParameter("filialBankId", filter.getFilialBankId());
            // The period id is left out both when it is null and when it holds the literal text
            // "null", so neither reaches the server as a value.
            if (filter.getCapitalizationPeriodId() != null
                    && !filter.getCapitalizationPeriodId().equals("null")) {
                appendParameter("capitalizationPeriodId",
                        filter.getCapitalizationPeriodId());
            }
        }

    }

    public static final Parcelable.Creator<DepositProductsRequest> CREATOR
            = new Parcelable.Creator<DepositProductsRequest>() {
        @Override
        public DepositProductsRequest createFromParcel(Parcel in) {
            return new DepositProductsRequest(in);
        }

        @Override
        public DepositProductsRequest[] newArray(int size) {
            return new DepositProductsRequest[size];
        }
    };

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        final JSONObject jsonResponse = ErrorHandler.processErrors(response);
        // A missing response object or a missing array gives size 0 and an empty list instead of
        // an exception.
        final JSONArray jsonArray = jsonResponse == null
                ? null
                : jsonResponse.optJSONArray("depositProducts");
        final int size = jsonArray == null ? 0 : jsonArray.length();
        List<DepositProduct> list = new ArrayList<>(size);
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                DepositProduct object
                        = DepositProduct.parse(jsonArray.optJSONObject(i));
                // Entries for which DepositProduct.parse returns null are dropped, so an array of
                // three items with one that parses to null leaves two in the Bundle.
                if (object != null) list.add(object);
            }
        }
        final Bundle result = new Bundle();
        // The cast holds because list was created as an ArrayList above.
        result.putParcelableArrayList(URL, (ArrayList<? extends Parcelable>) list);
        return result;
    }

    private DepositProductsRequest(Parcel in) {
        super(in);
    }

}
