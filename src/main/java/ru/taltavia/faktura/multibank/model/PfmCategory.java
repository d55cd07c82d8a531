/*
 * Models a spending category with a code, Russian and English names, an icon key and an ARGB
 * color. It is built from JSON, from string resources or from a parcel, and serialize writes it
 * back to JSON. Identity is the code alone: equals and hashCode ignore names, icon and color, so
 * two categories with the same code are equal, as are two with null codes.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class PfmCategory implements Parcelable {
    private String code;
    private String name;
    private String enName;
    private String icon;
    private int color;

    /**
     * isColorNotNullable picks how color is read: as a required int through JsonParser, or as a
     * string that UiUtils turns into a color, with light gray as the fallback. Returns null only
     * when the JSON object itself is null.
     */
    public static PfmCategory parse(JSONObject jCategory, boolean isColorNotNullable) {
        if (jCategory == null) return null;
        PfmCategory category = new PfmCategory();
        category.code = JsonParser.getNullableString(jCategory, "code");
        category.name = JsonParser.getNullableString(jCategory, "name");
        category.enName = JsonParser.getNullableString(jCategory, "enName");
        category.icon = JsonParser.getNullableString(jCategory, "icon");
        if (isColorNotNullable) {
            category.color = JsonParser.getNotNullableInt(jCategory, "color");
        } else {
            category.color = UiUtils.getColor(JsonParser.getNullableString(jCategory, "color"),
                    UiUtils.LIGHT_GRAY);
        }
        return category;
    }

    /**
     * Resolves both names from string resource ids through the application context. Code and icon
     * stay null, so this category equals any other category whose code is null.
     */
    public PfmCategory(int name, int enName, int color) {
        this.name = FakturaApp.getContext().getString(name);
        this.enName = FakturaApp.getContext().getString(enName);
        this.color = color;
    }

    private PfmCategory() {
    }

    /**
     * Returns null, after recording the exception, if a put fails. With org.json, putting a null
     * value removes the key, so a null code, name or icon is left out of the result.
     */
    public JSONObject serialize() {
        try {
            JSONObject category = new JSONObject();
            category.put("code", code);
            category.put("name", name);
            category.put("enName", enName);
            category.put("icon", icon);
            category.put("color", color);
            return category;
        } catch (JSONException e) {
            FakturaApp.crashlytics.recordException(e);
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the Russian name when the app runs in Russian and the English name otherwise; either
     * one may be null.
     */
    public String getName() {
        return FakturaApp.isRu() ? name : enName;
    }

    public String getIcon() {
        return icon;
    }

    public int getColor() {
        return color;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PfmCategory category = (PfmCategory) o;
        return code != null ? code.equals(category.code) : category.code == null;
    }

    @Override
    public int hashCode() {
        return code != null ? code.hashCode() : 0;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    private PfmCategory(Parcel in) {
        code = in.readString();
        name = in.readString();
        enName = in.readString();
        icon = in.readString();
        color = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(enName);
        dest.writeString(icon);
        dest.writeInt(color);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PfmCategory> CREATOR = new Parcelable.Creator<PfmCategory>() {
        @Override
        public PfmCategory createFromParcel(Parcel in) {
            return new PfmCategory(in);
        }

        @Override
        public PfmCategory[] newArray(int size) {
            return new PfmCategory[size];
        }
    };
}
