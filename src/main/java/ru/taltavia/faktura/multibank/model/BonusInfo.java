/*
 * Package-private holder of loyalty bonus figures parsed from JSON: bonus and cashback amounts,
 * two availability flags and a loyalty program id. The id is kept as a number and resolved into
 * LoyaltySettings only on request, through the bank settings that BanksHelper returns for a given
 * bank id. The object can travel through a Parcel, with nullable amounts kept null.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;

class BonusInfo implements Parcelable {
	/**
	 * The id and the amounts are boxed so an absent value can stay null, apart from zero, which a
	 * primitive could not hold.
	 */
	private Long loyaltyId;
	private Double bonusAmount;
	private boolean bonusAvailable;
	private boolean bonusCashbackAvailable;
	private Double cashbackAmount;
	private Double bonusCashbackAmount;

	protected BonusInfo(JSONObject response) {
		// A null response leaves every field at its default: null id and amounts, false flags.
		if (response == null) return;
		loyaltyId = JsonParser.getNullableLong(response, "loyaltyId");
		bonusAmount = JsonParser.getNullableDouble(response, "bonusAmount");
		bonusAvailable = JsonParser.getBoolean(response, "bonusAvailable");
		bonusCashbackAvailable = JsonParser.getBoolean(response, "bonusCashbackAvailable");
		cashbackAmount = JsonParser.getNullableDouble(response, "cashbackAmount");
		bonusCashbackAmount = JsonParser.getNullableDouble(response, "bonusCashbackAmount");
	}

	/**
	 * Returns null when no loyalty id was parsed or when no settings exist for the bank; otherwise
	 * it returns the result of the bank's lookup by that id.
	 */
	protected LoyaltySettings getLoyaltySettings(long bankId) {
		if (loyaltyId == null) {
			return null;
		}
		BankSettings bankSettings = BanksHelper.getBankSettings(bankId);
		return bankSettings != null ? bankSettings.getLoyaltySettingsById(loyaltyId) : null;
	}

	/**
	 * Сумма бонусов на счете
	 */
	protected Double getBonusAmount() {
		return bonusAmount;
	}

	/**
	 * Наличие возможности проведения операции по списанию бонусов с карты
	 */
	protected boolean isBonusAvailable() {
		return bonusAvailable;
	}

	protected Double getBonusCashbackAmount() {
		return bonusCashbackAmount;
	}

	/**
	 * Наличие возможности проведения операции начисления бонусов по операции
	 */
	protected boolean isBonusCashbackAvailable() {
		return bonusCashbackAvailable;
	}

	/**
	 * Текущая сумма кэшбек бонусов для возврата
	 */
	protected Double getCashbackAmount() {
		return cashbackAmount;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeValue records a type tag before each value, so a null amount or id survives the
		// round trip; the flags go as single bytes, 1 for true and 0 for false.
		dest.writeValue(this.loyaltyId);
		dest.writeValue(this.bonusAmount);
		dest.writeByte((byte) (this.bonusAvailable ? 1 : 0));
		dest.writeByte((byte) (this.bonusCashbackAvailable ? 1 : 0));
		dest.writeValue(this.cashbackAmount);
		dest.writeValue(this.bonusCashbackAmount);
	}

	private BonusInfo(Parcel in) {
		// The six reads must follow writeToParcel's order exactly: id, bonus amount, two flags,
		// cashback amount, bonus cashback amount.
		this.loyaltyId = (Long) in.readValue(Long.class.getClassLoader());
		this.bonusAmount = (Double) in.readValue(Double.class.getClassLoader());
		// Only a byte of 1 reads as true, matching the 1 or 0 written for each flag.
		this.bonusAvailable = in.readByte() == 1;
		this.bonusCashbackAvailable = in.readByte() == 1;
		this.cashbackAmount = (Double) in.readValue(Double.class.getClassLoader());
		this.bonusCashbackAmount = (Double) in.readValue(Double.class.getClassLoader());
	}

	public static final Creator<BonusInfo> CREATOR = new Creator<BonusInfo>() {
		@Override
		public BonusInfo createFromParcel(Parcel source) {
			return new BonusInfo(source);
		}

		@Override
		public BonusInfo[] newArray(int size) {
			return new BonusInfo[size];
		}
	};
}
