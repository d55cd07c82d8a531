/*
 * Holds the options offered for closing a deposit: selectable reasons, accounts, flags for
 * calculation availability and expiry, and agreement text. It also owns a DepositCloseServiceForm
 * that collects the user's choices. The JSON constructor parses the lists first and creates the
 * service form last, because that form copies the account list. The Parcel path instead restores
 * the service form as it was written, keeping any choices already made.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class DepositCloseForm implements Parcelable {

    public static final Parcelable.Creator<DepositCloseForm> CREATOR = new Parcelable.Creator<DepositCloseForm>() {
        public DepositCloseForm createFromParcel(Parcel source) {
            return new DepositCloseForm(source);
        }

        public DepositCloseForm[] newArray(int size) {
            return new DepositCloseForm[size];
        }
    };

    /**
     * Returns null for a null object, so callers must check the result.
     */
    public static DepositCloseForm parse(JSONObject jo) throws JSONException {
        if (jo == null) {
            return null;
        }
        return new DepositCloseForm(jo);
    }

    private ArrayList<Reason> reasons;
    private ArrayList<DepositCloseFormAccount> accounts;
    private boolean calcAvailable;
    private boolean expired;
    private String agreement;
    private DepositCloseServiceForm serviceForm;

    private DepositCloseForm(JSONObject jo) throws JSONException {

        // optJSONObject gives null for an item that is not an object, and addAccount drops any
        // null result, so the list holds only parsed accounts.
        JSONArray accountsJson = jo.optJSONArray("accounts");
        int size = accountsJson == null ? 0 : accountsJson.length();
        for (int i = 0; i < size; i++) {
            addAccount(DepositCloseFormAccount.parse(accountsJson.optJSONObject(i)));
        }

        JSONArray reasonsJson = jo.optJSONArray("reasons");
        size = reasonsJson == null ? 0 : reasonsJson.length();
        for (int i = 0; i < size; i++) {
            addReason(Reason.parse(reasonsJson.optJSONObject(i)));
        }

        calcAvailable = JsonParser.getBoolean(jo, "calcAvailable");
        expired = JsonParser.getBoolean(jo, "expired");
        agreement = JsonParser.getNullableString(jo, "agreement");

        // Must stay after the accounts loop: the service form reads getAccounts() and builds one
        // entry per account, and would see null if created earlier.
        serviceForm = new DepositCloseServiceForm(this);
    }

    /**
     * The list is created on the first non-null item, so it stays null rather than empty when
     * nothing was added; addReason does the same for reasons.
     */
    private void addAccount(DepositCloseFormAccount val) {
        if (val == null) {
            return;
        }
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        accounts.add(val);
    }

    private void addReason(Reason val) {
        if (val == null) {
            return;
        }
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        reasons.add(val);
    }

    private DepositCloseForm(Parcel source) {
        reasons = source.createTypedArrayList(Reason.CREATOR);
        accounts = source.createTypedArrayList(DepositCloseFormAccount.CREATOR);
        // Booleans travel as single bytes, 1 for true and 0 for false, matching writeToParcel; the
        // read order must mirror the write order exactly.
        calcAvailable = source.readByte() == 1;
        expired = source.readByte() == 1;
        agreement = source.readString();
        serviceForm = source.readParcelable(DepositCloseServiceForm.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeTypedList(reasons);
        dest.writeTypedList(accounts);
        dest.writeByte((byte) (calcAvailable ? 1 : 0));
        dest.writeByte((byte) (expired ? 1 : 0));
        dest.writeString(agreement);
        dest.writeParcelable(serviceForm, flags);
    }

    public ArrayList<Reason> getReasons() {
        return reasons;
    }

    /**
     * Linear search using String.equals against each reason's getId(), so it matches only when
     * getId() returns an equal String; returns null for a null id, a null or empty list, or no
     * match.
     */
    public Reason getReason(String reasonId) {
        if (reasonId != null && reasons != null && !reasons.isEmpty()) {
            for (Reason reason : reasons) {
                if (reasonId.equals(reason.getId())) {
                    return reason;
                }
            }
        }
        return null;
    }

    public ArrayList<DepositCloseFormAccount> getAccounts() {
        return accounts;
    }

    public boolean isCalcAvailable() {
        return calcAvailable;
    }

    public boolean isExpired() {
        return expired;
    }

    public String getAgreement() {
        return agreement;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public DepositCloseServiceForm getServiceForm() {
        return serviceForm;
    }
}
