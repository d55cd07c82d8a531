/*
 * Carries the PAM value and the commission returned for a transfer, parsed from JSON and passed
 * between components as a Parcelable. parse always returns a new instance. With a null object both
 * fields stay null, and when only the commission key is missing, the null is handed to
 * Commission.parse.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class FpsTransfer implements Parcelable {

    private String pam;
    private Commission commission;

    public static FpsTransfer parse(JSONObject json) {
        FpsTransfer fpsTransfer = new FpsTransfer();
        if (json != null) {
            fpsTransfer.pam = JsonParser.getNullableString(json, "pam");
            fpsTransfer.commission = Commission.parse(json.optJSONObject("commission"));
        }
        return fpsTransfer;
    }

    protected FpsTransfer() {
    }

    public String getPam() {
        return pam;
    }

    public Commission getCommission() {
        return commission;
    }

    /**
     * Reads pam and then commission, the same order in which writeToParcel writes them.
     */
    protected FpsTransfer(Parcel in) {
        pam = in.readString();
        commission = in.readParcelable(Commission.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pam);
        dest.writeParcelable(commission, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FpsTransfer> CREATOR = new Creator<FpsTransfer>() {
        @Override
        public FpsTransfer createFromParcel(Parcel in) {
            return new FpsTransfer(in);
        }

        @Override
        public FpsTransfer[] newArray(int size) {
            return new FpsTransfer[size];
        }
    };
}
