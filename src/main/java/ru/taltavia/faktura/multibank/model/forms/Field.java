/*
 * Describes one form input, built either from a server JSON object by parse or in code through the
 * static factories and chainable setters, each of which returns the same instance. parse picks the
 * input kind and reads the flags that belong to that kind, then fillFields reads the attributes
 * every field shares. It yields an AccountFieldWithType instead of a plain Field when valuesSrc is
 * "accounts". Instances pass between Android components as Parcelables, so the Parcel constructor
 * must read fields in exactly the order writeToParcel writes them.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.ValidatorUtils;

public class Field implements Parcelable {

	public enum Input {
		CHECKBOX, AGREEMENT, COMBOBOX, COUNTERBOX, CURRENCYBOX, DATE, TEXTBOX, PERIOD, MEMO, MOBILEBOX, NEWMOBILEBOX, HTML, BARCODE;

		/**
		 * Matches the string case-sensitively against constant names: "TEXTBOX" gives TEXTBOX, but
		 * "textbox" gives null. Empty, null or unknown strings also give null instead of throwing
		 * as valueOf would, so callers must handle a missing kind.
		 */
		public static Input getInput(String str) {
			if (TextUtils.isEmpty(str))
				return null;
			for (Input in : Input.values()) {
				if (str.equals(in.toString()))
					return in;
			}
			return null;
		}
	}

	public static final Parcelable.Creator<Field> CREATOR = new Parcelable.Creator<Field>() {
		public Field createFromParcel(Parcel source) {
			return new Field(source);
		}

		public Field[] newArray(int size) {
			return new Field[size];
		}
	};

	/**
	 * Returns null for a null object, or when the object has neither a known input kind nor a
	 * table, so entries with nothing to show are dropped. othBank picks the combobox type for
	 * account-sourced fields (P_B_OTH when true, P_FSG otherwise) and is also passed to the table
	 * parser.
	 */
	protected static Field parse(JSONObject object, boolean othBank) {
		if (object == null)
			return null;
		final Input input = Input.getInput(JsonParser.getNullableString(object, "input"));
		BillingTable table = BillingTable.parse(object.optJSONObject("table"), othBank);
		if (input == null && table == null)
			return null;
		Field field = "accounts".equalsIgnoreCase(JsonParser.getNullableString(object, "valuesSrc")) ? new AccountFieldWithType(othBank ?
				AccountComboboxType.P_B_OTH : AccountComboboxType.P_FSG) : new Field();
		// The null check is required because a switch on a null enum throws. Only COMBOBOX, DATE
		// and the three text kinds read extra attributes; other kinds keep the defaults of false
		// flags and null values.
		if (input != null) {
			switch (input) {
				case COMBOBOX:
					field.values = SelectItem.parseArray(object, "values");
					break;
				case DATE:
					field.withoutDay = JsonParser.getBoolean(object, "withoutDay");
					break;
				case CURRENCYBOX:
				case TEXTBOX:
				case MEMO:
					field.sum = JsonParser.getBoolean(object, "sum");
					field.digitOnly = JsonParser.getBoolean(object, "digitOnly");
					break;
			}
		}
		// input must be set before fillFields runs, because fillFields uses it to choose which
		// JSON key holds the default value.
		field.input = input;
		field.table = table;
		field.mask = JsonParser.getNullableString(object, "mask");
		field.fillFields(object);
		return field;
	}

	private void fillFields(JSONObject object) {
		reqKey = JsonParser.getNullableString(object, "reqKey");
		name = JsonParser.getNullableString(object, "name");
		hint = JsonParser.getNullableString(object, "hint");
		// Date and period fields take their default from "defDateS"; all other kinds read
		// "defValue".
		defValue = JsonParser.getNullableString(object, input == Input.DATE || input == Input.PERIOD ? "defDateS" : "defValue");
		readOnly = JsonParser.getBoolean(object, "readOnly");
		onChangeEvent = JsonParser.getBoolean(object, "onChangeEvent");

		// The list is created only for a non-empty array, so a field without validators keeps null
		// rather than an empty list. Each entry's parse result is added unchecked, including for
		// entries that are not objects.
		JSONArray validatorsJSON = object.optJSONArray("validators");
		int length = validatorsJSON != null ? validatorsJSON.length() : 0;
		if (length > 0) {
			validators = new ArrayList<Validator>(length);
			for (int i = 0; i < length; i++) {
				Validator v = Validator.parse(validatorsJSON.optJSONObject(i));
				validators.add(v);
			}
		}
	}

	protected ArrayList<Validator> validators;
	protected Input input;
	protected String reqKey;
	protected String name;
	protected String hint;
	protected String defValue;
	protected boolean readOnly;
	protected boolean onChangeEvent;
	protected boolean sum;
	protected boolean digitOnly;
	protected boolean withoutDay;
	protected List<SelectItem> values;
	private BillingTable table;
	/**
	 * Доп атрибут поля с сервера
	 */
	private String mask;
	/**
	 * Read through both isVariable and isEmptyIfNoDefaultValue.
	 */
	protected boolean variable;

	protected Field() {}

	public Field(String name, String reqKey) {
		super();
		this.name = name;
		this.reqKey = reqKey;
	}

	/**
	 * Resolves nameId to its text at once through the application context; only the text is
	 * stored, not the id.
	 */
	public Field(int nameId, String reqKey) {
		this.name = FakturaApp.getContext().getString(nameId);
		this.reqKey = reqKey;
	}

	/**
	 * A null list is ignored, and null entries are skipped by addValidator, which creates the list
	 * on first use.
	 */
	public Field addValidators(List<Validator> v) {
		if (v == null)
			return this;
		for (Validator validator : v) {
			addValidator(validator);
		}
		return this;
	}

	public Field addValidator(Validator v) {
		if (v == null)
			return this;
		if (validators == null)
			validators = new ArrayList<Validator>(2);
		validators.add(v);
		return this;
	}

	public Field addChangeEvent() {
		onChangeEvent = true;
		return this;
	}

	public Input getInput() {
		return input;
	}

	public String getDefValue() {
		return defValue;
	}

	public ArrayList<Validator> getValidators() {
		return validators;
	}

	public BillingTable getTable() {
		return table;
	}

	public String getHint() {
		return hint;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public Field setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		return this;
	}

	public Field setName(String name) {
		this.name = name;
		return this;
	}

	public Field setHint(String hint) {
		this.hint = hint;
		return this;
	}

	public Field setInput(Input input) {
		this.input = input;
		return this;
	}

	public Field setDefValue(String defValue) {
		this.defValue = defValue;
		return this;
	}

	public Field setReqKey(String reqKey) {
		this.reqKey = reqKey;
		return this;
	}

	public Field setSum() {
		sum = true;
		return this;
	}

	public Field setSum(boolean isSum) {
		sum = isSum;
		return this;
	}

	public Field setDigitOnly() {
		digitOnly = true;
		return this;
	}

	public Field setDigitOnly(boolean digitOnly) {
		this.digitOnly = digitOnly;
		return this;
	}

	/**
	 * Each call appends REQUIRED_VALIDATOR again with no duplicate check, so calling it twice adds
	 * it twice.
	 */
	public Field setRequired() {
		addValidator(Validator.REQUIRED_VALIDATOR);
		return this;
	}

	/**
	 * false only skips adding; it never removes a required validator that is already present.
	 */
	public Field setRequired(boolean required) {
		if (required)
			addValidator(Validator.REQUIRED_VALIDATOR);
		return this;
	}

	public Field setValues(List<SelectItem> values) {
		this.values = values;
		return this;
	}

	public boolean isEmptyIfNoDefaultValue() {
		return variable;
	}

	public String getName() {
		return name;
	}

	public String getReqKey() {
		return reqKey;
	}

	public boolean isOnChangeEvent() {
		return onChangeEvent;
	}

	public boolean isWithoutDay() {
		return withoutDay;
	}

	public boolean isSum() {
		return sum;
	}

	public boolean isDigitOnly() {
		return digitOnly;
	}

	public List<SelectItem> getValues() {
		return values;
	}

	public String getMask() {
		return mask;
	}

	public boolean isVariable() {
		return variable;
	}

	public Field setVariable(boolean variable) {
		this.variable = variable;
		return this;
	}

	public static Field newPhone(String reqKey, int nameId, boolean required) {
		return new Field(nameId, reqKey).setInput(Input.MOBILEBOX).setRequired(required);
	}

	public static Field newAgreement(String name, String defValue) {
		return new Field(name, null).setInput(Input.AGREEMENT).setDefValue(defValue);
	}

	public static Field newCheckbox(String reqKey, String name, boolean defValue, boolean readOnly) {
		return new Field(name, reqKey).setInput(Input.CHECKBOX).setDefValue(String.valueOf(defValue)).setReadOnly(readOnly);
	}

	public static Field newTextbox(int nameId, int hintId) {
		// A null reqKey and a null default value are passed, and the sum, digit-only and required
		// flags are all off.
		return newTextbox(null, nameId, hintId, null, false, false, false);
	}

	public static Field newTextbox(String reqKey, int nameId, String defValue, boolean readOnly) {
		return new Field(nameId, reqKey).setInput(Input.TEXTBOX).setDefValue(defValue).setReadOnly(readOnly);
	}

	public static Field newTextbox(String reqKey, String name, String defValue, boolean readOnly) {
		return new Field(name, reqKey).setInput(Input.TEXTBOX).setDefValue(defValue).setReadOnly(readOnly);
	}

	public static Field newTextbox(String reqKey, int nameId, int hintId, String defValue) {
		return newTextbox(reqKey, nameId, hintId, defValue, false, false, false);
	}

	/**
	 * Builds through the five-argument overload, which takes no reqKey or hint, then sets both
	 * directly; hintId is resolved to text through the application context.
	 */
	public static Field newTextbox(String reqKey, int nameId, int hintId, String defValue, boolean sum, boolean digitsOnly, boolean required) {
		Field f = newTextbox(nameId, defValue, sum, digitsOnly, required);
		f.reqKey = reqKey;
		f.hint = FakturaApp.getContext().getString(hintId);
		return f;
	}

	public static Field newTextbox(int nameId, String defValue, boolean sum, boolean digitsOnly, boolean required) {
		return new Field(nameId, null).setInput(Input.TEXTBOX).setDefValue(defValue).setSum(sum).setDigitOnly(digitsOnly).setRequired(required);
	}

	/**
	 * The hint is the empty resource when read-only, otherwise one of two account hints chosen by
	 * is20. Digit-only is always on. The account validator is appended after the required
	 * validator, if required is set.
	 */
	public static Field newAccountTextboxField(Context context, String reqKey, int nameId, String defValue,
			boolean is20, boolean required, boolean isReadOnly) {
		final Field field = newTextbox(reqKey, nameId,
				isReadOnly ? R.string.empty : (is20 ?
						R.string.account_recipient_hint_20 : R.string.account_recipient_hint_25),
				defValue, false, true, required)
				.setReadOnly(isReadOnly);
		field.addValidator(ValidatorUtils.getAccountValidator(context, is20));
		return field;
	}

	public static Field newCombobox(int nameId, boolean readOnly) {
		return new Field(nameId, null).setInput(Input.COMBOBOX).setReadOnly(readOnly);
	}

	public static AccountFieldWithType newCombobox(String reqKey, int nameId, AccountComboboxType type, String defValue, boolean variable) {
		AccountFieldWithType f = newCombobox(nameId, type, defValue, variable);
		f.reqKey = reqKey;
		return f;
	}

	/**
	 * Always adds REQUIRED_VALIDATOR, whatever the arguments, and leaves reqKey null unless the
	 * overload above sets it.
	 */
	public static AccountFieldWithType newCombobox(int nameId, AccountComboboxType type, String defValue, boolean variable) {
		AccountFieldWithType f = new AccountFieldWithType(type);
		f.name = FakturaApp.getContext().getString(nameId);
		f.input = Input.COMBOBOX;
		f.defValue = defValue;
		f.variable = variable;
		f.addValidator(Validator.REQUIRED_VALIDATOR);
		return f;
	}

	public static Field newCombobox(int nameId, List<SelectItem> values, boolean required, String defValue) {
		return newCombobox(null, nameId, values, required, defValue);
	}

	public static Field newCombobox(String reqKey, int nameId, List<SelectItem> values, boolean required, String defValue) {
		Field f = new Field(nameId, reqKey).setInput(Input.COMBOBOX).setDefValue(defValue).setRequired(required);
		f.values = values;
		return f;
	}

	/**
	 * vld is stored as the same list, not a copy, so later addValidator calls on this field also
	 * change the caller's list.
	 */
	public static Field newCombobox(int nameId, List<SelectItem> values, String defValue,
			ArrayList<Validator> vld) {
		Field f = new Field(nameId, null).setInput(Input.COMBOBOX).setDefValue(defValue);
		f.values = values;
		f.validators = vld;
		return f;
	}

	/**
	 * A maxLen of zero or below adds no length limit; for example, 140 appends
	 * Validator.maxLength(140) after any required validator.
	 */
	public static Field newMemo(String reqKey, int nameId, int maxLen, boolean required, String defValue) {
		Field f = new Field(nameId, reqKey).setInput(Input.MEMO).setDefValue(defValue).setRequired(required);
		if (maxLen > 0)
			f.addValidator(Validator.maxLength(maxLen));
		return f;
	}

	public static Field newDate(String reqKey, int nameId, boolean required, boolean withoutDay, String defValue) {
		Field f = new Field(nameId, reqKey).setInput(Input.DATE).setDefValue(defValue).setRequired(required);
		f.withoutDay = withoutDay;
		return f;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Mirrors writeToParcel field for field. input comes back by constant name through getInput,
	 * so a null written for a missing kind reads back as null. table is loaded with this class's
	 * class loader.
	 */
	protected Field(Parcel in) {
		validators = in.createTypedArrayList(Validator.CREATOR);
		input = Input.getInput(in.readString());
		reqKey = in.readString();
		name = in.readString();
		hint = in.readString();
		defValue = in.readString();
		readOnly = in.readByte() == 1;
		onChangeEvent = in.readByte() == 1;
		sum = in.readByte() == 1;
		digitOnly = in.readByte() == 1;
		withoutDay = in.readByte() == 1;
		values = in.createTypedArrayList(SelectItem.CREATOR);
		table = in.readParcelable(getClass().getClassLoader());
		mask = in.readString();
		variable = in.readByte() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(validators);
		// Writes the constant name, which getInput matches exactly on the reading side.
		dest.writeString(input == null ? null : input.name());
		dest.writeString(reqKey);
		dest.writeString(name);
		dest.writeString(hint);
		dest.writeString(defValue);
		dest.writeByte((byte) (readOnly ? 1 : 0));
		dest.writeByte((byte) (onChangeEvent ? 1 : 0));
		dest.writeByte((byte) (sum ? 1 : 0));
		dest.writeByte((byte) (digitOnly ? 1 : 0));
		dest.writeByte((byte) (withoutDay ? 1 : 0));
		dest.writeTypedList(values);
		dest.writeParcelable(table, flags);
		dest.writeString(mask);
		dest.writeByte((byte) (variable ? 1 : 0));
	}

	/**
	 * Plain fields always report false here.
	 */
	public boolean isFreeDocField() {
		return false;
	}

}
