/*
 * Turns a JSON option object into a checkbox form field that can carry one nested field, and moves
 * it through an Android Parcel. parse returns null for null input; otherwise the private
 * constructor fills the inherited field properties from the option's keys and, when a "field"
 * object is present, parses it into the nested field. writeToParcel and the Parcel constructor
 * must stay in step: superclass data first, then the nested field.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.Field;

public class DepositOpenFormOption extends Field {

    private Field field;

    public static DepositOpenFormOption parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new DepositOpenFormOption(json);
    }

    private DepositOpenFormOption(JSONObject json) {
        // The option is always shown as a checkbox; its "active" value becomes the default and
        // "disabled" makes it read-only.
        input = Input.CHECKBOX;
        reqKey = JsonParser.getNullableString(json, "code");
        name = JsonParser.getNullableString(json, "name");
        defValue = JsonParser.getNullableString(json, "active");
        readOnly = JsonParser.getBoolean(json, "disabled");
        onChangeEvent = true;

        // Without a "field" object the nested field stays null, and getField returns null.
        JSONObject jsonField = json.optJSONObject("field");
        if (jsonField != null) {
            field = Field.parse(jsonField, false);
        }
    }

    public Field getField() {
        return field;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.field, flags);
    }

    private DepositOpenFormOption(Parcel in) {
        super(in);
        this.field = in.readParcelable(Field.class.getClassLoader());
    }

    public static final Parcelable.Creator<DepositOpenFormOption> CREATOR = new Parcelable.Creator<DepositOpenFormOption>() {
        @Override
        public DepositOpenFormOption createFromParcel(Parcel source) {
            return new DepositOpenFormOption(source);
        }

        @Override
        public DepositOpenFormOption[] newArray(int size) {
            return new DepositOpenFormOption[size];
        }
    };
}
