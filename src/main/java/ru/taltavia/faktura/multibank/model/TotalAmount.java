/*
 * Represents one sum of money with its currency. It is parsed from JSON, formatted for display and
 * parcelable. TotalsInfo keeps a list of these.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.NumberUtils;

public class TotalAmount implements Parcelable {
    private double amount;
    private Currency currency;

    /**
     * Returns null for null JSON or when "amount" is absent, so a TotalAmount always carries a
     * parsed amount. The currency is whatever Currency.parse makes of the optional "currency"
     * object.
     */
    public static TotalAmount parse(JSONObject jtotal) {
        if (jtotal == null)
            return null;

        Double amount = JsonParser.getNullableDouble(jtotal, "amount");
        return amount != null ? new TotalAmount(amount, Currency.parse(jtotal.optJSONObject("currency"))) : null;
    }

    public double getAmount() {
        return amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    /**
     * The zero test goes through NumberUtils instead of comparing the double with ==.
     */
    public boolean isZero() {
        return NumberUtils.isZero(this.amount);
    }

    /**
     * Joins the formatted number, a single space only when withSpace is true, and the currency
     * text from SumTextView.formatCurrency.
     */
    public String formatTotalAmount(boolean withSpace) {
        return NumberUtils.formatSum(this.amount) + (withSpace ? " " : "") + SumTextView.formatCurrency(currency, false);
    }

    public TotalAmount(double amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
    }

    /**
     * Reads the amount and then the currency, the order writeToParcel writes them in.
     */
    private TotalAmount(Parcel in) {
        this.amount = in.readDouble();
        this.currency = in.readParcelable(Currency.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.amount);
        dest.writeParcelable(this.currency, flags);
    }

    public static final Creator<TotalAmount> CREATOR = new Creator<TotalAmount>() {
        @Override
        public TotalAmount createFromParcel(Parcel source) {
            return new TotalAmount(source);
        }

        @Override
        public TotalAmount[] newArray(int size) {
            return new TotalAmount[size];
        }
    };
}
