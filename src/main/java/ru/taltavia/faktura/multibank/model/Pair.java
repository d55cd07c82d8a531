package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

/**
 * Пара "название - значение", ключи которых в JSON задаются при разборе
 */
public class Pair implements Parcelable {

    private String name;
    private String value;

    public static Pair parse(JSONObject json, String nameKey, String valueKey) {
        if (json == null) {
            return null;
        }
        Pair pair = new Pair();
        pair.name = JsonParser.getNullableString(json, nameKey);
        pair.value = JsonParser.getNullableString(json, valueKey);
        return pair;
    }

    private Pair() {
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    private Pair(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    public static final Parcelable.Creator<Pair> CREATOR = new Parcelable.Creator<Pair>() {
        @Override
        public Pair createFromParcel(Parcel source) {
            return new Pair(source);
        }

        @Override
        public Pair[] newArray(int size) {
            return new Pair[size];
        }
    };
}
