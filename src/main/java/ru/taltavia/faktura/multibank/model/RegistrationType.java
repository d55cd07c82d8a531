/*
 * Reads a single flag from a JSON object and carries it between Android components as a
 * Parcelable. An instance comes from either the JSON constructor or the Parcel constructor.
 * writeToParcel stores the flag as one byte, which the Parcel constructor turns back into a
 * boolean.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RegistrationType implements Parcelable {
    private boolean outerRegistration;

    public RegistrationType(JSONObject json) {
        // A null object or a missing key gives false.
        outerRegistration = json != null && json.optBoolean("outerRegistration");
    }

    public boolean isOuterRegistration() {
        return outerRegistration;
    }

    protected RegistrationType(Parcel in) {
        // Only a byte of exactly 1 reads back as true, matching the 1 or 0 that writeToParcel
        // writes.
        outerRegistration = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (outerRegistration ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RegistrationType> CREATOR = new Creator<RegistrationType>() {
        @Override
        public RegistrationType createFromParcel(Parcel in) {
            return new RegistrationType(in);
        }

        @Override
        public RegistrationType[] newArray(int size) {
            return new RegistrationType[size];
        }
    };
}
