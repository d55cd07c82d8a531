/*
 * Loads PFM statistics for the selected bank over a date range and product type, all sent as
 * strings. parse() passes the processed body to PfmStats.parse and returns the result under the
 * generic "saved_bundle_data" key.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.PfmStats;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Используется для загрузки PFM статистики.
 */
public class GetPfmStats extends Request {

    public static final String URL = "json/getPfmStats";

    /**
     * The dates and type are passed through as given; no format is checked here. The type goes out
     * under the key "product".
     */
    public GetPfmStats(String dateFrom, String dateTo, String type) {
        super(URL, NetworkConnection.Method.POST);

        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("from", dateFrom);
        appendParameter("to", dateTo);
        appendParameter("product", type);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject body = ErrorHandler.processErrors(response);
        Bundle bundle = new Bundle();
        // Whatever processErrors returns, including null, is handed to PfmStats.parse.
        bundle.putParcelable("saved_bundle_data", PfmStats.parse(body));
        return bundle;
    }

    public static final Parcelable.Creator<GetPfmStats> CREATOR = new Parcelable.Creator<GetPfmStats>() {
        @Override
        public GetPfmStats createFromParcel(Parcel source) {return new GetPfmStats(source);}

        @Override
        public GetPfmStats[] newArray(int size) {return new GetPfmStats[size];}
    };

    /**
     * No fields of its own are kept, so restoring reads only the superclass state.
     */
    private GetPfmStats(Parcel in) {
        super(in);
    }

}
