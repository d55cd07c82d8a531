/*
 * Holds two length limits, minOtpFieldLength and maxOtpFieldLength, read from JSON by parse or
 * restored from a Parcel through CREATOR.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class Otp implements Parcelable {
    public static final Creator<Otp> CREATOR = new Creator<Otp>() {
        @Override
        public Otp createFromParcel(Parcel in) {
            return new Otp(in);
        }

        @Override
        public Otp[] newArray(int size) {
            return new Otp[size];
        }
    };
    private int minOtpFieldLength;
    private int maxOtpFieldLength;

    /**
     * Private so that parse is the only JSON entry point; parse fills the fields after
     * construction.
     */
    private Otp() {
    }

    public int getMaxOtpFieldLength() {
        return maxOtpFieldLength;
    }

    public int getMinOtpFieldLength() {
        return minOtpFieldLength;
    }

    public static Otp parse(JSONObject json) {
        // Null input gives null, not an Otp with zero lengths.
        if (json == null) return null;
        Otp o = new Otp();
        // Both limits are read with JsonParser.getNotNullableInt into primitive ints, so neither
        // can be null.
        o.minOtpFieldLength = JsonParser.getNotNullableInt(json, "minOtpFieldLength");
        o.maxOtpFieldLength = JsonParser.getNotNullableInt(json, "maxOtpFieldLength");
        return o;
    }

    /**
     * Reads the minimum first, then the maximum, matching writeToParcel.
     */
    protected Otp(Parcel in) {
        minOtpFieldLength = in.readInt();
        maxOtpFieldLength = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(minOtpFieldLength);
        dest.writeInt(maxOtpFieldLength);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
