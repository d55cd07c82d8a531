/*
 * Collects the rate spans for the source side ("ratesFrom") and target side ("ratesTo") of a
 * conversion. parse fills the two lists from JSON, and the parcel methods write and read them as
 * typed lists in the same order.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity ConversionRates.
 */

public class ConversionRates implements Parcelable {
    /**
     * Created eagerly, so both lists are never null; the getters return these same live lists,
     * which parse and the parcel constructor fill in place.
     */
    private List<ConversionRateSpan> fromSpans = new ArrayList<>();
    private List<ConversionRateSpan> toSpans = new ArrayList<>();

    public ConversionRates() {
    }

    private ConversionRates(Parcel in) {
        // readTypedList appends into the already created lists, so they must be initialised before
        // this constructor runs.
        in.readTypedList(fromSpans, ConversionRateSpan.CREATOR);
        in.readTypedList(toSpans, ConversionRateSpan.CREATOR);
    }

    /**
     * A null JSON object gives empty lists; an array element that is not an object makes
     * getJSONObject throw, and the whole parse fails instead of skipping that element.
     */
    public static ConversionRates parse(JSONObject json) throws JSONException {
        ConversionRates rates = new ConversionRates();
        if (json == null) return rates;
        JSONArray fromArray = json.optJSONArray("ratesFrom");
        if (fromArray != null) {
            List<ConversionRateSpan> fromList = rates.getFromSpans();
            for (int i = 0; i < fromArray.length(); ++i) {
                fromList.add(ConversionRateSpan.parse(fromArray.getJSONObject(i)));
            }
        }
        JSONArray toArray = json.optJSONArray("ratesTo");
        if (toArray != null) {
            List<ConversionRateSpan> toList = rates.getToSpans();
            for (int i = 0; i < toArray.length(); ++i) {
                toList.add(ConversionRateSpan.parse(toArray.getJSONObject(i)));
            }
        }
        return rates;
    }

    public List<ConversionRateSpan> getFromSpans() {
        return fromSpans;
    }

    public List<ConversionRateSpan> getToSpans() {
        return toSpans;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(fromSpans);
        dest.writeTypedList(toSpans);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ConversionRates> CREATOR = new Creator<ConversionRates>() {
        @Override
        public ConversionRates createFromParcel(Parcel in) {
            return new ConversionRates(in);
        }

        @Override
        public ConversionRates[] newArray(int size) {
            return new ConversionRates[size];
        }
    };
}
