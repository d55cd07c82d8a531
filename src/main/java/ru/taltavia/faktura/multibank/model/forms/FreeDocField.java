/*
 * Builds a tree of form fields from JSON and carries it between Android components as a
 * Parcelable. parse picks the field's Type, preferring "customType" over "type", then fillFields
 * copies the keys, select values and validators. generateInput then chooses the input widget, and
 * the "fields" array is parsed recursively into children. writeToParcel and the Parcel constructor
 * write and read the superclass state, the type name and the child list in the same order.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.Validator.ValidatorType;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class FreeDocField extends Field {
    /**
     * Child fields. This stays null unless the JSON had a non-empty "fields" array, so callers
     * must null-check before iterating.
     */
    private List<FreeDocField> fields;
    /**
     * Null when the JSON type string was empty or matched no constant. The layout then treats the
     * field as a heading.
     */
    private Type type;

    private FreeDocField() {
    }

    protected FreeDocField(String name, String reqKey) {
        super(name, reqKey);
    }

    public Type getType() {
        return type;
    }

    public List<FreeDocField> getFields() {
        return fields;
    }

    /**
     * Each constant pairs a default Input with a tooltip flag. A null Input means no input is
     * derived from the type, so the layout needs a dedicated control for it. A false tooltip flag
     * makes validators carry the hint as their message (see reqError in fillFields).
     */
    public enum Type {
        STRING(Input.TEXTBOX, true),
        MEMO(Input.MEMO, true),
        INT(Input.TEXTBOX, true),
        FLOAT(Input.COUNTERBOX, true),
        SUM(Input.CURRENCYBOX, true),
        DATE(Input.DATE, false),
        AGREEMENT(Input.AGREEMENT, true),
        BOOLEAN(Input.CHECKBOX, true),
        TEXT(Input.HTML, true),
        FILE(null, false),
        CURRENCY(Input.COMBOBOX, false),
        ACCOUNT(null, false),
        CARD(null, false),
        DEPOSIT(null, false),
        LOAN(null, false),
        DEPARTMENT(null, false);

        private Input input;
        private boolean showTooltip;

        /**
         * Matching uses the constant's name, case-sensitively, so "DATE" resolves but "date" or an
         * unknown value returns null, as does an empty or null string.
         */
        public static Type getType(String val) {
            if (TextUtils.isEmpty(val)) {
                return null;
            }
            for (Type t : values()) {
                if (val.equals(t.toString())) {
                    return t;
                }
            }
            return null;
        }

        Type(Input input, boolean showTooltip) {
            this.input = input;
            this.showTooltip = showTooltip;
        }

        public Input getInput() {
            return input;
        }

        public boolean isShowTooltip() {
            return showTooltip;
        }
    }

    public static final Parcelable.Creator<FreeDocField> CREATOR
            = new Parcelable.Creator<FreeDocField>() {
        public FreeDocField createFromParcel(Parcel in) {
            return new FreeDocField(in);
        }

        public FreeDocField[] newArray(int size) {
            return new FreeDocField[size];
        }
    };

    /**
     * The read order must mirror writeToParcel exactly: superclass state, then the type name, then
     * the typed child list.
     */
    protected FreeDocField(Parcel in) {
        super(in);
        type = Type.getType(in.readString());
        fields = in.createTypedArrayList(CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null type is written as a null string, which getType maps back to null, so the round
        // trip keeps a typeless field typeless.
        dest.writeString(type == null ? null : type.name());
        dest.writeTypedList(fields);
    }

    @Override
    public boolean isFreeDocField() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds a FILE field whose only validator is REQUIRED, with the hint used as its message.
     */
    public static FreeDocField newPhotoField(String reqKey, String name, String hint) {
        FreeDocField field = new FreeDocField(name, reqKey);
        field.type = Type.FILE;
        field.reqKey = reqKey;
        field.name = name;
        field.addValidator(new Validator(Validator.ValidatorType.REQUIRED, null, hint));

        return field;
    }

    protected static FreeDocField parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        FreeDocField field = new FreeDocField();

        String customType = JsonParser.getNullableString(jsonObject, "customType");
        // A non-empty customType wins. For example, {"type":"STRING","customType":"ACCOUNT"}
        // yields ACCOUNT, while an empty customType falls back to "type".
        String type = TextUtils.isEmpty(customType)
                ? JsonParser.getNullableString(jsonObject, "type")
                : customType;
        field.type = Type.getType(type);

        // Type must be resolved first because fillFields reads "dateS" instead of "value" for DATE
        // and picks validators by type. generateInput runs afterwards because it depends on the
        // values that fillFields filled in.
        field.fillFields(jsonObject, field.type);

        generateInput(field);

        JSONArray arrayFields = jsonObject.optJSONArray("fields");
        int arrayLength = arrayFields == null ? 0 : arrayFields.length();
        // The list is only allocated for a non-empty array. Elements that are not JSON objects
        // make optJSONObject return null, parse then returns null, and such elements are skipped.
        if (arrayLength > 0) {
            field.fields = new ArrayList<>(arrayLength);
            for (int i = 0; i < arrayFields.length(); i++) {
                FreeDocField f = FreeDocField.parse(arrayFields.optJSONObject(i));
                if (f != null) {
                    field.fields.add(f);
                }
            }
        }

        return field;
    }

    /**
     * Non-empty select values force COMBOBOX regardless of type, so a STRING field with values
     * becomes a combobox. Otherwise the type's input is used, and INT also turns on digitOnly.
     * With no type and no values, input is left untouched.
     */
    private static void generateInput(FreeDocField field) {
        if (field.getValues() != null && !field.getValues().isEmpty()) {
            field.input = Input.COMBOBOX;
        } else if (field.getType() != null) {
            field.input = field.getType().getInput();
            if (field.getType() == Type.INT) {
                field.digitOnly = true;
            }
        }
    }

    protected void fillFields(JSONObject jsonObject, Type type) {
        reqKey = JsonParser.getNullableString(jsonObject, "code");
        name = JsonParser.getNullableString(jsonObject, "name");
        hint = JsonParser.getNullableString(jsonObject, "info");
        defValue = JsonParser.getNullableString(jsonObject, type == Type.DATE
                ? "dateS" : "value");
        readOnly = false;
        onChangeEvent = false;

        boolean required = JsonParser.getBoolean(jsonObject, "required");

        // "customValues" is tried first, with the hint or the generic select_value prompt as
        // placeholder. Only if that yields null is "values" tried, and there the generic prompt is
        // used only for a non-required field without a hint.
        values = SelectItem.parseFreeDocValues(jsonObject, "customValues",
                TextUtils.isEmpty(hint) ?
                        FakturaApp.getContext().getString(R.string.select_value) : hint, true);
        if (values == null) {
            values = SelectItem.parseFreeDocValues(jsonObject, "values",
                    TextUtils.isEmpty(hint) && !required ?
                            FakturaApp.getContext().getString(R.string.select_value) : hint, false);
        }

        // The hint becomes the validation message only when the type is null or has its tooltip
        // flag off. For example, DATE or CURRENCY get the hint, while STRING gets null.
        String reqError = type == null || !type.isShowTooltip() ? hint : null;
        if (required) {
            ValidatorType validatorType = ValidatorType.REQUIRED;
            addValidator(new Validator(validatorType, null, reqError));
        }

        String regexp = JsonParser.getNullableString(jsonObject, "regexp");
        if (!TextUtils.isEmpty(regexp)) {
            addValidator(new Validator(ValidatorType.REGEXP, regexp, reqError));
        }

        // Limits are only applied to types that have a matching validator. For example, STRING
        // with max "50" gets MAXLENGTH 50 and SUM gets MAXVALUE, while a DATE max is ignored.
        String max = JsonParser.getNullableString(jsonObject, "max");
        if (!TextUtils.isEmpty(max)) {
            ValidatorType validatorType = getValidatorType(type, true);
            if (validatorType != null) {
                addValidator(new Validator(validatorType, max, reqError));
            }
        }

        String min = JsonParser.getNullableString(jsonObject, "min");
        if (!TextUtils.isEmpty(min)) {
            ValidatorType validatorType = getValidatorType(type, false);
            if (validatorType != null) {
                addValidator(new Validator(validatorType, min, reqError));
            }
        }
    }

    /**
     * Maps text types to length checks and numeric types to value checks. Any other type,
     * including null, returns null.
     */
    private static ValidatorType getValidatorType(Type type, boolean max) {
        if (type == Type.STRING || type == Type.MEMO) {
            return max ? ValidatorType.MAXLENGTH : ValidatorType.MINLENGTH;
        } else if (type == Type.INT || type == Type.FLOAT || type == Type.SUM) {
            return max ? ValidatorType.MAXVALUE : ValidatorType.MINVALUE;
        }
        return null;
    }
}
