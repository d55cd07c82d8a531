/*
 * Holds one exchange-rate row parsed from JSON: currency, buy and sale prices, amount bounds, the
 * cash flag and the unit the prices are quoted for. During parsing a display hint is built from
 * the cash flag and the bounds using application string resources. The hint is stored and
 * parcelled with the other fields, so a copy rebuilt from a Parcel keeps its text without
 * regenerating it.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;

/**
 * Entity for course converter between currencies (exchange rates).
 */
public class CourseValue implements Parcelable {
    private String currency;
    private String hint;
    private Double buy;
    private Double sale;
    private Double loBoundValue;
    private Double hiBoundValue;
    private boolean cashless;
    private Double unit;

    /**
     * Returns null for a null object and, when onlyTcs is set, for every row whose "cashless"
     * value is not true, so the caller only gets cashless rows.
     */
    protected static CourseValue parse(JSONObject json, boolean onlyTcs) throws JSONException {
        if (json == null) return null;
        boolean cashless = JsonParser.getBoolean(json, "cashless");
        if (onlyTcs && !cashless) return null;
        final CourseValue value = new CourseValue();
        value.currency = JsonParser.getNullableString(json, "currency");
        value.buy = JsonParser.getNullableDouble(json, "buy");
        value.cashless = JsonParser.getBoolean(json, "cashless");
        value.hiBoundValue = JsonParser.getNullableDouble(json, "hiBoundValue");
        value.loBoundValue = JsonParser.getNullableDouble(json, "loBoundValue");
        value.sale = JsonParser.getNullableDouble(json, "sale");
        value.unit = JsonParser.getNullableDouble(json, "unit");
        // Must run after the fields are filled, since the hint reads cashless, both bounds and
        // currency.
        value.generateHint(onlyTcs);
        return value;
    }

    private CourseValue() {
    }

    /**
     * The cash or non-cash label leads only when onlyTcs is false, each bound is added only if
     * positive, and a space is inserted only between parts, e.g. onlyTcs true with loBoundValue
     * 1000, no upper bound and currency "USD" gives the "over" label, the formatted 1000 and
     * "USD".
     */
    private void generateHint(boolean onlyTcs) {
        final StringBuilder hints = new StringBuilder();
        // Relies on FakturaApp.getContext() returning a context, so parse cannot run before the
        // application provides one.
        final Context context = FakturaApp.getContext();
        if (!onlyTcs) hints.append(context
                .getString(cashless ? R.string.non_cash : R.string.cash));
        if (loBoundValue != null && loBoundValue > 0) {
            if (hints.length() != 0) hints.append(" ");
            hints.append(context.getString(R.string.over)).append(" ")
                    .append(NumberUtils.formatSum(loBoundValue)).append(" ")
                    .append(currency);
        }
        if (hiBoundValue != null && hiBoundValue > 0) {
            if (hints.length() != 0) hints.append(" ");
            hints.append(context.getString(R.string.up_to)).append(" ")
                    .append(NumberUtils.formatSum(hiBoundValue)).append(" ")
                    .append(currency);
        }
        // If nothing applies, such as onlyTcs true with no positive bounds, the hint is an empty
        // string, not null.
        hint = hints.toString();
    }

    /**
     * @return String currency name
     */
    public String getCurrency() {
        return currency;
    }

    public String getHint() {
        return hint;
    }

    /**
     * Course, purchase
     *
     * @return Double
     */
    public Double getBuy() {
        return buy;
    }

    /**
     * Course, sale
     *
     * @return Double
     */
    public Double getSale() {
        return sale;
    }

    /**
     * Order mirrors writeToParcel; nullable Doubles go through readValue, which keeps nulls, and
     * cashless is true only for byte 1.
     */
    private CourseValue(Parcel in) {
        currency = in.readString();
        hint = in.readString();
        buy = (Double) in.readValue(null);
        sale = (Double) in.readValue(null);
        loBoundValue = (Double) in.readValue(null);
        hiBoundValue = (Double) in.readValue(null);
        cashless = in.readByte() == 1;
        unit = (Double) in.readValue(null);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(currency);
        dest.writeString(hint);
        dest.writeValue(buy);
        dest.writeValue(sale);
        dest.writeValue(loBoundValue);
        dest.writeValue(hiBoundValue);
        dest.writeByte((byte) (cashless ? 1 : 0));
        dest.writeValue(unit);
    }

    /**
     * Цена за количество валюты. То есть цена unit единиц валюты $.
     * @return unit
     */
    public Double getUnit() {
        return unit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CourseValue> CREATOR = new Creator<CourseValue>() {
        @Override
        public CourseValue createFromParcel(Parcel in) {
            return new CourseValue(in);
        }

        @Override
        public CourseValue[] newArray(int size) {
            return new CourseValue[size];
        }
    };
}
