/*
 * Holds the state of a transfer: a status string, whether the requisites may still be changed, the
 * payee's full name and a masked phone number. parse returns null for null JSON and otherwise
 * copies the four fields. The parcel constructor reads them in the same order writeToParcel writes
 * them.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class DpTransferState implements Parcelable {

    public static DpTransferState parse(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        DpTransferState transferState = new DpTransferState();
        transferState.state = JsonParser.getNullableString(json, "state");
        // optBoolean gives false when the key is missing or is not a boolean, so a transfer
        // without the flag does not allow its requisites to change.
        transferState.canChangeRequisites = json.optBoolean("canChangeRequisites");
        transferState.payeeName = JsonParser.getNullableString(json, "payeeName");
        transferState.payeePhoneNumber = JsonParser.getNullableString(json, "payeePhoneNumber");

        return transferState;
    }

    private String state;
    private boolean canChangeRequisites;
    private String payeeName;//Полное имя получателя
    private String payeePhoneNumber;//Маскированный номер телефона

    /**
     * Private, so instances come only from parse or the parcel constructor.
     */
    private DpTransferState() {
    }

    public String getState() {
        return state;
    }

    public boolean isCanChangeRequisites() {
        return canChangeRequisites;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public String getPayeePhoneNumber() {
        return payeePhoneNumber;
    }

    protected DpTransferState(Parcel in) {
        state = in.readString();
        // Any non-zero byte reads as true; writeToParcel writes 1 or 0.
        canChangeRequisites = in.readByte() != 0;
        payeeName = in.readString();
        payeePhoneNumber = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(state);
        dest.writeByte((byte) (canChangeRequisites ? 1 : 0));
        dest.writeString(payeeName);
        dest.writeString(payeePhoneNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DpTransferState> CREATOR = new Creator<DpTransferState>() {
        @Override
        public DpTransferState createFromParcel(Parcel in) {
            return new DpTransferState(in);
        }

        @Override
        public DpTransferState[] newArray(int size) {
            return new DpTransferState[size];
        }
    };
}
