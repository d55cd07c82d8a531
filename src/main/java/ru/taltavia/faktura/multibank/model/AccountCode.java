package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

/**
 * Дополнительный реквизит счёта/карты.
 * type: 0 - сумма, 1 - реквизит, иначе - строка
 */
public class AccountCode implements Parcelable {

    private String name;
    private int type;
    private String value;
    private Double doubleValue;

    public static ArrayList<AccountCode> parseList(JSONArray json) {
        int length = json == null ? 0 : json.length();
        ArrayList<AccountCode> codes = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            JSONObject codeJson = json.optJSONObject(i);
            if (codeJson != null) {
                codes.add(new AccountCode(codeJson));
            }
        }
        return codes;
    }

    private AccountCode(JSONObject json) {
        name = JsonParser.getNullableString(json, "name");
        type = JsonParser.getNullableInt(json, "type");
        value = JsonParser.getNullableString(json, "value");
        if (type == 0) {
            doubleValue = JsonParser.getNullableDouble(json, "value");
        }
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public Double getDoubleValue() {
        return doubleValue;
    }

    private AccountCode(Parcel in) {
        name = in.readString();
        type = in.readInt();
        value = in.readString();
        doubleValue = (Double) in.readValue(null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeString(value);
        dest.writeValue(doubleValue);
    }

    public static final Parcelable.Creator<AccountCode> CREATOR = new Parcelable.Creator<AccountCode>() {
        @Override
        public AccountCode createFromParcel(Parcel source) {
            return new AccountCode(source);
        }

        @Override
        public AccountCode[] newArray(int size) {
            return new AccountCode[size];
        }
    };
}
