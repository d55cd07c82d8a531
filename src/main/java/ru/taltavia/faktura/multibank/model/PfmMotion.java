/*
 * Holds one money movement of an operation: date, amount, currency, payer and payee with their
 * accounts, and short and full detail text. An instance is built either from a JSON object through
 * parse or restored from a Parcel through CREATOR. The Parcel constructor and writeToParcel must
 * handle the same fields in the same order. The display getters turn the raw fields into ready
 * strings: payer and payee each join a name and an account, and the top and bottom strings give
 * trimmed detail text, or "" when it is null.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class PfmMotion implements Parcelable {
    /**
     * Android calls this to rebuild motions from a Parcel, including the typed list that
     * PfmOperation writes for its motions.
     */
    public static final Creator<PfmMotion> CREATOR = new Creator<PfmMotion>() {
        @Override
        public PfmMotion createFromParcel(Parcel in) {
            return new PfmMotion(in);
        }

        @Override
        public PfmMotion[] newArray(int size) {
            return new PfmMotion[size];
        }
    };
    protected String date;
    protected Double amount;
    protected Currency currency;
    protected String shortDetail;
    protected String detail;
    private String payer;
    private String payerAccount;
    private String payee;
    private String payeeAccount;

    /**
     * Each field is read from the JSON key of the same name, and currency comes from the nested
     * "currency" object.
     */
    protected PfmMotion(JSONObject json) {
        date = JsonParser.getNullableString(json, "date");
        amount = JsonParser.getNullableDouble(json, "amount");
        currency = Currency.parse(json.optJSONObject("currency"));
        payer = JsonParser.getNullableString(json, "payer");
        payerAccount = JsonParser.getNullableString(json, "payerAccount");
        payee = JsonParser.getNullableString(json, "payee");
        payeeAccount = JsonParser.getNullableString(json, "payeeAccount");
        shortDetail = JsonParser.getNullableString(json, "shortDetail");
        detail = JsonParser.getNullableString(json, "detail");
    }

    /**
     * A null JSON object gives null instead of an exception, and PfmOperation drops such nulls
     * when it fills its motions list.
     */
    public static PfmMotion parse(JSONObject json) {
        return json == null ? null : new PfmMotion(json);
    }

    public String getDate() {
        return date;
    }

    public Double getAmount() {
        return amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getShortDetail() {
        return shortDetail;
    }

    public String getDetail() {
        return detail;
    }

    public String getPayer() {
        // A null name becomes "", and the account is added on a new line only when it is
        // non-empty. For example, name "Shop" with account "123" gives "Shop\n123", and a null
        // name with account "123" gives "\n123".
        return (payer == null ? "" : payer) + (!TextUtils.isEmpty(payerAccount) ? "\n" + payerAccount : "");
    }

    public String getPayee() {
        return (payee == null ? "" : payee) + (!TextUtils.isEmpty(payeeAccount) ? "\n" + payeeAccount : "");
    }

    /**
     * The read order has to match writeToParcel exactly: date, amount, currency, payer,
     * payerAccount, payee, payeeAccount, shortDetail, detail.
     */
    protected PfmMotion(Parcel in) {
        date = in.readString();
        // The amount is a boxed Double written with writeValue, so a missing amount comes back as
        // null and not as 0.
        amount = (Double) in.readValue(null);
        currency = in.readParcelable(Currency.class.getClassLoader());
        payer = in.readString();
        payerAccount = in.readString();
        payee = in.readString();
        payeeAccount = in.readString();
        shortDetail = in.readString();
        detail = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeValue(amount);
        dest.writeParcelable(currency, flags);
        dest.writeString(payer);
        dest.writeString(payerAccount);
        dest.writeString(payee);
        dest.writeString(payeeAccount);
        dest.writeString(shortDetail);
        dest.writeString(detail);
    }

    /**
     * The top line shows the full detail and the bottom line shows the short detail; both are
     * trimmed and never null.
     */
    public String getTopString() {
        return detail == null ? "" : detail.trim();
    }

    public String getBottomString() {
        return shortDetail == null ? "" : shortDetail.trim();
    }
}
