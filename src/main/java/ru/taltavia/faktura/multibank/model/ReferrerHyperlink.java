/*
 * Holds a referral link text together with the bonus amounts for the user and for the invited
 * friend. It is parsed from JSON and passed as a Parcelable.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class ReferrerHyperlink implements Parcelable {
	private String text;
	private double userBonus;
	private double friendBonus;

	/**
	 * Returns null when data is null or the text is empty. The bonuses are read only once a link
	 * exists.
	 */
	public static ReferrerHyperlink parse(JSONObject data) {
		final String text = data == null ? null : JsonParser.getNullableString(data, "text");
		ReferrerHyperlink link = !TextUtils.isEmpty(text) ?
				new ReferrerHyperlink(text) : null;
		if (link != null) {
			link.userBonus = JsonParser.getNotNullableDouble(data, "userBonus");
			link.friendBonus = JsonParser.getNotNullableDouble(data, "friendBonus");
		}
		return link;
	}

	public ReferrerHyperlink(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/**
	 * Boxes the primitive field, so the result is never null and is 0.0 when never set.
	 */
	public Double getUserBonus() {
		return userBonus;
	}

	public Double getFriendBonus() {
		return friendBonus;
	}

	/**
	 * Reads text and both bonuses in the order writeToParcel writes them.
	 */
	protected ReferrerHyperlink(Parcel in) {
		text = in.readString();
		userBonus = in.readDouble();
		friendBonus = in.readDouble();
	}

	public static final Parcelable.Creator<ReferrerHyperlink> CREATOR = new Parcelable.Creator<ReferrerHyperlink>() {
		public ReferrerHyperlink createFromParcel(Parcel in) {
			return new ReferrerHyperlink(in);
		}

		public ReferrerHyperlink[] newArray(int size) {
			return new ReferrerHyperlink[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
		dest.writeDouble(userBonus);
		dest.writeDouble(friendBonus);
	}
}
