/*
 * Holds a commission and a total amount, each with an optional currency, parsed from a JSON object
 * and passed between components as a Parcelable. The getters substitute 0 for missing amounts and
 * RUB for missing currencies. isFilled tells whether a JSON object was actually parsed.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import static ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser.getNullableDouble;
import static ru.taltavia.faktura.multibank.model.Currency.RUB;

public class Commission implements Parcelable {

    public static final Creator<Commission> CREATOR = new Creator<Commission>() {
        @Override
        public Commission createFromParcel(final Parcel in) {
            return new Commission(in);
        }

        @Override
        public Commission[] newArray(final int size) {
            return new Commission[size];
        }
    };
    /**
     * True only after parse received a non-null object, or after a parcel restored it as true; the
     * public constructor leaves it false.
     */
    private boolean isFilled;
    private Double commissionAmount;
    private Currency commissionCurrency;
    private Double totalAmount;
    private Currency totalCurrency;

    /**
     * Each nullable Double is preceded by a presence byte, 0 for null and 1 for a value. The read
     * order here must mirror writeToParcel exactly.
     */
    protected Commission(final Parcel in) {
        if (in.readByte() == 0) {
            commissionAmount = null;
        } else {
            commissionAmount = in.readDouble();
        }
        commissionCurrency = in.readParcelable(Currency.class.getClassLoader());
        if (in.readByte() == 0) {
            totalAmount = null;
        } else {
            totalAmount = in.readDouble();
        }
        totalCurrency = in.readParcelable(Currency.class.getClassLoader());
        isFilled = in.readByte() == 1;
    }

    /**
     * Sets only the total. Commission and currencies stay null until parse fills them, so until
     * then the getters fall back to 0 and RUB.
     */
    public Commission(final Double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public double getCommissionAmount() {
        return commissionAmount == null ? 0. : commissionAmount;
    }

    public Currency getCommissionCurrency() {
        return commissionCurrency == null ? RUB : commissionCurrency;
    }

    public double getTotalAmount() {
        return totalAmount == null ? 0. : totalAmount;
    }

    public Currency getTotalCurrency() {
        return totalCurrency == null ? RUB : totalCurrency;
    }

    public static Commission parse(final JSONObject jsonObject) {
        // A null object still yields a Commission, with zero amounts from the getters and isFilled
        // false. A non-null object sets isFilled even when every key is missing.
        Commission result = new Commission(jsonObject == null ? null : getNullableDouble(jsonObject, "totalAmount"));
        if (jsonObject != null) {
            result.commissionAmount = getNullableDouble(jsonObject, "commissionAmount");
            result.commissionCurrency = Currency.parseAllowNull(jsonObject.optJSONObject("commissionCurrency"));
            result.totalCurrency = Currency.parseAllowNull(jsonObject.optJSONObject("totalCurrency"));
            result.isFilled = true;
        }
        return result;
    }

    public boolean isFilled() {
        return isFilled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        if (commissionAmount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(commissionAmount);
        }
        dest.writeParcelable(commissionCurrency, flags);
        if (totalAmount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(totalAmount);
        }
        dest.writeParcelable(totalCurrency, flags);
        // isFilled is written last, matching the final read in the Parcel constructor.
        dest.writeByte((byte) (isFilled ? 1 : 0));
    }
}
