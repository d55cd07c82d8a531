/*
 * Holds the details of a document that closes an account: the account number, its currency,
 * whether the payout is cashless, and the payee's account, bank and name. It is built from a
 * server JSON object through parse, and it can be passed between Android components as a
 * Parcelable. The base class fills its shared fields first in both the JSON and the Parcel paths.
 * The subclass fields are then read in a fixed order that writeToParcel must mirror exactly.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class AccountCloseDocView extends AbstractDocView {

    private String accNumber;
    private Currency currency;
    private boolean cashless;
    private String payeeAccount;
    private String payeeBank;
    private String payeeName;

    public static AccountCloseDocView parse(JSONObject json) throws JSONException {
        // A null object yields an empty instance rather than null, so callers can use the getters
        // without a null check; its strings are null and cashless is false.
        return json == null ? new AccountCloseDocView() : new AccountCloseDocView(json);
    }

    private AccountCloseDocView(JSONObject json) throws JSONException {
        super(json);
        // Runs after super(json), so the inherited bankId is overwritten with the value under this
        // document-specific key.
        this.bankId = JsonParser.getNotNullableLong(json, "accountCloseBankId");
        this.accNumber = JsonParser.getNullableString(json, "accNumber");

        this.currency = Currency.parse(json.optJSONObject("currency"));

        // optBoolean gives false when the key is missing or not a boolean.
        this.cashless = json.optBoolean("cashless");

        this.payeeAccount = JsonParser.getNullableString(json, "payeeAccount");
        this.payeeBank = JsonParser.getNullableString(json, "payeeBank");
        this.payeeName = JsonParser.getNullableString(json, "payeeName");
    }

    private AccountCloseDocView() {
        // only parse
    }

    public String getAccNumber() {
        return accNumber;
    }

    public String getTransferMoneyName(Context context) {
        // Returns null when no currency was parsed or the object came from the empty constructor.
        return currency == null ? null : currency.getTransferMoneyName(context);
    }

    public boolean isCashless() {
        return cashless;
    }

    public String getPayeeAccount() {
        return payeeAccount;
    }

    public String getPayeeBank() {
        return payeeBank;
    }

    public String getPayeeName() {
        return payeeName;
    }

    // Parcel part
    private AccountCloseDocView(Parcel in) {
        // The base fields come first, then the six fields below in the same order writeToParcel
        // writes them; changing either side alone corrupts every later value.
        super(in);
        this.accNumber = in.readString();
        this.currency = in.readParcelable(Currency.class.getClassLoader());
        // The boolean travels as a single byte, where 1 means true and any other value means
        // false.
        this.cashless = in.readByte() == 1;
        this.payeeAccount = in.readString();
        this.payeeBank = in.readString();
        this.payeeName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.accNumber);
        dest.writeParcelable(this.currency, flags);
        dest.writeByte((byte) (this.cashless ? 1 : 0));
        dest.writeString(this.payeeAccount);
        dest.writeString(this.payeeBank);
        dest.writeString(this.payeeName);
    }

    public static final Parcelable.Creator<AccountCloseDocView> CREATOR = new Parcelable.Creator<AccountCloseDocView>() {
        @Override
        public AccountCloseDocView createFromParcel(Parcel source) {
            return new AccountCloseDocView(source);
        }

        @Override
        public AccountCloseDocView[] newArray(int size) {
            return new AccountCloseDocView[size];
        }
    };
}
