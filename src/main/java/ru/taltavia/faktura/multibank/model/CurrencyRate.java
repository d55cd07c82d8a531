/*
 * Exchange-rate entry for one currency, parsed from JSON in one of two shapes. A central-bank
 * entry keeps a single nullable cb value. Any other entry keeps a list of CourseValue items. The
 * isCb argument chosen at parse time decides which field is filled and which stays null. getCode
 * decorates the raw code with the unit of the first value, and the whole object can be passed
 * between components through a Parcel.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class CurrencyRate implements Parcelable {

    private Currency currency;
    private Double cb;
    private boolean isCb;
    private String code;
    private List<CourseValue> values;

    /**
     * Returns null for a null object. The nested currency is never null, because Currency.parse
     * yields an empty instance when the key is absent.
     */
    public static CurrencyRate parse(JSONObject jsonObject, boolean isCb, boolean useRoundedRates) throws JSONException {
        if (jsonObject == null) return null;
        CurrencyRate rate = new CurrencyRate();
        rate.currency = Currency.parse(jsonObject.optJSONObject("currency"));
        rate.code = JsonParser.getNullableString(jsonObject, "code");
        // In the central-bank branch values stays null and getValues() returns null, so getCode()
        // returns the bare code.
        if (isCb) {
            rate.cb = JsonParser.getNullableDouble(jsonObject, "cb");
            rate.isCb = true;
        } else {
            JSONArray ratesArray = jsonObject.optJSONArray("values");
            // A missing "values" array gives an empty list rather than null.
            int size = ratesArray == null ? 0 : ratesArray.length();
            rate.values = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                CourseValue values =
                        CourseValue.parse(ratesArray.optJSONObject(i), useRoundedRates);
                // Entries that CourseValue.parse rejects by returning null are dropped, so the
                // list can be shorter than the JSON array.
                if (values != null) {
                    rate.values.add(values);
                }
            }
        }
        return rate;
    }

    private CurrencyRate() {
    }

    public Double getCb() {
        return cb;
    }

    public String getCode() {
        // Prefixes the integer part of the first value's unit when it is not 1. For example unit
        // 100 with code "X" gives "100 X", while unit 1 gives just "X".
        return getValues() != null && !getValues().isEmpty() && getValues().get(0).getUnit() != null
                && getValues().get(0).getUnit().doubleValue() != 1
                ? getValues().get(0).getUnit().intValue() + " " + code
                : code;
    }

    public Currency getCurrency() {
        return currency;
    }

    public boolean isCb() {
        return isCb;
    }

    public List<CourseValue> getValues() {
        return values;
    }

    /**
     * Reads in the same order writeToParcel writes: currency, cb, flag, code, values.
     */
    protected CurrencyRate(Parcel in) {
        currency = in.readParcelable(Currency.class.getClassLoader());
        cb = (Double) in.readValue(null);
        isCb = in.readByte() == 1;
        code = in.readString();
        values = in.createTypedArrayList(CourseValue.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(currency, flags);
        // writeValue keeps a null cb distinct from zero, which a primitive writeDouble could not.
        dest.writeValue(cb);
        dest.writeByte((byte) (isCb ? 1 : 0));
        dest.writeString(code);
        // A null values list, as in central-bank entries, comes back as null from
        // createTypedArrayList.
        dest.writeTypedList(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CurrencyRate> CREATOR = new Creator<CurrencyRate>() {
        @Override
        public CurrencyRate createFromParcel(Parcel in) {
            return new CurrencyRate(in);
        }

        @Override
        public CurrencyRate[] newArray(int size) {
            return new CurrencyRate[size];
        }
    };

}
