/*
 * Describes a category icon as an icon key plus an icon color and a background color. It is parsed
 * from a JSON string or object, with transparent as the default for both colors, or built directly
 * with a white glyph. isEmpty tells a parsed icon that carries nothing apart from one that does.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.utils.FakturaLog;

public class PfmIcon implements Parcelable {
    private String icon;
    private int iconColor;
    private int backgroundColor;

    /**
     * Null or empty strings and malformed JSON all return null. Parse errors are recorded and
     * logged instead of thrown.
     */
    public static PfmIcon fromString(String jStr) {
        if (TextUtils.isEmpty(jStr)) return null;
        try {
            return parse(new JSONObject(jStr));
        } catch (JSONException e) {
            FakturaApp.crashlytics.recordException(e);
            FakturaLog.e("PfmIcon", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Missing or unparsable colors fall back to UiUtils.TRANSPARENT, and isEmpty depends on that
     * default.
     */
    public static PfmIcon parse(JSONObject jIcon) {
        if (jIcon == null) return null;
        PfmIcon icon = new PfmIcon();
        icon.icon = JsonParser.getNullableString(jIcon, "icon");
        icon.iconColor = UiUtils.getColor(
                JsonParser.getNullableString(jIcon, "iconColor"), UiUtils.TRANSPARENT);
        icon.backgroundColor = UiUtils.getColor(
                JsonParser.getNullableString(jIcon, "backgroundColor"), UiUtils.TRANSPARENT);
        return icon;
    }

    private PfmIcon() {
    }

    /**
     * True only when nothing was set: there is no icon key and both colors equal TRANSPARENT. A
     * color that really is the transparent value therefore counts as unset.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(icon)
                && iconColor == UiUtils.TRANSPARENT
                && backgroundColor == UiUtils.TRANSPARENT;
    }

    /**
     * Fixes the icon color to opaque white (0xFFFFFFFF) and takes only the background color from
     * the caller.
     */
    public PfmIcon(String icon, int backgroundColor) {
        this.icon = icon;
        this.iconColor = 0xFFFFFFFF;
        this.backgroundColor = backgroundColor;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    private PfmIcon(Parcel in) {
        icon = in.readString();
        iconColor = in.readInt();
        backgroundColor = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(icon);
        dest.writeInt(iconColor);
        dest.writeInt(backgroundColor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PfmIcon> CREATOR = new Parcelable.Creator<PfmIcon>() {
        @Override
        public PfmIcon createFromParcel(Parcel in) {
            return new PfmIcon(in);
        }

        @Override
        public PfmIcon[] newArray(int size) {
            return new PfmIcon[size];
        }
    };

    public String getIcon() {
        return icon;
    }

    public int getIconColor() {
        return iconColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
