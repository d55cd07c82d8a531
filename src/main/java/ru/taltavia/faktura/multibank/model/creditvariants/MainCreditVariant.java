/*
 * Holds one credit offer summary parsed from JSON: agreement text, description, amount, insurance
 * text and a nested period. parse reads each field from its key, and the Parcel constructor and
 * writeToParcel move the same fields in matching order. That order differs from the order in
 * parse, which does not matter as long as reading and writing agree.
 */
package ru.taltavia.faktura.multibank.model.creditvariants;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.CreditProduct;

public class MainCreditVariant implements Parcelable {
	private String agreement;
	private String description;
	private Double amount;
	private String insuranceText;
	private CreditProduct.Period period;

	public static MainCreditVariant parse(JSONObject json) {
		// A null input yields null, so callers must check the result before using it.
		if (json == null) {
			return null;
		}

		MainCreditVariant mainCreditVariant = new MainCreditVariant();
		mainCreditVariant.agreement = JsonParser.getNullableString(json, "agreement");
		mainCreditVariant.amount = JsonParser.getNullableDouble(json, "amount");
		mainCreditVariant.description = JsonParser.getNullableString(json, "description");
		mainCreditVariant.insuranceText = JsonParser.getNullableString(json, "insuranceText");
		// A missing or non-object "period" reaches CreditProduct.Period.parse as null.
		mainCreditVariant.period = CreditProduct.Period.parse(json.optJSONObject("period"));

		return mainCreditVariant;
	}

	public MainCreditVariant() {

	}

	protected MainCreditVariant(Parcel in) {
		agreement = in.readString();
		description = in.readString();
		// Byte 0 means no double follows, which restores a null amount; otherwise the next eight
		// bytes are the value.
		if (in.readByte() == 0) {
			amount = null;
		} else {
			amount = in.readDouble();
		}
		insuranceText = in.readString();
		// The Period class loader lets readParcelable locate that type, and a null written by
		// writeParcelable is read back as null.
		period = in.readParcelable(CreditProduct.Period.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(agreement);
		dest.writeString(description);
		// Parcel has no nullable double, so a marker byte records whether the amount follows.
		if (amount == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeDouble(amount);
		}
		dest.writeString(insuranceText);
		dest.writeParcelable(period, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getAgreement() {
		return agreement;
	}

	public Double getAmount() {
		return amount;
	}

	public String getInsuranceText() {
		return insuranceText;
	}

	public CreditProduct.Period getPeriod() {
		return period;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Android requires this public static field to rebuild instances, and it delegates to the
	 * protected Parcel constructor.
	 */
	public static final Creator<MainCreditVariant> CREATOR = new Creator<MainCreditVariant>() {
		@Override
		public MainCreditVariant createFromParcel(Parcel in) {
			return new MainCreditVariant(in);
		}

		@Override
		public MainCreditVariant[] newArray(int size) {
			return new MainCreditVariant[size];
		}
	};
}
