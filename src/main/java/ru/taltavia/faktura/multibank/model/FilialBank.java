/*
 * Bank branch item for a combobox adapter, holding a numeric id and a name that come from JSON or
 * from the public constructor. The combobox reads the id as a string, and the item carries no
 * address. The parcel methods write the id as a primitive long followed by the name.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;

public class FilialBank implements Parcelable, ComboboxAdapter.IItem {

    private Long id;
    private String name;

    public FilialBank(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Unlike most parsers here, null JSON gives an empty FilialBank with null id and name rather
     * than null.
     */
    public static FilialBank parse(JSONObject json) throws JSONException {
        FilialBank filialBank = new FilialBank();
        if (json == null) {
            return filialBank;
        }

        filialBank.id = JsonParser.getNotNullableLong(json, "id");
        filialBank.name = JsonParser.getNullableString(json, "name");

        return filialBank;
    }

    protected FilialBank() {
    }

    protected FilialBank(Parcel in) {
        id = in.readLong();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null id is written as -1, and the parcel constructor reads it back as -1, not null, so
        // getId then returns "-1".
        dest.writeLong(writeNullableLongToParcel(id));
        dest.writeString(name);
    }

    private long writeNullableLongToParcel(Long longValue) {
        return longValue == null ? -1L : longValue;
    }

    /**
     * String.valueOf on a null Long returns the text "null"; for example, id 15 gives "15".
     */
    @Override
    public String getId() {
        return String.valueOf(id);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAddress() {
        // A branch carries no address, so the combobox gets null here.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FilialBank> CREATOR = new Creator<FilialBank>() {
        @Override
        public FilialBank createFromParcel(Parcel in) {
            return new FilialBank(in);
        }

        @Override
        public FilialBank[] newArray(int size) {
            return new FilialBank[size];
        }
    };
}
