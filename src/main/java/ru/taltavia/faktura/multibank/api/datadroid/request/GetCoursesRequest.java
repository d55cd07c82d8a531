/*
 * Requests currency exchange rates in rubles for the current date, with an optional bic and flags
 * for info blocks and personal rates. parse turns the "rates" array into CurrencyRate objects,
 * telling CurrencyRate.parse whether a bic was given and whether only cashless rates are wanted,
 * and also parses the optional "infoBlock" object. Both bic and onlyCashless are written to the
 * Parcel and read back in the same order, so a rebuilt request parses replies the same way.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.CurrencyRate;
import ru.taltavia.faktura.multibank.model.InfoBlock;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.TimeUtils;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetCoursesRequest extends Request {
    public static final String URL = "json/courses";
    public static final String BUNDLE_EXTRA_CURRENCY_RATE_RESPONSE = "com.ftc.faktura.extra.CurrencyRateResponse";
    private static final String RATES = "rates";
    /**
     * Bundle key for the parsed InfoBlock; its text matches the JSON key read in parse.
     */
    public static final String INFO_BLOCK = "infoBlock";

    /**
     * Stays null when no bic is passed; parse then calls CurrencyRate.parse with true as its
     * second argument.
     */
    private String bic;
    private boolean onlyCashless;

    public GetCoursesRequest(String bic, boolean isOnlyCashless, boolean isShowInfoBlocks) {
        super(URL, NetworkConnection.Method.POST);
        // With a null bic the "bic" parameter is not sent at all, instead of being sent as an
        // empty value.
        if (bic != null) {
            this.bic = bic;
            appendParameter("bic", bic);
        }
        // The date is taken when the request is built, formatted by TimeUtils.formatServerDate.
        appendParameter("date", TimeUtils.formatServerDate(new Date()));
        appendParameter("isPersonal", true);
        appendParameter("isShowInfoBlocks", isShowInfoBlocks);
        appendParameter("appCode", FakturaApp.getApplicationCode());
        appendParameter("currency", "rub");
        this.onlyCashless = isOnlyCashless;
    }

    /**
     * @return ArrayList of {@link ru.taltavia.faktura.multibank.model.CurrencyRate}
     */
    @Override
    public Bundle parse(String input) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(input);
        JSONArray currencyRates = json == null ? null : json.optJSONArray(RATES);
        ArrayList<CurrencyRate> rates;
        // A null reply or a missing "rates" key gives an empty list, so the Bundle never holds a
        // null rate list.
        if (currencyRates != null) {
            rates = new ArrayList<>(currencyRates.length());
            for (int i = 0; i < currencyRates.length(); i++) {
                // For example, new GetCoursesRequest(null, true, false) parses every rate with
                // (element, true, true); rates that parse to null are skipped.
                CurrencyRate rate = CurrencyRate.parse(currencyRates.optJSONObject(i), bic == null, onlyCashless);
                if (rate != null) {
                    rates.add(rate);
                }
            }
        } else {
            rates = new ArrayList<>(0);
        }

        JSONObject jsonInfoBlock = json != null ? json.optJSONObject("infoBlock") : null;
        // InfoBlock.parse is called even when the object is absent, so its own null handling
        // decides what goes into the Bundle.
        InfoBlock infoBlock = InfoBlock.parse(jsonInfoBlock);

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(BUNDLE_EXTRA_CURRENCY_RATE_RESPONSE, rates);
        bundle.putParcelable(INFO_BLOCK, infoBlock);
        return bundle;
    }

    public static final Parcelable.Creator<GetCoursesRequest> CREATOR = new Parcelable.Creator<GetCoursesRequest>() {
        public GetCoursesRequest createFromParcel(Parcel in) {
            return new GetCoursesRequest(in);
        }

        public GetCoursesRequest[] newArray(int size) {
            return new GetCoursesRequest[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Parcel allows a null string here, so an absent bic survives the round trip as null.
        dest.writeString(bic);
        // The boolean is stored as a byte, 1 or 0, and read back by comparing with 1.
        dest.writeByte((byte) (onlyCashless ? 1 : 0));
    }

    private GetCoursesRequest(Parcel in) {
        super(in);
        bic = in.readString();
        // The reads follow the write order, bic then the flag; changing one side without the other
        // corrupts the restored request.
        onlyCashless = in.readByte() == 1;
    }
}
