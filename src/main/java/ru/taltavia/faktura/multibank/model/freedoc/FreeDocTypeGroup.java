/*
 * Holds a named group of document types, each an Item of id and name, built from a JSON object by
 * parse and passed between Android components as a Parcelable. The parcel constructor reads the
 * fields in the order writeToParcel writes them: id, name, then the typed list.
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
import ru.taltavia.faktura.multibank.model.Item;

public class FreeDocTypeGroup implements Parcelable {

    private long id;

    private String name;

    private List<Item> types;

    /**
     * A null JSON yields an empty group with id 0 and null name and types, not null. The types
     * list stays null when the "types" array is absent or empty, so callers of getTypes must
     * handle null.
     */
    public static FreeDocTypeGroup parse(JSONObject json) throws JSONException {
        FreeDocTypeGroup group = new FreeDocTypeGroup();
        if (json == null) {
            return group;
        }
        group.id = JsonParser.getNotNullableLong(json, "id");
        group.name = JsonParser.getNullableString(json, "name");
        JSONArray typesArr = json.optJSONArray("types");
        int size = typesArr == null ? 0 : typesArr.length();
        if (size > 0) {
            List<Item> types = new ArrayList<Item>(typesArr.length());
            group.types = types;
            for (int i = 0; i < size; i++) {
                // optJSONObject gives null for an entry that is not an object, and that null is
                // passed to the JsonParser helpers as is.
                JSONObject typeObject = typesArr.optJSONObject(i);
                types.add(new Item(
                        JsonParser.getNotNullableLong(typeObject, "id"),
                        JsonParser.getNullableString(typeObject, "name")
                ));
            }
        }

        return group;
    }

    protected FreeDocTypeGroup() {
        super();
    }

    /**
     * Boxes the primitive id, so the result is never null.
     */
    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Item> getTypes() {
        return types;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    protected FreeDocTypeGroup(Parcel in) {
        id = in.readLong();
        name = in.readString();
        types = in.createTypedArrayList(Item.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeTypedList(types);
    }

    public static final Creator<FreeDocTypeGroup> CREATOR = new Creator<FreeDocTypeGroup>() {
        @Override
        public FreeDocTypeGroup createFromParcel(Parcel source) {
            return new FreeDocTypeGroup(source);
        }

        @Override
        public FreeDocTypeGroup[] newArray(int size) {
            return new FreeDocTypeGroup[size];
        }
    };
}
