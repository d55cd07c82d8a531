/*
 * Holds the opening-screen data of a credit application (state, amount, currency and pprId),
 * builds it from an API JSON object and passes it between Android components as a Parcelable. Each
 * field may stay null. parse fills the fields through the protected no-argument constructor. The
 * Parcel constructor must read the fields in the same order that writeToParcel writes them, with a
 * flag byte before each boxed number.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

/**
 * Класс заявки на кредит. Содержит стартовые данные отображаемые на первом экране.
 */
public class CreditApplicationOnMain implements Parcelable {

    protected CreditState state;
    protected Double amount;
    protected Currency currency;
    private Long pprId;

    /**
     * @param json объект получаемый с API
     * @return модель, либо null, если json равен null
     */
    public static CreditApplicationOnMain parse(JSONObject json) {
        // A null JSON object gives a null model, not an empty one, so callers must check the
        // result.
        if (json == null) {
            return null;
        }

        CreditApplicationOnMain model = new CreditApplicationOnMain();
        model.state = CreditState.parse(json.optJSONObject("state"));
        model.amount = JsonParser.getNullableDouble(json, "amount");
        model.currency = Currency.parseAllowNull(json.optJSONObject("currency"));
        model.pprId = JsonParser.getNullableLong(json, "pprId");
        return model;
    }

    /**
     * Leaves every field null. parse is the only code shown that fills the fields after calling
     * it.
     */
    protected CreditApplicationOnMain() {
    }

    public CreditState getState() {
        return state;
    }

    public Double getAnyAmount() {
        return amount;
    }

    public Currency getAnyCurrency() {
        return currency;
    }

    public Long getPprId() {
        return pprId;
    }

    protected CreditApplicationOnMain(Parcel in) {
        state = in.readParcelable(CreditState.class.getClassLoader());
        // A zero flag byte means writeToParcel found amount null and wrote no double after it. Any
        // other value means a double follows.
        if (in.readByte() == 0) {
            amount = null;
        } else {
            amount = in.readDouble();
        }
        // currency is read between the two flagged numbers because writeToParcel writes it in that
        // position. Changing the order here without changing it there would misread every later
        // field.
        currency = in.readParcelable(Currency.class.getClassLoader());
        if (in.readByte() == 0) {
            pprId = null;
        } else {
            pprId = in.readLong();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(state, flags);
        // Parcel has no boxed Double, so null is encoded with a flag. For example, a null amount
        // writes only 0, while 1500.0 writes 1 and then 1500.0.
        if (amount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(amount);
        }
        dest.writeParcelable(currency, flags);
        // pprId uses the same flag scheme as amount, so a null id survives the round trip instead
        // of becoming 0.
        if (pprId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(pprId);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CreditApplicationOnMain> CREATOR = new Creator<CreditApplicationOnMain>() {
        @Override
        public CreditApplicationOnMain createFromParcel(Parcel in) {
            return new CreditApplicationOnMain(in);
        }

        @Override
        public CreditApplicationOnMain[] newArray(int size) {
            return new CreditApplicationOnMain[size];
        }
    };
}
