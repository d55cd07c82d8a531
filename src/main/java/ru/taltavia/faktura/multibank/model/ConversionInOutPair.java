/*
 * Identifies a conversion direction within one bank as the triple of bank id, source currency and
 * target currency. equals and hashCode compare all three, so the pair can serve as a key in
 * hash-based collections. The rounding accessors forward to the currencies and need both to be
 * non-null.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ConversionInOutPair implements Parcelable {
    private long bankId;
    private Currency fromCurrency;
    private Currency toCurrency;

    public ConversionInOutPair(long bankId, Currency fromCurrency, Currency toCurrency) {
        this.bankId = bankId;
        this.fromCurrency = fromCurrency;
        this.toCurrency = toCurrency;
    }

    public long getBankId() {
        return bankId;
    }

    public Currency getFromCurrency() {
        return fromCurrency;
    }

    public Currency getToCurrency() {
        return toCurrency;
    }

    /**
     * Requires fromCurrency to be non-null; the constructor does not check it.
     */
    public int getFromRoundDecimals() {
        return fromCurrency.getRoundDecimals();
    }

    public int getToRoundDecimals() {
        return toCurrency.getRoundDecimals();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConversionInOutPair inOutPair = (ConversionInOutPair) o;

        // Both currencies are compared with Currency.equals, and two null currencies count as
        // equal.
        if (bankId != inOutPair.bankId) return false;
        if (fromCurrency != null ? !fromCurrency.equals(inOutPair.fromCurrency) : inOutPair.fromCurrency != null)
            return false;
        return toCurrency != null ? toCurrency.equals(inOutPair.toCurrency) : inOutPair.toCurrency == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its halves, e.g. bankId 4294967297 (high half
        // 1, low half 1) gives 0 before the currency terms.
        int result = (int) (bankId ^ (bankId >>> 32));
        result = 31 * result + (fromCurrency != null ? fromCurrency.hashCode() : 0);
        result = 31 * result + (toCurrency != null ? toCurrency.hashCode() : 0);
        return result;
    }


    /**
     * Reads in the same order writeToParcel writes: id, source currency, target currency.
     */
    private ConversionInOutPair(Parcel in) {
        bankId = in.readLong();
        fromCurrency = in.readParcelable(Currency.class.getClassLoader());
        toCurrency = in.readParcelable(Currency.class.getClassLoader());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(bankId);
        dest.writeParcelable(fromCurrency, flags);
        dest.writeParcelable(toCurrency, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ConversionInOutPair> CREATOR = new Creator<ConversionInOutPair>() {
        @Override
        public ConversionInOutPair createFromParcel(Parcel in) {
            return new ConversionInOutPair(in);
        }

        @Override
        public ConversionInOutPair[] newArray(int size) {
            return new ConversionInOutPair[size];
        }
    };
}
