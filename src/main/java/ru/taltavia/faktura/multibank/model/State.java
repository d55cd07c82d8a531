/*
 * Describes a payment state built from a JSON object: a name, a comment, date text, a
 * PaymentStatus code and a display color. parse is the entry point from JSON. Equality compares
 * the code and the name, so states can be matched. The object is parcelled with its code stored by
 * enum name.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class State implements Parcelable {
    private String name;
    private String comment;
    private PaymentStatus code;
    private String date;
    private int color;

    public static State parse(JSONObject json) {
        if (json == null) return null;
        State result = new State();
        result.name = JsonParser.getNullableString(json, "name");
        result.date = JsonParser.getNullableString(json, "dateS");
        result.comment = JsonParser.getNullableString(json, "comment");
        // The code text is mapped to a PaymentStatus by PaymentStatus.getPaymentStatus; the Parcel
        // constructor uses the same lookup.
        result.code = PaymentStatus.getPaymentStatus(JsonParser.getNullableString(json, "code"));
        // The color of PaymentStatus.hold is passed as the default for UiUtils.getColor when the
        // color text is missing or unusable.
        result.color = UiUtils.getColor(JsonParser.getNullableString(json, "color"), PaymentStatus.hold.getColor());
        return result;
    }

    public boolean equals(Object o) {
        if (o instanceof State) {
            State state = (State) o;
            // Two states are equal when their codes are the same enum value and their names are
            // equal; this calls equals on this object's name.
            return code == state.code && name.equals(state.name);
        }

        return false;
    }

    public int hashCode() {
        // Hashes only the code, which stays consistent with equals because equal states always
        // share a code.
        return code.hashCode();
    }

    public State() {
    }

    public String getComment() {
        return comment;
    }

    public String getName() {
        return name;
    }

    public PaymentStatus getCode() {
        return code;
    }

    public int getColor() {
        return color;
    }

    public String getDate() {
        return date;
    }

    protected State(Parcel in) {
        name = in.readString();
        comment = in.readString();
        code = PaymentStatus.getPaymentStatus(in.readString());
        date = in.readString();
        color = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(comment);
        // The code is written as its enum name and turned back by getPaymentStatus on read; a null
        // code is written as a null string.
        dest.writeString(code == null ? null : code.name());
        dest.writeString(date);
        dest.writeInt(color);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<State> CREATOR = new Creator<State>() {
        @Override
        public State createFromParcel(Parcel in) {
            return new State(in);
        }

        @Override
        public State[] newArray(int size) {
            return new State[size];
        }
    };
}
