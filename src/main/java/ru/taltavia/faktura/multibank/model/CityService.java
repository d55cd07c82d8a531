/*
 * Represents a selectable service item built from a JSON object, adding an optional icon and
 * agreement text to the id and name held by SelectItem, and carries them across Parcel boundaries.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;

public class CityService extends SelectItem {

    /**
     * CREATOR rebuilds instances through the Parcel constructor, so the field order there must
     * match writeToParcel.
     */
    public final static Parcelable.Creator<CityService> CREATOR = new Parcelable.Creator<CityService>() {
        @Override
        public CityService createFromParcel(final Parcel in) {
            return new CityService(in);
        }

        @Override
        public CityService[] newArray(final int size) {
            return new CityService[size];
        }
    };
    private String agreement;
    private PfmIcon pfmIcon;

    /**
     * Null input gives null. The id, name and agreement come from JsonParser.getNullableString,
     * and the icon from the optional pfmIcon object; any of them may be absent.
     */
    public static CityService parse(final JSONObject jsonObject) {
        if (jsonObject == null)
            return null;

        CityService res = new CityService(JsonParser.getNullableString(jsonObject, "id"),
                                          JsonParser.getNullableString(jsonObject, "name"));
        res.pfmIcon = PfmIcon.parse(jsonObject.optJSONObject("pfmIcon"));
        res.agreement = JsonParser.getNullableString(jsonObject, "agreement");
        return res;
    }

    /**
     * Assigns the id and name fields inherited from SelectItem directly instead of passing them to
     * a super constructor.
     */
    public CityService(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    public CityService(final int pos) {
        super(pos);
    }

    public PfmIcon getPfmIcon() {
        return pfmIcon;
    }

    public String getAgreement() {
        return agreement;
    }

    // Parcelable part
    protected CityService(final Parcel in) {
        // Reads the SelectItem fields first, then pfmIcon and agreement, in the same order
        // writeToParcel writes them; reordering either side corrupts restored items.
        super(in);
        pfmIcon = in.readParcelable(PfmIcon.class.getClassLoader());
        agreement = in.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(pfmIcon, flags);
        dest.writeString(agreement);
    }
}
