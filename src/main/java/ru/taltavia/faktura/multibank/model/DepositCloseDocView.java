/*
 * Holds the read-only view of a deposit-closing document: the term, a hint built from the deposit
 * number and opening date, the closing reason and the accounts involved, on top of the common
 * fields handled by AbstractDocView. Instances come either from JSON through parse, which fills
 * the fields in the private JSON constructor, or back from a Parcel. The Parcel constructor must
 * read fields in exactly the order writeToParcel writes them, each time after the superclass part.
 * Nested Account entries follow the same JSON-or-Parcel pattern.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.StringUtils;

public class DepositCloseDocView extends AbstractDocView {

    public static final Parcelable.Creator<DepositCloseDocView> CREATOR = new Parcelable.Creator<DepositCloseDocView>() {
        public DepositCloseDocView createFromParcel(Parcel source) {
            return new DepositCloseDocView(source);
        }

        public DepositCloseDocView[] newArray(int size) {
            return new DepositCloseDocView[size];
        }
    };

    /**
     * A null object still yields an instance, an empty view whose own fields all stay null, so
     * callers of this method always get an object back.
     */
    public static DepositCloseDocView parse(JSONObject jo) throws JSONException {
        if (jo == null) {
            return new DepositCloseDocView();
        }
        return new DepositCloseDocView(jo);
    }

    private Integer period;
    private String hint;
    private String reason;
    private ArrayList<Account> accounts;

    private DepositCloseDocView(JSONObject jo) throws JSONException {
        super(jo);

        period = JsonParser.getNullableInteger(jo, "period");
        // Only the derived hint is kept; the deposit number and opening date themselves are not
        // stored in this view.
        hint = StringUtils.generateHint(
                JsonParser.getNullableString(jo, "depositNumber"),
                JsonParser.getNullableString(jo, "depositOpenDate"),
                true);
        reason = JsonParser.getNullableString(jo, "reason");

        // accounts stays null, not empty, when the array is missing or has no items, so
        // getAccounts must be null-checked; getJSONObject throws JSONException for an item that is
        // not an object, which aborts the whole parse.
        JSONArray accountsJson = jo.optJSONArray("accounts");
        int size = accountsJson == null ? 0 : accountsJson.length();
        if (size > 0) {
            accounts = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                Account account = Account.parse(accountsJson.getJSONObject(i));
                if (account != null) {
                    accounts.add(account);
                }
            }
        }
    }

    private DepositCloseDocView() {
    }

    public Integer getPeriod() {
        return period;
    }

    public String getHint() {
        return hint;
    }

    public String getReason() {
        return reason;
    }

    public ArrayList<Account> getAccounts() {
        return accounts;
    }

    private DepositCloseDocView(Parcel source) {
        super(source);

        // Read through readValue because period may be null; the matching writeValue stores a type
        // tag, so a null period round-trips as null.
        period = (Integer) source.readValue(Integer.class.getClassLoader());
        hint = source.readString();
        reason = source.readString();
        // Gives back null when a null list was written, keeping the null-versus-empty distinction
        // from the JSON path.
        accounts = source.createTypedArrayList(Account.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass part goes first because the Parcel constructor calls super(source) before
        // reading these fields; changing either order shifts and corrupts every later field.
        super.writeToParcel(dest, flags);
        dest.writeValue(period);
        dest.writeString(hint);
        dest.writeString(reason);
        dest.writeTypedList(accounts);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static class Account implements Parcelable {

        public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
            public Account createFromParcel(Parcel source) {
                return new Account(source);
            }

            public Account[] newArray(int size) {
                return new Account[size];
            }
        };

        /**
         * Returns null for a null object, and the outer constructor skips null results.
         */
        public static Account parse(JSONObject jo) {
            if (jo == null) {
                return null;
            }
            return new Account(jo);
        }

        private Currency currency;
        private String depositAccountNumber;
        private String returnAccountNumber;
        private String returnBankName;

        Account(JSONObject jo) {
            currency = Currency.parse(jo.optJSONObject("currency"));
            depositAccountNumber = JsonParser.getNullableString(jo, "depositAccountNumber");
            returnAccountNumber = JsonParser.getNullableString(jo, "returnAccountNumber");
            returnBankName = JsonParser.getNullableString(jo, "returnBankName");
        }

        private Account(Parcel source) {
            // currency is written as a nested Parcelable, so a null currency is allowed and comes
            // back as null.
            currency = source.readParcelable(Currency.class.getClassLoader());
            depositAccountNumber = source.readString();
            returnAccountNumber = source.readString();
            returnBankName = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(currency, flags);
            dest.writeString(depositAccountNumber);
            dest.writeString(returnAccountNumber);
            dest.writeString(returnBankName);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Returns null when no currency was parsed; otherwise the label comes from the currency
         * for the given context.
         */
        public String getDepositFilterName(Context context) {
            return currency == null ? null : currency.getTransferMoneyName(context);
        }

        public String getDepositAccountNumber() {
            return depositAccountNumber;
        }

        public String getReturnAccountNumber() {
            return returnAccountNumber;
        }

        public String getReturnBankName() {
            return returnBankName;
        }
    }
}
