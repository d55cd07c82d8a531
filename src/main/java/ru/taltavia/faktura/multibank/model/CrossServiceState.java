/*
 * Holds the current state of a connected extra service. parse builds it from JSON, and it moves
 * between components as a Parcelable. The Parcel constructor reads fields in the same order
 * writeToParcel writes them.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class CrossServiceState implements Parcelable {

    private String srvCode;
    private int state;
    private String name;
    private String icon;
    private Double serviceAmount;

    private CrossServiceState (){}

    private CrossServiceState(Parcel in) {
        srvCode = in.readString();
        state = in.readInt();
        name = in.readString();
        icon = in.readString();
        // The amount is written as 0 when null, so an absent amount comes back as 0.0 after
        // unparceling.
        serviceAmount = in.readDouble();
    }

    public static final Creator<CrossServiceState> CREATOR = new Creator<CrossServiceState>() {
        @Override
        public CrossServiceState createFromParcel(Parcel in) {
            return new CrossServiceState(in);
        }

        @Override
        public CrossServiceState[] newArray(int size) {
            return new CrossServiceState[size];
        }
    };

    /**
     * Always returns an instance. A null object leaves the strings and the amount null and state
     * at 0.
     */
    public static CrossServiceState parse(JSONObject jsonObject) {
        CrossServiceState result = new CrossServiceState();
        if (jsonObject == null) {
            return result;
        }
        result.srvCode = JsonParser.getNullableString(jsonObject, "srvCode");
        // state is a primitive int, unlike the boxed serviceAmount, which can hold null.
        result.state = JsonParser.getNotNullableInt(jsonObject, "state");
        result.name = JsonParser.getNullableString(jsonObject, "name");
        result.icon = JsonParser.getNullableString(jsonObject, "icon");
        result.serviceAmount = JsonParser.getNullableDouble(jsonObject, "serviceAmount");
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(srvCode);
        dest.writeInt(state);
        dest.writeString(name);
        dest.writeString(icon);
        // writeDouble needs a primitive, so a null amount is written as 0.
        dest.writeDouble(serviceAmount == null ? 0 : serviceAmount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSrvCode() {
        return srvCode;
    }

    public int getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public Double getServiceAmount() {
        return serviceAmount;
    }

}
