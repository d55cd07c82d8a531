/*
 * Parses the server's list of ways the money from a closed account can be paid out, with the
 * accounts each way allows, into a Parcelable form. A TransferDirections entry is kept only when
 * its direction string names a Direction constant and it passes isValid. Entries are stored in
 * server order, and the list stays null until the first valid one is added. The form as a whole is
 * valid only when at least one entry survives.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;

public class AccountCloseForm implements Parcelable {

    private ArrayList<TransferDirections> transferDirections;

    private AccountCloseForm(JSONObject json) {
        JSONArray array = json.optJSONArray("accounts");

        // A missing "accounts" array gives a loop bound of zero, so transferDirections stays null
        // and isValid returns false.
        for (int i = 0, m = (array == null ? 0 : array.length()); i < m; i++) {
            addDirection(TransferDirections.parse(array.optJSONObject(i)));
        }
    }

    public static AccountCloseForm parse(JSONObject json) {
        // Unlike AccountCloseDocView.parse, a null object yields null rather than an empty form.
        return json == null ? null : new AccountCloseForm(json);
    }

    public enum Direction {
        OWN(R.string.close_account_own_bank),
        OTHER(R.string.close_account_other_bank),
        CASH(R.string.close_account_cash);

        /**
         * Holds a string resource id for the label shown to the user, not the text itself.
         */
        private int name;

        Direction(int name) {
            this.name = name;
        }

        public int getName() {
            return name;
        }

        /**
         * Matches exactly and case-sensitively against the constant's toString, which for this
         * enum is its declared name, so "CASH" matches but "cash" returns null.
         */
        public static Direction getDirection(String direction) {
            if (TextUtils.isEmpty(direction)) return null;
            for (Direction value : values()) {
                if (direction.equals(value.toString())) {
                    return value;
                }
            }
            return null;
        }
    }

    public static class TransferDirections implements Parcelable {
        private Direction direction;
        private List<SelectItem> accounts;

        public static TransferDirections parse(JSONObject json) {
            if (json == null) return null;
            Direction direction = Direction.getDirection(JsonParser.getNullableString(json, "direction"));
            // An unknown or missing direction makes the whole entry null, and addDirection then
            // drops it.
            if (direction == null) return null;

            return new TransferDirections(direction, json);
        }

        private TransferDirections(Direction direction, JSONObject json) {
            this.direction = direction;

            JSONArray array = json.optJSONArray("accounts");

            for (int i = 0, m = (array == null ? 0 : array.length()); i < m; i++) {
                // optString turns a missing element into an empty string, which addAccount
                // ignores, and turns non-string values into their string form.
                addAccount(array.optString(i));
            }
        }

        private void addAccount(String id) {
            // Empty ids are skipped, and accounts stays null if none remain.
            if (TextUtils.isEmpty(id)) return;
            if (accounts == null) {
                accounts = new ArrayList<>();
            }
            accounts.add(SelectItem.fromOnlyId(id));
        }

        /**
         * Only OWN needs at least one account. For example, {"direction":"OWN","accounts":[]} is
         * invalid and dropped, while the same object with "CASH" is kept with a null account list.
         */
        public boolean isValid() {
            return direction != null
                    && (direction != Direction.OWN
                    || getAccounts() != null && !getAccounts().isEmpty());
        }

        public Direction getDirection() {
            return direction;
        }

        public String getName(Context context) {
            // Assumes direction is non-null, which holds for entries built by parse.
            return context == null ? null : context.getString(direction.getName());
        }

        public List<SelectItem> getAccounts() {
            return accounts;
        }

        // Parcelling part
        private TransferDirections(Parcel in) {
            // Reading with getDirection works because writeToParcel stores name(), which equals
            // toString here; a written null maps back to null.
            this.direction = Direction.getDirection(in.readString());
            // A null list written by writeTypedList comes back as null, not as an empty list.
            this.accounts = in.createTypedArrayList(SelectItem.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(direction == null ? null : direction.name());
            dest.writeTypedList(this.accounts);
        }

        public static final Creator<TransferDirections> CREATOR = new Creator<TransferDirections>() {
            @Override
            public TransferDirections createFromParcel(Parcel source) {
                return new TransferDirections(source);
            }

            @Override
            public TransferDirections[] newArray(int size) {
                return new TransferDirections[size];
            }
        };
    }

    private void addDirection(TransferDirections direction) {
        // Null and invalid entries are silently skipped, so the form holds only usable directions.
        if (direction == null || !direction.isValid()) return;
        if (transferDirections == null) {
            transferDirections = new ArrayList<>();
        }
        transferDirections.add(direction);
    }

    public boolean isValid() {
        return transferDirections != null && !transferDirections.isEmpty();
    }

    public ArrayList<TransferDirections> getTransferDirections() {
        return transferDirections;
    }

    // Parcelling part
    private AccountCloseForm(Parcel in) {
        // Keeps the written order and restores null if no list was written.
        this.transferDirections = in.createTypedArrayList(TransferDirections.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.transferDirections);
    }

    public static final Creator<AccountCloseForm> CREATOR = new Creator<AccountCloseForm>() {
        @Override
        public AccountCloseForm createFromParcel(Parcel source) {
            return new AccountCloseForm(source);
        }

        @Override
        public AccountCloseForm[] newArray(int size) {
            return new AccountCloseForm[size];
        }
    };
}
