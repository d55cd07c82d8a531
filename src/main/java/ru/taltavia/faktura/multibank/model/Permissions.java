/*
 * Holds a set of boolean capability flags read from a JSON object and passes them between Android
 * components as a Parcelable. parse fills either an existing instance or a new one, and the
 * getters expose the flags read-only. The parcel constructor and writeToParcel store the eleven
 * flags as one byte each, and they must use the same order.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Permissions implements Parcelable {

    private boolean canPay;
    private boolean debitAvailable;
    private boolean creditAvailable;
    private boolean canDepositExchange;
    private boolean canTransferToOtherBanks;
    private boolean canTransferToOtherClients;
    private boolean canPayFsgAndZk;
    private boolean canDoStatement;
    private boolean onlineRateAvailable;
    private boolean canUpdateLoanInfo;
    private boolean closeEnabled;

    /**
     * Reuses the given instance when it is non-null, so flags can be refreshed in place. A null
     * JSON object returns the instance untouched, with every flag false for a fresh one. Otherwise
     * every flag is overwritten, and a missing key turns that flag off even if it was true before,
     * because optBoolean defaults to false.
     */
    protected static Permissions parse(Permissions permissions, JSONObject jPermissions) {
        if (permissions == null) permissions = new Permissions();
        if (jPermissions == null) return permissions;
        permissions.canPay = jPermissions.optBoolean("canPay");
        permissions.debitAvailable = jPermissions.optBoolean("debitAvailable");
        permissions.creditAvailable = jPermissions.optBoolean("creditAvailable");
        permissions.canDepositExchange = jPermissions.optBoolean("canDepositExchange");
        permissions.canTransferToOtherBanks = jPermissions.optBoolean("canTransferToOtherBanks");
        permissions.canTransferToOtherClients = jPermissions.optBoolean("canTransferToOtherClients");
        permissions.canPayFsgAndZk = jPermissions.optBoolean("canPayFsgAndZk");
        permissions.canDoStatement = jPermissions.optBoolean("canDoStatement");
        permissions.onlineRateAvailable = jPermissions.optBoolean("onlineRateAvailable");
        permissions.canUpdateLoanInfo = jPermissions.optBoolean("canUpdateLoanInfo");
        permissions.closeEnabled = jPermissions.optBoolean("closeEnabled");
        return permissions;
    }

    protected Permissions() {
        super();
    }

    /**
     * Rebuilds instances from a parcel through the private constructor and sizes arrays for
     * Android's parcel framework.
     */
    public static final Parcelable.Creator<Permissions> CREATOR = new Parcelable.Creator<Permissions>() {
        public Permissions createFromParcel(Parcel in) {
            return new Permissions(in);
        }

        public Permissions[] newArray(int size) {
            return new Permissions[size];
        }
    };

    /**
     * Reads the bytes in exactly the order writeToParcel writes them. A new flag has to go in at
     * the same position in both methods, or every later flag shifts by one. Any byte other than 1
     * reads as false.
     */
    private Permissions(Parcel in) {
        canPay = in.readByte() == 1;
        debitAvailable = in.readByte() == 1;
        creditAvailable = in.readByte() == 1;
        canDepositExchange = in.readByte() == 1;
        canTransferToOtherBanks = in.readByte() == 1;
        canTransferToOtherClients = in.readByte() == 1;
        canPayFsgAndZk = in.readByte() == 1;
        canDoStatement = in.readByte() == 1;
        onlineRateAvailable = in.readByte() == 1;
        canUpdateLoanInfo = in.readByte() == 1;
        closeEnabled = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (canPay ? 1 : 0));
        dest.writeByte((byte) (debitAvailable ? 1 : 0));
        dest.writeByte((byte) (creditAvailable ? 1 : 0));
        dest.writeByte((byte) (canDepositExchange ? 1 : 0));
        dest.writeByte((byte) (canTransferToOtherBanks ? 1 : 0));
        dest.writeByte((byte) (canTransferToOtherClients ? 1 : 0));
        dest.writeByte((byte) (canPayFsgAndZk ? 1 : 0));
        dest.writeByte((byte) (canDoStatement ? 1 : 0));
        dest.writeByte((byte) (onlineRateAvailable ? 1 : 0));
        dest.writeByte((byte) (canUpdateLoanInfo ? 1 : 0));
        dest.writeByte((byte) (closeEnabled ? 1 : 0));
    }

    public boolean isCanPay() {
        return canPay;
    }

    public boolean isDebitAvailable() {
        return debitAvailable;
    }

    public boolean isCreditAvailable() {
        return creditAvailable;
    }

    public boolean isCanDepositExchange() {
        return canDepositExchange;
    }

    public boolean isCanPayFsgAndZk() {
        return canPayFsgAndZk;
    }

    public boolean isCanDoStatement() {
        return canDoStatement;
    }

    public boolean isOnlineRateAvailable() {
        return onlineRateAvailable;
    }

    public boolean isCanUpdateLoanInfo() {
        return canUpdateLoanInfo;
    }

    public boolean isCanTransferToOtherBanks() {
        return canTransferToOtherBanks;
    }

    public boolean isCanTransferToOtherClients() {
        return canTransferToOtherClients;
    }

    public boolean isCloseEnabled() {
        return closeEnabled;
    }
}
