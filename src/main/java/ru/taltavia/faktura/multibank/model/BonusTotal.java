/*
 * Builds a bonus total for one loyalty program from a JSON object, keeping it only when the bank's
 * settings know the program and at least one amount is present. The list icon is copied from the
 * matching LoyaltySettings at parse time, so later reads need no settings lookup. The result can
 * travel through a Parcel.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class BonusTotal implements Parcelable {

	private long loyaltyId;
	private Double amount;
	private Double availableAmount;
	private String listIcon;

	/**
	 * Returns null for a null object or null settings, for a loyalty id the settings do not know,
	 * or when both amount and availableAmount are null; with only one of the two set, the total is
	 * still returned.
	 */
	@Nullable
	public static BonusTotal parse(JSONObject bonusObject, BankSettings bankSettings) {
		if (bonusObject == null || bankSettings == null) return null;
		long loyaltyId = JsonParser.getNotNullableLong(bonusObject, "loyaltyId");
		LoyaltySettings loyaltySettings = bankSettings.getLoyaltySettingsById(loyaltyId);
		if (loyaltySettings == null) return null;
		BonusTotal bonusTotal = new BonusTotal();
		bonusTotal.loyaltyId = loyaltyId;
		bonusTotal.listIcon = loyaltySettings.getListIcon();
		bonusTotal.amount = JsonParser.getNullableDouble(bonusObject, "amount");
		bonusTotal.availableAmount = JsonParser.getNullableDouble(bonusObject, "availableAmount");
		if (bonusTotal.amount != null || bonusTotal.availableAmount != null) {
			return bonusTotal;
		}
		return null;
	}

	/**
	 * Private, so an instance comes only from parse or from a Parcel.
	 */
	private BonusTotal() {}

	public long getLoyaltyId() {
		return loyaltyId;
	}

	public Double getAmount() {
		return amount;
	}

	public Double getAvailableAmount() {
		return availableAmount;
	}

	public String getListIcon() {
		return listIcon;
	}


	/**
	 * Reads loyaltyId, listIcon, amount, availableAmount, an order unlike the field declarations
	 * that must match writeToParcel exactly.
	 */
	protected BonusTotal(Parcel in) {
		loyaltyId = in.readLong();
		listIcon = in.readString();
		amount = (Double) in.readValue(Double.class.getClassLoader());
		availableAmount = (Double) in.readValue(Double.class.getClassLoader());
	}

	public static final Creator<BonusTotal> CREATOR = new Creator<BonusTotal>() {
		@Override
		public BonusTotal createFromParcel(Parcel in) {
			return new BonusTotal(in);
		}

		@Override
		public BonusTotal[] newArray(int size) {
			return new BonusTotal[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(loyaltyId);
		dest.writeString(listIcon);
		dest.writeValue(amount);
		dest.writeValue(availableAmount);
	}
}
