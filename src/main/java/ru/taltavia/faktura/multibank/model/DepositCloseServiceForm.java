/*
 * Collects the user's input for closing a deposit: a numeric reason id with a comment and, for
 * each account of a DepositCloseForm, a currency code plus the chosen bank kind, account number or
 * user-entered bank id. DepositCloseForm creates it from its parsed accounts, and callers then
 * fill it in through the setters. The whole object, nested accounts included, can pass through a
 * Parcel.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.util.FakturaApp;

public class DepositCloseServiceForm implements Parcelable {

    public static final Parcelable.Creator<DepositCloseServiceForm> CREATOR = new Parcelable.Creator<DepositCloseServiceForm>() {
        public DepositCloseServiceForm createFromParcel(Parcel source) {
            return new DepositCloseServiceForm(source);
        }

        public DepositCloseServiceForm[] newArray(int size) {
            return new DepositCloseServiceForm[size];
        }
    };

    private Long reasonId;
    private String reasonComment;

    private List<Account> accounts;

    /**
     * One entry per form account, in the same order, each seeded only with the currency code;
     * accounts stays null when the form has none.
     */
    DepositCloseServiceForm(DepositCloseForm form) {
        if (form.getAccounts() != null) {
            accounts = new ArrayList<>(form.getAccounts().size());
            for (DepositCloseFormAccount account : form.getAccounts()) {
                accounts.add(new Account(account.getCurrencyCode()));
            }
        }
    }

    /**
     * The id arrives as text and is parsed to a Long: "12" becomes 12, while "abc" or null throw
     * NumberFormatException, which is recorded through FakturaApp.crashlytics and leaves reasonId
     * null. The comment is stored in either case.
     */
    public void setReasonId(String reasonId, String comment) {
        try {
            this.reasonId = Long.parseLong(reasonId);
        } catch (NumberFormatException e) {
            FakturaApp.crashlytics.recordException(e);
            this.reasonId = null;
        }
        this.reasonComment = comment;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    private DepositCloseServiceForm(Parcel source) {
        // A null class loader is enough for a Long, and a null written by writeValue comes back as
        // null.
        reasonId = (Long) source.readValue(null);
        reasonComment = source.readString();
        accounts = source.createTypedArrayList(Account.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(reasonId);
        dest.writeString(reasonComment);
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

        private String currency;
        private DepositCloseFormAccount.Bank.BankKind kind;
        private String account;
        private Long userInputBankId;

        Account(String currency) {
            this.currency = currency;
        }

        public String getCurrencyCode() {
            return currency;
        }

        public void setBankKind(DepositCloseFormAccount.Bank.BankKind kind) {
            this.kind = kind;
        }

        /**
         * Sets only the account number; a bank id stored earlier by setUserAccount keeps its
         * value.
         */
        public void setAccount(String account) {
            this.account = account;
        }

        /**
         * Parses the user-entered bank id the same way as setReasonId: a non-numeric or null value
         * is recorded and stored as null, while the account number is set regardless.
         */
        public void setUserAccount(String userInputId, String account) {
            try {
                this.userInputBankId = Long.parseLong(userInputId);
            } catch (NumberFormatException e) {
                FakturaApp.crashlytics.recordException(e);
                this.userInputBankId = null;
            }
            this.account = account;
        }

        private Account(Parcel source) {
            currency = source.readString();
            kind = DepositCloseFormAccount.Bank.BankKind.getKind(source.readString());
            account = source.readString();
            userInputBankId = (Long) source.readValue(null);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(currency);
            // The kind is written by enum name, or as null when unset, and is mapped back with
            // BankKind.getKind on read.
            dest.writeString(kind == null ? null : kind.name());
            dest.writeString(account);
            dest.writeValue(userInputBankId);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
