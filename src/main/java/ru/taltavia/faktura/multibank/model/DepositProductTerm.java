/*
 * Parses one currency's deposit conditions from JSON and carries them as a Parcelable: currency,
 * minimum and maximum amounts with their currencies, maximum rate, amount intervals and additional
 * text lines. Each AmountInterval holds a list of Period objects, and each Period gives a rate for
 * a span of days. In both nested types a zero bound from JSON is turned into null, so it is
 * treated as absent. DepositOpenServiceForm uses hasStaticDepositAmount and getMinDepositAmount to
 * pre-fill a fixed amount.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.StringUtils;

public class DepositProductTerm implements Parcelable {
    private Currency currency;
    private Double minDepositAmount;
    private Currency minDepositCurrency;
    private Double maxDepositAmount;
    private Currency maxDepositCurrency;
    private Double maxRate;
    private List<AmountInterval> amountIntervals;
    private List<String> additionals;

    /**
     * A null JSON object yields null, which DepositProduct.addTerm then skips.
     */
    public static DepositProductTerm parse(JSONObject json) {
        return json == null ? null : new DepositProductTerm(json);
    }

    /**
     * Each currency is parsed from its own nested object under its own key.
     */
    protected DepositProductTerm(JSONObject json) {
        currency = Currency.parse(json.optJSONObject("currency"));
        minDepositAmount = JsonParser.getNullableDouble(json, "minDepositAmount");
        minDepositCurrency = Currency.parse(json.optJSONObject("minDepositCurrency"));
        maxDepositAmount = JsonParser.getNullableDouble(json, "maxDepositAmount");
        maxDepositCurrency = Currency.parse(json.optJSONObject("maxDepositCurrency"));
        maxRate = JsonParser.getNullableDouble(json, "maxRate");

        JSONArray jsonArray = json.optJSONArray("amountIntervals");
        int len = jsonArray == null ? 0 : jsonArray.length();
        for (int i = 0; i < len; i++) {
            // Items that are not objects parse to null and are skipped by addAmountInterval.
            addAmountInterval(AmountInterval.parse(jsonArray.optJSONObject(i)));
        }
        jsonArray = json.optJSONArray("additionals");
        len = jsonArray == null ? 0 : jsonArray.length();
        for (int i = 0; i < len; i++) {
            // Empty strings are skipped by addAdditional. additionals stays null when nothing
            // remains.
            addAdditional(jsonArray.optString(i));
        }
    }

    private void addAmountInterval(AmountInterval interval) {
        if (interval == null) {
            return;
        }
        if (amountIntervals == null) {
            amountIntervals = new ArrayList<>();
        }
        amountIntervals.add(interval);
    }

    private void addAdditional(String additional) {
        if (TextUtils.isEmpty(additional)) {
            return;
        }
        if (additionals == null) {
            additionals = new ArrayList<>();
        }
        additionals.add(additional);
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getCurrencyCode() {
        return currency == null ? null : currency.getCode();
    }

    /**
     * True only when the min and max currencies both equal the term currency and the two amounts
     * are present and equal by NumberUtils.equals. For example, min 50000 and max 50000 give true,
     * while a max of 1000000 or a null max gives false.
     */
    public boolean hasStaticDepositAmount() {
        return currency != null
                && currency.equals(minDepositCurrency)
                && currency.equals(maxDepositCurrency)
                && minDepositAmount != null
                && maxDepositAmount != null
                && NumberUtils.equals(minDepositAmount.doubleValue(), maxDepositAmount.doubleValue());
    }

    public Double getMinDepositAmount() {
        return minDepositAmount;
    }

    public Currency getMinDepositCurrency() {
        return minDepositCurrency;
    }

    public Double getMaxRate() {
        return maxRate;
    }

    public List<AmountInterval> getAmountIntervals() {
        return amountIntervals;
    }

    public List<String> getAdditionals() {
        return additionals;
    }

    public static class AmountInterval implements Parcelable {
        private Double minAmount;
        private Double maxAmount;
        private List<Period> periods;

        public static AmountInterval parse(JSONObject json) {
            return json == null ? null : new AmountInterval(json);
        }

        /**
         * A zero bound counts as no bound. For example, minAmount 0 and maxAmount 100000 are
         * stored as null and 100000.
         */
        AmountInterval(JSONObject json) {
            minAmount = JsonParser.getNullableDouble(json, "minAmount");
            if (minAmount != null && minAmount == 0) {
                minAmount = null;
            }
            maxAmount = JsonParser.getNullableDouble(json, "maxAmount");
            if (maxAmount != null && maxAmount == 0) {
                maxAmount = null;
            }
            JSONArray jsonArray = json.optJSONArray("periods");
            int len = jsonArray == null ? 0 : jsonArray.length();
            for (int i = 0; i < len; i++) {
                // Intervals read their period bounds from the "start" and "end" keys. The rate key
                // is always "rate".
                addPeriod(Period.parse(jsonArray.optJSONObject(i), "start", "end"));
            }
        }

        /**
         * periods is created lazily and stays null when there are no valid period objects.
         */
        private void addPeriod(Period period) {
            if (period == null) {
                return;
            }
            if (periods == null) {
                periods = new ArrayList<>();
            }
            periods.add(period);
        }

        public Double getMaxAmount() {
            return maxAmount;
        }

        public Double getMinAmount() {
            return minAmount;
        }

        public List<Period> getPeriods() {
            return periods;
        }

        // region [PARCELABLE]
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The read order must match writeToParcel. readValue keeps null bounds as null.
         */
        private AmountInterval(Parcel in) {
            minAmount = (Double) in.readValue(null);
            maxAmount = (Double) in.readValue(null);
            periods = in.createTypedArrayList(Period.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(minAmount);
            dest.writeValue(maxAmount);
            dest.writeTypedList(periods);
        }

        public static final Creator<AmountInterval> CREATOR = new Creator<AmountInterval>() {
            @Override
            public AmountInterval createFromParcel(Parcel in) {
                return new AmountInterval(in);
            }

            @Override
            public AmountInterval[] newArray(int size) {
                return new AmountInterval[size];
            }
        };
        // endregion
    }

    public static class Period implements Parcelable {
        private Integer start;
        private Integer end;
        /**
         * rate is public and can also be read through getRate.
         */
        public Double rate;

        public static Period parse(JSONObject json, String startName, String endName) {
            return json == null ? null : new Period(json, startName, endName);
        }

        /**
         * As in AmountInterval, a zero start or end is stored as null.
         */
        Period(JSONObject json, String startName, String endName) {
            start = JsonParser.getNullableInteger(json, startName);
            if (start != null && start == 0) {
                start = null;
            }
            end = JsonParser.getNullableInteger(json, endName);
            if (end != null && end == 0) {
                end = null;
            }
            rate = JsonParser.getNullableDouble(json, "rate");
        }

        /**
         * True when both bounds are absent, including when both were 0 in the JSON.
         */
        public boolean isEmptyPeriod() {
            return start == null && end == null;
        }

        /**
         * With both bounds set, equal values print once and different values print as a range. For
         * example, 31 and 31 give "31", while 31 and 90 give "31 - 90". When only one bound is
         * set, StringUtils.generateFromTo builds the text.
         */
        public String getPeriod(Context context) {
            if (start == null && end == null) {
                return null;
            } else if (start != null && end != null) {
                return start.intValue() == end.intValue() ? NumberUtils.formatInteger(start) : NumberUtils.formatInteger(start) + " - " + NumberUtils.formatInteger(end);
            } else {
                return StringUtils.generateFromTo(context, start, end);
            }
        }

        public Double getRate() {
            return rate;
        }

        // region [PARCELABLE]
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Reads start, end and rate in the order writeToParcel writes them, keeping nulls.
         */
        private Period(Parcel in) {
            start = (Integer) in.readValue(null);
            end = (Integer) in.readValue(null);
            rate = (Double) in.readValue(null);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(start);
            dest.writeValue(end);
            dest.writeValue(rate);
        }

        public static final Creator<Period> CREATOR = new Creator<Period>() {
            @Override
            public Period createFromParcel(Parcel in) {
                return new Period(in);
            }

            @Override
            public Period[] newArray(int size) {
                return new Period[size];
            }
        };
        // endregion
    }
    // region [PARCELABLE]
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are read in the same order writeToParcel writes them. Each Currency is read with its
     * own class loader.
     */
    protected DepositProductTerm(Parcel in) {
        currency = in.readParcelable(Currency.class.getClassLoader());
        minDepositAmount = (Double) in.readValue(null);
        minDepositCurrency = in.readParcelable(Currency.class.getClassLoader());
        maxDepositAmount = (Double) in.readValue(null);
        maxDepositCurrency = in.readParcelable(Currency.class.getClassLoader());
        maxRate = (Double) in.readValue(null);
        amountIntervals = in.createTypedArrayList(AmountInterval.CREATOR);
        // A null list written by writeStringList comes back as null, just as the typed list above
        // does.
        additionals = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(currency, flags);
        dest.writeValue(minDepositAmount);
        dest.writeParcelable(minDepositCurrency, flags);
        dest.writeValue(maxDepositAmount);
        dest.writeParcelable(maxDepositCurrency, flags);
        dest.writeValue(maxRate);
        dest.writeTypedList(amountIntervals);
        dest.writeStringList(additionals);
    }

    public static final Creator<DepositProductTerm> CREATOR = new Creator<DepositProductTerm>() {
        @Override
        public DepositProductTerm createFromParcel(Parcel in) {
            return new DepositProductTerm(in);
        }

        @Override
        public DepositProductTerm[] newArray(int size) {
            return new DepositProductTerm[size];
        }
    };
    // endregion
}
