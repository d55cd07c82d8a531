/*
 * Collects the free-document type groups offered by one bank branch, and exposes the bank id and
 * name through the Bank interface. parse builds it from JSON and hands each element of "groups" to
 * FreeDocTypeGroup.parse. writeToParcel writes bankId, absId, name and the nested groups in a
 * fixed order, and the parcel constructor must read them in the same order.
 */
package ru.taltavia.faktura.multibank.model.freedoc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.Bank;

public class FreeDocTypeGroupByFilial implements Bank, Parcelable {

    private long bankId;
    private Long absId;
    private String name;
    private List<FreeDocTypeGroup> groups;

    /**
     * Unlike FreeDocTypeGroup.parse, a null JSON gives null here. getJSONObject throws
     * JSONException for an entry that is not an object, so one bad group fails the whole parse.
     * groups stays null when the array is missing or empty.
     */
    public static FreeDocTypeGroupByFilial parse(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        FreeDocTypeGroupByFilial filial = new FreeDocTypeGroupByFilial();
        filial.bankId = JsonParser.getNotNullableLong(json, "bankId");
        filial.absId = JsonParser.getNullableLong(json, "absId");
        filial.name = JsonParser.getNullableString(json, "name");

        JSONArray groupsArr = json.optJSONArray("groups");
        int size = groupsArr == null ? 0 : groupsArr.length();
        if (size > 0) {
            List<FreeDocTypeGroup> groups = new ArrayList<FreeDocTypeGroup>(groupsArr.length());
            filial.groups = groups;
            for (int i = 0; i < size; i++) {
                groups.add(FreeDocTypeGroup.parse(groupsArr.getJSONObject(i)));
            }
        }

        return filial;
    }

    protected FreeDocTypeGroupByFilial() {
        super();
    }

    @Override
    public long getId() {
        return bankId;
    }

    public Long getAbsId() {
        return absId;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<FreeDocTypeGroup> getGroups() {
        return groups;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    protected FreeDocTypeGroupByFilial(Parcel in) {
        bankId = in.readLong();
        // absId may be null, so it goes through writeValue and readValue, which record the value's
        // type and allow null, while bankId uses plain writeLong.
        absId = (Long) in.readValue(null);
        name = in.readString();
        groups = in.createTypedArrayList(FreeDocTypeGroup.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(bankId);
        dest.writeValue(absId);
        dest.writeString(name);
        dest.writeTypedList(groups);
    }

    public static final Creator<FreeDocTypeGroupByFilial> CREATOR = new Creator<FreeDocTypeGroupByFilial>() {
        @Override
        public FreeDocTypeGroupByFilial createFromParcel(Parcel source) {
            return new FreeDocTypeGroupByFilial(source);
        }

        @Override
        public FreeDocTypeGroupByFilial[] newArray(int size) {
            return new FreeDocTypeGroupByFilial[size];
        }
    };
}
