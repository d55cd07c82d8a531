/*
 * Builds one bank choice for a selection list from a JSON object, adding an icon and a "ks" string
 * to the id and name kept by SelectItem, and carries it between Android components as a
 * Parcelable. parse passes id and name through the public constructor, then sets icon and ks
 * directly.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;

public class BankSelectItem extends SelectItem {
	private BankIcon icon;
	private String ks;

	public static BankSelectItem parse(JSONObject json) {
		// A null object gives a null item instead of an empty one, so callers must check the
		// result.
		if (json == null) return null;

		BankSelectItem item = new BankSelectItem(JsonParser.getNullableString(json, "id"), JsonParser.getNullableString(json, "name"));
		item.icon = BankIcon.parse(json.optJSONObject("icon"));
		item.ks = JsonParser.getNullableString(json, "ks");
		return item;
	}

	public BankSelectItem(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public BankIcon getIcon() {
		return icon;
	}

	protected BankSelectItem(Parcel in) {
		super(in);
		// Reads must follow the exact order writeToParcel uses: superclass fields, then icon, then
		// ks. Changing one side alone makes every later field misread.
		icon = in.readParcelable(BankIcon.class.getClassLoader());
		ks = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(icon, flags);
		dest.writeString(ks);
	}

	public String getKs() {
		return ks;
	}

	public static final Parcelable.Creator<BankSelectItem> CREATOR = new Parcelable.Creator<BankSelectItem>() {
		@Override
		public BankSelectItem createFromParcel(Parcel in) {
			return new BankSelectItem(in);
		}

		@Override
		public BankSelectItem[] newArray(int size) {
			return new BankSelectItem[size];
		}
	};
}
