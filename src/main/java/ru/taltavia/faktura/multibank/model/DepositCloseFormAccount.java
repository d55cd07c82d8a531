/*
 * Models one account offered when closing a deposit, built either from a server JSON object or
 * from an Android Parcel. JSON parsing runs from parse through the private JSON constructor into
 * Bank.parse and BankKind.getKind, and any bank that yields null is dropped. The Parcel
 * constructors read fields in exactly the order the matching writeToParcel methods write them, so
 * the two must change together. As a PayProduct it exposes only a name, number, pay type and
 * currency; the id, sums, logo and account members return null or 0.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class DepositCloseFormAccount implements PayProduct {

    public static final Parcelable.Creator<DepositCloseFormAccount> CREATOR = new Parcelable.Creator<DepositCloseFormAccount>() {
        public DepositCloseFormAccount createFromParcel(Parcel source) {
            return new DepositCloseFormAccount(source);
        }

        public DepositCloseFormAccount[] newArray(int size) {
            return new DepositCloseFormAccount[size];
        }
    };

    /**
     * A null object gives null rather than an exception, so callers must check the result before
     * use.
     */
    public static DepositCloseFormAccount parse(JSONObject jo) throws JSONException {
        if (jo == null) {
            return null;
        }
        return new DepositCloseFormAccount(jo);
    }

    private Currency currency;
    private String number;
    private ArrayList<Bank> banks;

    /**
     * A missing or non-array "banks" value gives a size of 0, so the loop is skipped and banks
     * stays null rather than empty.
     */
    private DepositCloseFormAccount(JSONObject jo) throws JSONException {
        currency = Currency.parse(jo.optJSONObject("currency"));
        number = JsonParser.getNullableString(jo, "number");

        JSONArray banksJson = jo.optJSONArray("banks");
        int size = banksJson == null ? 0 : banksJson.length();
        for (int i = 0; i < size; i++) {
            // optJSONObject yields null for an element that is not an object; Bank.parse then
            // returns null and addBank discards it.
            JSONObject bankJo = banksJson.optJSONObject(i);
            addBank(Bank.parse(bankJo));
        }
    }

    /**
     * The list is created only on the first non-null bank. For banks [{"kind":"OWN"},
     * {"kind":"X"}] it ends with one entry, and with no valid banks getBanks returns null.
     */
    private void addBank(Bank val) {
        if (val == null) {
            return;
        }
        if (banks == null) {
            banks = new ArrayList<>();
        }
        banks.add(val);
    }

    /**
     * Reads currency, number and banks in the same order writeToParcel writes them.
     */
    private DepositCloseFormAccount(Parcel source) {
        currency = source.readParcelable(Currency.class.getClassLoader());
        number = source.readString();
        banks = source.createTypedArrayList(Bank.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(currency, flags);
        dest.writeString(number);
        dest.writeTypedList(banks);
    }

    @Override
    public String getPayName() {
        // Returns null when no application context is available. Without a currency it shows the
        // generic statement-account label; otherwise it inserts the currency's transfer-money name
        // into the account template.
        Context context = FakturaApp.getContext();
        if (context == null) {
            return null;
        }
        if (currency == null) {
            return context.getString(R.string.account_for_statement);
        }
        String depositName = currency.getTransferMoneyName(context);
        return context.getString(R.string.acount_with_custom_text, depositName);
    }

    @Override
    public String getProductId() {
        return null;
    }

    @Override
    public int getPayType() {
        return DEPOSIT_CLOSE_ACCOUNT;
    }

    @Override
    public int getPayLogo() {
        return 0;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public Double getTotalSum() {
        return null;
    }

    @Override
    public Currency getCurrency() {
        return currency;
    }

    @Override
    public Double getPaySum(PayProduct product) {
        return null;
    }

    /**
     * After the pay types match, value is cast to this class. That cast holds only if every
     * PayProduct reporting this pay type is a DepositCloseFormAccount. An account with a null
     * number never matches, even another with a null number.
     */
    @Override
    public boolean equalIds(PayProduct value) {
        return value != null
                && getPayType() == value.getPayType()
                && number != null
                && number.equals(((DepositCloseFormAccount) value).number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Account getAccount() {
        return null;
    }

    public String getCurrencyCode() {
        // Gives null when the account has no currency.
        return currency == null ? null : currency.getCode();
    }

    public ArrayList<Bank> getBanks() {
        // Returns the internal list itself, which is null when no bank was parsed.
        return banks;
    }

    public static class Bank implements Parcelable {

        public static final Parcelable.Creator<Bank> CREATOR = new Parcelable.Creator<Bank>() {
            public Bank createFromParcel(Parcel source) {
                return new Bank(source);
            }

            public Bank[] newArray(int size) {
                return new Bank[size];
            }
        };

        // Banks with a missing or unknown kind are skipped
        public static Bank parse(JSONObject jo) throws JSONException {
            // kind is assigned inside the condition, so it is read only when jo is non-null and
            // the lookup succeeded.
            BankKind kind;
            return jo != null
                    && (kind = BankKind.getKind(JsonParser.getNullableString(jo, "kind"))) != null ?
                    new Bank(kind, jo)
                    : null;
        }

        private BankKind kind;
        private ArrayList<SelectItem> toAccounts;
        private String bic;
        private String name;
        private String account;
        private boolean canChangeAccount;

        private Bank(BankKind kind, JSONObject jo) throws JSONException  {
            this.kind = kind;

            // A missing "toAccounts" array leaves toAccounts null. Each entry becomes a SelectItem
            // that carries only an id.
            JSONArray toAccountsJson = jo.optJSONArray("toAccounts");
            int size = toAccountsJson == null ? 0 : toAccountsJson.length();
            for (int i = 0; i < size; i++) {
                addToAccount(toAccountsJson.getString(i));
            }

            bic = JsonParser.getNullableString(jo, "bic");
            name = JsonParser.getNullableString(jo, "name");
            account = JsonParser.getNullableString(jo, "account");
            canChangeAccount = JsonParser.getBoolean(jo, "canChangeAccount");
        }

        private void addToAccount(String val) {
            // Empty or null strings are skipped, so toAccounts stays null if every entry is empty.
            if (TextUtils.isEmpty(val)) {
                return;
            }
            if (toAccounts == null) {
                toAccounts = new ArrayList<>();
            }
            toAccounts.add(SelectItem.fromOnlyId(val));
        }

        private Bank(Parcel source) {
            // The kind is written as its constant name, and getKind matches on toString, which
            // BankKind does not override. A null kind is written as a null string and reads back
            // as null.
            kind = BankKind.getKind(source.readString());
            toAccounts = source.createTypedArrayList(SelectItem.CREATOR);
            bic = source.readString();
            name = source.readString();
            account = source.readString();
            // The boolean travels as one byte, 1 for true and 0 for false, mirroring
            // writeToParcel.
            canChangeAccount = source.readByte() == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(kind == null ? null : kind.name());
            dest.writeTypedList(toAccounts);
            dest.writeString(bic);
            dest.writeString(name);
            dest.writeString(account);
            dest.writeByte((byte) (canChangeAccount ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public BankKind getKind() {
            return kind;
        }

        public String getName(Context context) {
            // OTHER banks show the name taken from JSON. Every other kind shows its string
            // resource, and gives null when no context is passed.
            return kind == BankKind.OTHER ?
                    name
                    : context == null ? null : context.getString(kind.getName());
        }

        public List<SelectItem> getToAccounts() {
            return toAccounts;
        }

        public String getToAccount() {
            // Returns the single "account" value from JSON, not an entry of toAccounts.
            return account;
        }

        public boolean isCanChangeAccount() {
            return canChangeAccount;
        }

        /**
         * Maps the JSON "kind" value to a constant whose int is a string resource used as the
         * bank's display label.
         */
        public enum BankKind {
            OWN(R.string.own_bank),
            OTHER(R.string.empty),
            USER_INPUT(R.string.other_bank);

            private int name;

            BankKind(int name) {
                this.name = name;
            }

            public static BankKind getKind(String val) {
                // Matching is exact and case-sensitive against the constant names: "OWN" gives
                // OWN, while "own", an empty value or an unknown word gives null.
                if (TextUtils.isEmpty(val)) {
                    return null;
                }
                for (BankKind kind : BankKind.values()) {
                    if (val.equals(kind.toString())) {
                        return kind;
                    }
                }
                return null;
            }

            public int getName() {
                return name;
            }
        }
    }
}
