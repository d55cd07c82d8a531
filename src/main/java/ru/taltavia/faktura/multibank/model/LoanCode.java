/*
 * Represents one node of a name/value tree taken from a JSON "infos" array, where each node can
 * hold its own nested "infos" children. parse builds the tree recursively, and the Parcel
 * constructor and writeToParcel rebuild and write it recursively through CREATOR.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

@SuppressWarnings("unused")
public class LoanCode implements Parcelable {

    private String name;
    private String value;
    private ArrayList<LoanCode> codes;

    public static LoanCode parse(JSONObject jsonObj) {
        LoanCode result = new LoanCode();
        // Unlike LoanDebt.parse, null input gives an empty node instead of null, so a caller's
        // list keeps one entry per array position.
        if (jsonObj == null) {
            return result;
        }
        result.name = JsonParser.getNullableString(jsonObj, "name");
        result.value = JsonParser.getNullableString(jsonObj, "value");

        JSONArray infos = jsonObj.optJSONArray("infos");
        int infosSize = (infos == null) ? 0 : infos.length();
        if (infosSize > 0) {
            // codes stays null for leaf nodes. Children are parsed by this same method, so the
            // depth follows the JSON nesting.
            result.codes = new ArrayList<>(infosSize);
            for (int i = 0; i < infosSize; i++) {
                result.codes.add(LoanCode.parse(infos.optJSONObject(i)));
            }
        }
        return result;
    }

    private LoanCode() {
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public ArrayList<LoanCode> getCodes() {
        return codes;
    }

    private LoanCode(Parcel in) {
        this.name = in.readString();
        this.value = in.readString();
        // Reads the children with this class's own CREATOR, mirroring writeTypedList in
        // writeToParcel.
        this.codes = in.createTypedArrayList(CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.name);
        parcel.writeString(this.value);
        parcel.writeTypedList(this.codes);
    }

    public static final Parcelable.Creator<LoanCode> CREATOR = new Parcelable.Creator<LoanCode>() {
        @Override
        public LoanCode createFromParcel(Parcel source) {
            return new LoanCode(source);
        }

        @Override
        public LoanCode[] newArray(int size) {
            return new LoanCode[size];
        }
    };
}
