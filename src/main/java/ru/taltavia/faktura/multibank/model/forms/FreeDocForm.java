/*
 * Represents a whole document form: an optional "struct" field plus a list of top-level fields,
 * both parsed through FreeDocField.parse. containsAccountsFields walks both trees depth-first
 * looking for account or card fields. The form is a Parcelable that writes the list before the
 * struct.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreeDocForm implements Parcelable {

    private List<FreeDocField> fields;
    private FreeDocField struct;

    public static FreeDocForm parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        FreeDocForm form = new FreeDocForm();
        // struct is null when the key is missing or is not an object, since FreeDocField.parse
        // returns null for null input.
        form.struct = FreeDocField.parse(jsonObject.optJSONObject("struct"));

        JSONArray arrayFields = jsonObject.optJSONArray("fields");
        int arrayLength = arrayFields == null ? 0 : arrayFields.length();
        // As in FreeDocField.parse, the list stays null for a missing or empty array, and
        // non-object entries are dropped.
        if (arrayLength > 0) {
            form.fields = new ArrayList<>(arrayLength);
            for (int i = 0; i < arrayFields.length(); i++) {
                FreeDocField f = FreeDocField.parse(arrayFields.optJSONObject(i));
                if (f != null) {
                    form.fields.add(f);
                }
            }
        }

        return form;
    }

    /**
     * The top-level list is checked before struct; the first ACCOUNT or CARD found anywhere in
     * either tree returns true.
     */
    public boolean containsAccountsFields() {
        if (fields != null) {
            for (FreeDocField field : fields) {
                if (containsAccountsFields(field)) {
                    return true;
                }
            }
        }
        return containsAccountsFields(struct);
    }

    /**
     * Recursive depth-first search through child fields. A null field counts as no match, which
     * also covers a missing struct.
     */
    private boolean containsAccountsFields(FreeDocField field) {
        if (field == null) {
            return false;
        }
        if (field.getType() == FreeDocField.Type.ACCOUNT
                || field.getType() == FreeDocField.Type.CARD) {
            return true;
        }
        if (field.getFields() != null) {
            for (FreeDocField f : field.getFields()) {
                if (containsAccountsFields(f)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected FreeDocForm() {
    }

    /**
     * Must read in the same order writeToParcel writes: the typed list first, then struct as a
     * Parcelable.
     */
    protected FreeDocForm(Parcel in) {
        this.fields = in.createTypedArrayList(FreeDocField.CREATOR);
        this.struct = in.readParcelable(FreeDocField.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(fields);
        dest.writeParcelable(this.struct, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FreeDocForm> CREATOR
            = new Parcelable.Creator<FreeDocForm>() {
        public FreeDocForm createFromParcel(Parcel in) {
            return new FreeDocForm(in);
        }

        public FreeDocForm[] newArray(int size) {
            return new FreeDocForm[size];
        }
    };

    public List<FreeDocField> getFields() {
        return fields;
    }

    public FreeDocField getStruct() {
        return struct;
    }
}
