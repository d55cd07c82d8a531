/*
 * Holds what the virtual card issue screen needs: accounts the card can be linked to, whether a
 * new account may be opened instead, entry amount limits, accounts to debit, agreement text and an
 * info block. parse turns a server JSON object into a form and returns null for a null object.
 * isValid then tells whether the form has enough accounts to be used. The Parcelable code carries
 * the form between components, with reads and writes in matching order.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.util.NumberUtils;

/**
 * Data for showing issue virtual card form.
 */

public class VCardIssueForm implements Parcelable {

    private boolean openAccountEnabled;
    /**
     * Stays null rather than empty when the JSON array is missing or has no elements;
     * accountsForDebiting behaves the same way.
     */
    private List<SelectItem> accounts;
    private Double minSum;
    private Double maxSum;
    private List<SelectItem> accountsForDebiting;
    private String agreement;
    private InfoBlock infoBlock;

    public static VCardIssueForm parse(JSONObject json) {
        if (json == null) return null;
        return new VCardIssueForm(json);
    }

    private VCardIssueForm(JSONObject json) {
        openAccountEnabled = json.optBoolean("openAccountEnabled");

        JSONArray jsonAccounts = json.optJSONArray("accounts");
        // A missing array counts as length 0, so the list stays null and the loop never runs.
        int length = jsonAccounts == null ? 0 : jsonAccounts.length();
        if (length > 0) {
            accounts = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                // Empty entries are skipped, so the list can end up shorter than the array, or
                // empty but non-null if every entry is empty.
                String accountNumber = jsonAccounts.optString(i);
                if (!TextUtils.isEmpty(accountNumber))
                    accounts.add(SelectItem.fromOnlyId(accountNumber));
            }
        }

        minSum = JsonParser.getNullableDouble(json, "minSum");
        maxSum = JsonParser.getNullableDouble(json, "maxSum");

        // The same locals are reused for the second array, which is parsed by the same rules as
        // the first.
        jsonAccounts = json.optJSONArray("accountsForDebiting");
        length = jsonAccounts == null ? 0 : jsonAccounts.length();
        if (length > 0) {
            accountsForDebiting = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                String accountNumber = jsonAccounts.optString(i);
                if (!TextUtils.isEmpty(accountNumber))
                    accountsForDebiting.add(SelectItem.fromOnlyId(accountNumber));
            }
        }

        agreement = JsonParser.getNullableString(json, "agreement");
        infoBlock = InfoBlock.parse(json.optJSONObject("infoBlock"));
    }

    public boolean isValid() {
        // True when there is at least one account to link or opening an account is allowed, and in
        // either case at least one account to debit. Example: no accounts, openAccountEnabled true
        // and one debit account gives true; the same input with an empty debit list gives false.
        return ((accounts != null && !accounts.isEmpty()) || openAccountEnabled) && (accountsForDebiting != null && !accountsForDebiting.isEmpty());
    }

    public boolean isOpenAccountEnabled() {
        return openAccountEnabled;
    }

    public List<SelectItem> getAccounts() {
        return accounts;
    }

    public boolean hasStaticEntryAmount() {
        // True only when both limits are present and NumberUtils.equals reports them equal, e.g.
        // minSum 500.0 and maxSum 500.0. If either limit is missing, the result is false.
        return minSum != null && maxSum != null && NumberUtils.equals(minSum.doubleValue(), maxSum.doubleValue());
    }

    public Double getMinSum() {
        return minSum;
    }

    public Double getMaxSum() {
        return maxSum;
    }

    public List<SelectItem> getAccountsForDebiting() {
        return accountsForDebiting;
    }

    public String getAgreement() {
        return agreement;
    }

    public InfoBlock getInfoBlock() {
        return infoBlock;
    }

    public static final Creator<VCardIssueForm> CREATOR = new Creator<VCardIssueForm>() {
        @Override
        public VCardIssueForm createFromParcel(Parcel in) {
            return new VCardIssueForm(in);
        }

        @Override
        public VCardIssueForm[] newArray(int size) {
            return new VCardIssueForm[size];
        }
    };

    protected VCardIssueForm(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them. A null list written by
        // writeTypedList comes back as null from createTypedArrayList.
        openAccountEnabled = in.readByte() != 0;
        accounts = in.createTypedArrayList(SelectItem.CREATOR);
        if (in.readByte() == 0) {
            minSum = null;
        } else {
            minSum = in.readDouble();
        }
        if (in.readByte() == 0) {
            maxSum = null;
        } else {
            maxSum = in.readDouble();
        }
        accountsForDebiting = in.createTypedArrayList(SelectItem.CREATOR);
        agreement = in.readString();
        // The InfoBlock class loader lets Android rebuild the nested parcelable; a null infoBlock
        // written by writeParcelable reads back as null.
        infoBlock = in.readParcelable(InfoBlock.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (openAccountEnabled ? 1 : 0));
        dest.writeTypedList(accounts);
        // minSum and maxSum each get a presence byte (0 for null) before the double, which the
        // Parcel constructor checks before reading.
        if (minSum == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(minSum);
        }
        if (maxSum == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(maxSum);
        }
        dest.writeTypedList(accountsForDebiting);
        dest.writeString(agreement);
        dest.writeParcelable(infoBlock, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
