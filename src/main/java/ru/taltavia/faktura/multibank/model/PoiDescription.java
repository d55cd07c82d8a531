package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

/**
 * Подробная информация о точке на карте (отделение, банкомат, скидка)
 */
public class PoiDescription implements Parcelable {

    private String description;
    private ArrayList<String> phones;

    public static PoiDescription parse(JSONObject json) {
        if (json == null) return null;
        PoiDescription poi = new PoiDescription();
        poi.description = JsonParser.getNullableString(json, "description", null);
        JSONArray jsonPhones = json.optJSONArray("phones");
        int length = jsonPhones == null ? 0 : jsonPhones.length();
        poi.phones = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            poi.phones.add(jsonPhones.optString(i));
        }
        return poi;
    }

    private PoiDescription() {
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<String> getPhones() {
        return phones;
    }

    private PoiDescription(Parcel in) {
        description = in.readString();
        phones = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeStringList(phones);
    }

    public static final Creator<PoiDescription> CREATOR = new Creator<PoiDescription>() {
        @Override
        public PoiDescription createFromParcel(Parcel in) {
            return new PoiDescription(in);
        }

        @Override
        public PoiDescription[] newArray(int size) {
            return new PoiDescription[size];
        }
    };
}
