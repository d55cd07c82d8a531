/*
 * Holds the 3DS method URL, server transaction id, timeout and warning list parsed from a JSON
 * response, and passes them between components as a Parcel. Instances come only from parse or from
 * CREATOR, because the no-argument constructor is private.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

/**
 * Сущность Confirm3ds20To.
 */
public class Confirm3ds20To implements Parcelable {
    private String threeDSMethodURL;

    private String threeDSServerTransID;

    private Integer threeDSTimeOUT;

    private List<Warning> warnings;

    private Confirm3ds20To() {
    }

    public static Confirm3ds20To parse(JSONObject json) {
        // A null JSON object yields null rather than an empty instance, so callers must check the
        // result.
        if (json == null) return null;
        Confirm3ds20To to = new Confirm3ds20To();
        to.threeDSMethodURL = JsonParser.getNullableString(json, "threeDSMethodURL");
        to.threeDSServerTransID = JsonParser.getNullableString(json, "threeDSServerTransID");
        to.threeDSTimeOUT = JsonParser.getNullableInt(json, "threeDSTimeOUT");
        JSONArray jsonArray = json.optJSONArray("warnings");
        // A missing "warnings" array counts as zero; then warnings stays null instead of becoming
        // an empty list.
        int countWarnings = jsonArray == null ? 0 : jsonArray.length();
        if (countWarnings > 0) {
            to.warnings = new ArrayList<>(countWarnings);
            for (int i = 0; i < countWarnings; i++) {
                Warning warning = null;
                // An element that is not a JSON object throws here and is skipped, and a null from
                // Warning.parse is dropped too, so an array of three with one string element gives
                // two warnings.
                try {
                    warning = Warning.parse(jsonArray.getJSONObject(i));
                } catch (JSONException ignored) {
                }
                if (warning != null) to.warnings.add(warning);
            }
        }
        return to;
    }

    /**
     * Field order mirrors writeToParcel; the timeout has a presence byte where 0 restores null.
     */
    protected Confirm3ds20To(Parcel in) {
        threeDSMethodURL = in.readString();
        threeDSServerTransID = in.readString();
        if (in.readByte() == 0) {
            threeDSTimeOUT = null;
        } else {
            threeDSTimeOUT = in.readInt();
        }
        // A null list written by writeTypedList is read back as null.
        warnings = in.createTypedArrayList(Warning.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(threeDSMethodURL);
        dest.writeString(threeDSServerTransID);
        if (threeDSTimeOUT == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(threeDSTimeOUT);
        }
        dest.writeTypedList(warnings);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Ссылка на скрипт восстановления.
     *
     * @return String
     */
    public String getThreeDSMethodURL() {
        return threeDSMethodURL;
    }

    /**
     * Уникальный id сессии.
     *
     * @return String
     */
    public String getThreeDSServerTransID() {
        return threeDSServerTransID;
    }

    /**
     * Время ожидания.
     *
     * @return Integer
     */
    public Integer getThreeDSTimeOUT() {
        return threeDSTimeOUT;
    }

    public List<Warning> getWarnings() {
        return warnings;
    }

    public static final Creator<Confirm3ds20To> CREATOR = new Creator<Confirm3ds20To>() {
        @Override
        public Confirm3ds20To createFromParcel(Parcel in) {
            return new Confirm3ds20To(in);
        }

        @Override
        public Confirm3ds20To[] newArray(int size) {
            return new Confirm3ds20To[size];
        }
    };
}
