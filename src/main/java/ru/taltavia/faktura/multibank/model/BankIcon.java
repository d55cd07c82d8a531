/*
 * Describes how a bank's icon is drawn: an icon name and a background colour parsed from JSON,
 * both also carried through a Parcel in the same order. getBackgroundColor swaps in white when an
 * icon name is present but the stored colour equals UiUtils.TRANSPARENT.
 */
package ru.taltavia.faktura.multibank.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class BankIcon implements Parcelable {

	private String smallIconName;
	private int background;

	public static BankIcon parse(JSONObject json) {
		if (json == null) return null;

		BankIcon bankIcon = new BankIcon();
		bankIcon.smallIconName = JsonParser.getNullableString(json, "smallIconName");
		// UiUtils.TRANSPARENT is passed to getColor as the fallback for the background string.
		bankIcon.background = UiUtils.getColor(JsonParser.getNullableString(json, "background"), UiUtils.TRANSPARENT);
		return bankIcon;
	}

	private BankIcon() {
	}

	public String getSmallIconName() {
		return smallIconName;
	}

	public int getBackgroundColor() {
		// For example, a non-empty name with the TRANSPARENT colour yields Color.WHITE, while an
		// empty name keeps TRANSPARENT.
		if (!TextUtils.isEmpty(smallIconName) && background == UiUtils.TRANSPARENT) {
			return Color.WHITE;
		}
		return background;
	}

	protected BankIcon(Parcel in) {
		smallIconName = in.readString();
		background = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(smallIconName);
		dest.writeInt(background);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<BankIcon> CREATOR = new Creator<BankIcon>() {
		@Override
		public BankIcon createFromParcel(Parcel in) {
			return new BankIcon(in);
		}

		@Override
		public BankIcon[] newArray(int size) {
			return new BankIcon[size];
		}
	};
}
