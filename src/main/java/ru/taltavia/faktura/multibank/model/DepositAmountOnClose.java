/*
 * Holds what a deposit pays out on closing: one Amount per currency plus an optional comment,
 * parsed from JSON and passed around as a Parcelable. The outer parse rejects null input, then the
 * private constructor walks the amounts array, parsing each element with Amount.parse. addAmount
 * drops null results and creates the list lazily, so getAmounts returns null rather than an empty
 * list when nothing was added. The nested Amount stores its nullable sums as Double objects and
 * writes them as values, so a null sum survives a round trip through a Parcel.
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

public class DepositAmountOnClose implements Parcelable {
    private ArrayList<Amount> amounts;
    private String comment;

    public static DepositAmountOnClose parse(JSONObject json) throws JSONException {
        if (json == null) return null;

        return new DepositAmountOnClose(json);
    }

    /**
     * getJSONObject throws JSONException when an element is not an object, which aborts the whole
     * parse.
     */
    private DepositAmountOnClose(JSONObject json) throws JSONException {
        JSONArray amountsJson = json.optJSONArray("amounts");
        // A missing array is treated as zero elements.
        int amountsCount = amountsJson == null ? 0 : amountsJson.length();
        for (int i = 0; i < amountsCount; i++) {
            addAmount(Amount.parse(amountsJson.getJSONObject(i)));
        }
        comment = JsonParser.getNullableString(json, "comment");
    }

    private void addAmount(Amount amount) {
        if (amount == null) return;

        // The list is created only when the first non-null amount arrives, with room for five
        // entries.
        if (amounts == null) amounts = new ArrayList<>(5);
        amounts.add(amount);
    }

    public List<Amount> getAmounts() {
        return amounts;
    }

    public String getComment() {
        return comment;
    }

    private DepositAmountOnClose(Parcel in) {
        // Uses the list form that pairs with writeTypedList, so a null amounts list is restored as
        // null.
        amounts = in.createTypedArrayList(Amount.CREATOR);
        comment = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(amounts);
        dest.writeString(comment);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DepositAmountOnClose> CREATOR = new Creator<DepositAmountOnClose>() {
        @Override
        public DepositAmountOnClose createFromParcel(Parcel in) {
            return new DepositAmountOnClose(in);
        }

        @Override
        public DepositAmountOnClose[] newArray(int size) {
            return new DepositAmountOnClose[size];
        }
    };

    public static class Amount implements Parcelable {
        private Currency currency;
        private Double amount;
        private Double interest;
        private Double withholdingTax;
        private Double total;

        /**
         * Returns null for a null object, and addAmount then skips that null result.
         */
        public static Amount parse(JSONObject json) {
            if (json == null) return null;

            return new Amount(json);
        }

        Amount(JSONObject json) {
            currency = Currency.parse(json.optJSONObject("currency"));
            amount = JsonParser.getNullableDouble(json, "amount");
            interest = JsonParser.getNullableDouble(json, "interest");
            withholdingTax = JsonParser.getNullableDouble(json, "withholdingTax");
            total = JsonParser.getNullableDouble(json, "total");
        }

        private Amount(Parcel in) {
            currency = in.readParcelable(Currency.class.getClassLoader());
            // readValue and writeValue carry a type tag with each value, so a missing sum stays
            // null instead of turning into zero.
            amount = (Double) in.readValue(null);
            interest = (Double) in.readValue(null);
            withholdingTax = (Double) in.readValue(null);
            total = (Double) in.readValue(null);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(currency, flags);
            dest.writeValue(amount);
            dest.writeValue(interest);
            dest.writeValue(withholdingTax);
            dest.writeValue(total);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Amount> CREATOR = new Creator<Amount>() {
            @Override
            public Amount createFromParcel(Parcel in) {
                return new Amount(in);
            }

            @Override
            public Amount[] newArray(int size) {
                return new Amount[size];
            }
        };

        public Currency getCurrency() {
            return currency;
        }

        public Double getAmount() {
            return amount;
        }

        public Double getInterest() {
            return interest;
        }

        public Double getWithholdingTax() {
            return withholdingTax;
        }

        public Double getTotal() {
            return total;
        }
    }
}
