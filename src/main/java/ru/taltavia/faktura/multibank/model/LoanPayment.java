/*
 * Holds one loan payment (its date, total amount and the parts of that amount), parsed from JSON
 * and passed between Android components as a Parcelable. parse is the only JSON entry point, and
 * it returns null for a null object. Amounts are boxed Doubles, so an absent value stays null
 * instead of becoming zero. The parcel constructor must read fields in the same order as
 * writeToParcel.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

/**
 * Информация о платеже по кредиту
 */
public class LoanPayment implements Parcelable {

	private String date;
	private Double amount;
	private String gracePeriod;
	private Double interestAmount;
	private Double otherChargesAmount;
	private Double overduePenaltyAmount;
	private Double penaltyAmount;
	private Double principalAmount;

	private LoanPayment() {

	}

	/**
	 * Unlike some sibling models, a null object gives null here rather than an empty instance, so
	 * callers must check the result before using it.
	 */
	protected static LoanPayment parse(JSONObject json) {
		LoanPayment result = null;
		if (json != null) {
			result = new LoanPayment();

			// Both dates arrive as strings under "dateS" and "gracePeriodS" and are kept as text
			// without being parsed.
			result.date = JsonParser.getNullableString(json, "dateS");
			result.amount = JsonParser.getNullableDouble(json, "amount");
			result.gracePeriod = JsonParser.getNullableString(json, "gracePeriodS");
			result.interestAmount = JsonParser.getNullableDouble(json, "interestAmount");
			result.otherChargesAmount = JsonParser.getNullableDouble(json, "otherChargesAmount");
			result.overduePenaltyAmount = JsonParser.getNullableDouble(json, "overduePenaltyAmount");
			result.penaltyAmount = JsonParser.getNullableDouble(json, "penaltyAmount");
			result.principalAmount = JsonParser.getNullableDouble(json, "principalAmount");
		}
		return result;
	}

	private LoanPayment(Parcel parcel) {
		date = parcel.readString();
		// Double is a built-in parcel value type, so a null class loader is enough. writeValue
		// stores a type tag, so a null amount comes back as null.
		amount = (Double) parcel.readValue(null);
		gracePeriod = parcel.readString();
		interestAmount = (Double) parcel.readValue(null);
		otherChargesAmount = (Double) parcel.readValue(null);
		overduePenaltyAmount = (Double) parcel.readValue(null);
		penaltyAmount = (Double) parcel.readValue(null);
		principalAmount = (Double) parcel.readValue(null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match the parcel constructor field by field.
		out.writeString(date);
		out.writeValue(amount);
		out.writeString(gracePeriod);
		out.writeValue(interestAmount);
		out.writeValue(otherChargesAmount);
		out.writeValue(overduePenaltyAmount);
		out.writeValue(penaltyAmount);
		out.writeValue(principalAmount);
	}

	public static final Creator<LoanPayment> CREATOR = new Creator<LoanPayment>() {
		public LoanPayment createFromParcel(Parcel parcel) {
			return new LoanPayment(parcel);
		}

		public LoanPayment[] newArray(int size) {
			return new LoanPayment[size];
		}
	};

	public String getDate() {
		return date;
	}

	public Double getAmount() {
		return amount;
	}

	public String getGracePeriod() {
		return gracePeriod;
	}

	public Double getInterestAmount() {
		return interestAmount;
	}

	public Double getOtherChargesAmount() {
		return otherChargesAmount;
	}

	public Double getOverduePenaltyAmount() {
		return overduePenaltyAmount;
	}

	public Double getPenaltyAmount() {
		return penaltyAmount;
	}

	public Double getPrincipalAmount() {
		return principalAmount;
	}
}
