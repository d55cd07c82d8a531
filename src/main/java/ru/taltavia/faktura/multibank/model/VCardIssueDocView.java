/*
 * Models a document for opening a virtual card on top of AbstractDocView, adding amounts, account
 * data and revocation details. Instances come either from JSON through parse or from a Parcel
 * through CREATOR, because every constructor is private. The Parcel constructor and writeToParcel
 * both handle the superclass state first, then the same fields in the same order. Any change to
 * one side must be mirrored in the other, or the fields read back shifted.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

/**
 * {@link AbstractDocView} for documents  on opening a virtual card
 */

public class VCardIssueDocView extends AbstractDocView {

    public static final String REVOKE_INFO = "revokeInfo";
    public static final String CAN_REVOKE = "canRevoke";

    private String linkToAccount;
    private Double amount;
    private Double commissionAmount;
    private Double totalAmount;
    private String accountDebitNumber;
    private boolean canRevoke;
    private RevokeInfo revokeInfo;

    public String getLinkToAccount() {
        return linkToAccount;
    }

    public Double getAmount() {
        return amount;
    }

    public Double getCommissionAmount() {
        return commissionAmount;
    }

    public Double getTotalAmount() {
        return totalAmount;
    }

    public String getAccountDebitNumber() {
        return accountDebitNumber;
    }

    public boolean isCanRevoke() {
        return canRevoke;
    }

    public RevokeInfo getRevokeInfo() {
        return revokeInfo;
    }

    /**
     * A null object yields an empty instance whose fields stay null or false and whose superclass
     * state comes from its no-argument constructor.
     */
    public static VCardIssueDocView parse(JSONObject json) throws JSONException {
        if (json == null) return new VCardIssueDocView();
        return new VCardIssueDocView(json);
    }

    private VCardIssueDocView(JSONObject json) throws JSONException {
        super(json);
        linkToAccount = JsonParser.getNullableString(json, "linkToAccount");
        amount = JsonParser.getNullableDouble(json, "amount");
        commissionAmount = JsonParser.getNullableDouble(json, "commissionAmount");
        totalAmount = JsonParser.getNullableDouble(json, "totalAmount");
        accountDebitNumber = JsonParser.getNullableString(json, "accountDebitNumber");
        // optBoolean gives false when the key is missing, so documents without this flag count as
        // not revocable.
        canRevoke = json.optBoolean(CAN_REVOKE);
        revokeInfo = new RevokeInfo(json.optJSONObject(REVOKE_INFO));
    }

    private VCardIssueDocView() {
    }

    public static final Creator<VCardIssueDocView> CREATOR = new Creator<VCardIssueDocView>() {
        @Override
        public VCardIssueDocView createFromParcel(Parcel in) {
            return new VCardIssueDocView(in);
        }

        @Override
        public VCardIssueDocView[] newArray(int size) {
            return new VCardIssueDocView[size];
        }
    };

    private VCardIssueDocView(Parcel in) {
        super(in);
        linkToAccount = in.readString();
        // Each nullable amount is framed by a presence byte: 0 means null with nothing after it,
        // otherwise a double follows. For example, an amount of 150.0 is read as byte 1 then
        // 150.0, and a null one as a single byte 0.
        if (in.readByte() == 0) {
            amount = null;
        } else {
            amount = in.readDouble();
        }
        if (in.readByte() == 0) {
            commissionAmount = null;
        } else {
            commissionAmount = in.readDouble();
        }
        if (in.readByte() == 0) {
            totalAmount = null;
        } else {
            totalAmount = in.readDouble();
        }
        accountDebitNumber = in.readString();
        // Written as 1 or 0 by writeToParcel, so only 1 means true.
        canRevoke = in.readByte() == 1;
        // The RevokeInfo class loader is passed so the nested Parcelable can be instantiated when
        // read back.
        revokeInfo = in.readParcelable(RevokeInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes first because the Parcel constructor calls super(in) before
        // reading this class's fields.
        super.writeToParcel(dest, flags);
        dest.writeString(linkToAccount);
        if (amount == null) {
            dest.writeByte((byte) 0);
        } else {
            // Flag 1 precedes the value, matching the non-zero branch on reading.
            dest.writeByte((byte) 1);
            dest.writeDouble(amount);
        }
        if (commissionAmount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(commissionAmount);
        }
        if (totalAmount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(totalAmount);
        }
        dest.writeString(accountDebitNumber);
        dest.writeByte((byte) (canRevoke ? 1 : 0));
        dest.writeParcelable(revokeInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
