/*
 * Holds a reason offered in a combobox: a numeric id, a display name and a flag saying whether the
 * choice needs clarifying. It is parsed from JSON and passed between components as a Parcelable.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;

/**
 * Причина
 */
public class Reason implements Parcelable, ComboboxAdapter.IItem {

	private long id;

	private String name;

	private boolean needClarify;

	public static Reason parse(JSONObject d) {
		// Null JSON yields null rather than an empty reason.
		return d == null ? null : new Reason(d);
	}

	private Reason(JSONObject data) {
		id = JsonParser.getNotNullableLong(data, "id");
		name = JsonParser.getNullableString(data, "name");
		needClarify = JsonParser.getBoolean(data, "needClarify");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int i) {
		dest.writeLong(id);
		dest.writeString(name);
		// The flag is stored as byte 1 or 0, and the Parcel constructor treats only 1 as true.
		dest.writeByte((byte) (needClarify ? 1 : 0));
	}

	@Override
	public String getId() {
		// The combobox interface takes string ids, so the long is converted, e.g. 42 becomes "42".
		return "" + id;
	}

	@Override
	public String getAddress() {
		// Reasons have no address, so the combobox gets null here.
		return null;
	}

	@Override
	public String getName() {
		return name;
	}

	public boolean isNeedClarify() {
		return needClarify;
	}

	private Reason(Parcel in) {
		id = in.readLong();
		name = in.readString();
		needClarify = in.readByte() == 1;
	}

	public static final Creator<Reason> CREATOR = new Creator<Reason>() {
		public Reason createFromParcel(Parcel in) {
			return new Reason(in);
		}

		public Reason[] newArray(int size) {
			return new Reason[size];
		}
	};
}
