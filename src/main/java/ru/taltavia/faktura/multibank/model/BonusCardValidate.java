/*
 * Holds a minimum and a maximum amount read from a JSON response, and carries the pair between
 * Android components as a Parcelable.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class BonusCardValidate implements Parcelable {

	private final String MIN_AMOUNT = "minAmount";
	private final String MAX_AMOUNT = "maxAmount";

	private double minAmount;
	private double maxAmount;

	protected BonusCardValidate() {
	}

	/**
	 * A null response still yields an instance, with both bounds left at 0.0, so this method never
	 * returns null.
	 */
	public static BonusCardValidate parse(JSONObject response) {
		if (response == null) {
			return new BonusCardValidate();
		}
		return new BonusCardValidate(response);
	}

	protected BonusCardValidate(JSONObject response) {
		minAmount = JsonParser.getNotNullableDouble(response, MIN_AMOUNT);
		maxAmount = JsonParser.getNotNullableDouble(response, MAX_AMOUNT);
	}

	/**
	 * Reads the two doubles in the order writeToParcel writes them, min then max; changing one
	 * order without the other swaps the bounds.
	 */
	protected BonusCardValidate(Parcel in) {
		minAmount = in.readDouble();
		maxAmount = in.readDouble();
	}

	public double getMinAmount() {
		return minAmount;
	}

	public double getMaxAmount() {
		return maxAmount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(minAmount);
		dest.writeDouble(maxAmount);
	}

	public static final Creator<BonusCardValidate> CREATOR = new Creator<BonusCardValidate>() {
		@Override
		public BonusCardValidate createFromParcel(Parcel in) {
			return new BonusCardValidate(in);
		}

		@Override
		public BonusCardValidate[] newArray(int size) {
			return new BonusCardValidate[size];
		}
	};
}
