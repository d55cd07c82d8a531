/*
 * Represents one row of a loan schedule, either an actual or a planned payment. The same type
 * serves as a running total when it is built with the public amounts constructor and fed through
 * addPayment. Rows come from parse or from the parcel CREATOR. Totals come from the public
 * constructor, which leaves date, finalBalance and overdue unset. Booleans travel through the
 * parcel as single bytes, and the fields are read in the order writeToParcel writes them.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

/**
 * Информация о запланированном платеже по кредиту
 */
public class LoanSchedulePayment implements Parcelable {

	private boolean actual; // true, если это фактический платеж
	private String date;
	private Double amount;
	private Double principalAmount;
	private Double interestAmount;
	private Double chargesAmount;
	private Double earlyRepaymentAmount;
	/**
	 * addPayment does not add this value up, so on a total it stays null.
	 */
	private Double finalBalance;

	private boolean overdue; // Если true, то это просроченный платеж

	/**
	 * Returns null for a null object. Amounts are boxed and may be null, and addPayment skips null
	 * amounts when it builds totals.
	 */
	public static LoanSchedulePayment parse(JSONObject json) throws JSONException {
		LoanSchedulePayment result = null;
		if (json != null) {
			result = new LoanSchedulePayment();

			result.actual = JsonParser.getBoolean(json, "actual");
			result.date = JsonParser.getNullableString(json, "dateS");
			result.amount = JsonParser.getNullableDouble(json, "amount");
			result.principalAmount = JsonParser.getNullableDouble(json, "principalAmount");
			result.interestAmount = JsonParser.getNullableDouble(json, "interestAmount");
			result.chargesAmount = JsonParser.getNullableDouble(json, "chargesAmount");
			result.earlyRepaymentAmount = JsonParser.getNullableDouble(json, "earlyRepaymentAmount");
			result.finalBalance = JsonParser.getNullableDouble(json, "finalBalance");
			result.overdue = JsonParser.getBoolean(json, "overdue");
		}
		return result;
	}

	private LoanSchedulePayment() {

	}

	/**
	 * Builds totals, with date and finalBalance left null and overdue left false. A null amount
	 * passed here makes addPayment throw on the first non-null addend for that field, because +=
	 * unboxes it.
	 */
	public LoanSchedulePayment(boolean actual, Double amount, Double principalAmount,
							   Double interestAmount, Double chargesAmount, Double earlyRepaymentAmount) {
		this.actual = actual;
		this.amount = amount;
		this.principalAmount = principalAmount;
		this.interestAmount = interestAmount;
		this.chargesAmount = chargesAmount;
		this.earlyRepaymentAmount = earlyRepaymentAmount;
	}

	public boolean isActual() {
		return actual;
	}

	public String getDate() {
		return date;
	}

	public Double getAmount() {
		return amount;
	}

	public Double getPrincipalAmount() {
		return principalAmount;
	}

	public Double getInterestAmount() {
		return interestAmount;
	}

	public Double getChargesAmount() {
		return chargesAmount;
	}

	public Double getEarlyRepaymentAmount() {
		return earlyRepaymentAmount;
	}

	public Double getFinalBalance() {
		return finalBalance;
	}

	/**
	 * Adds each non-null amount of the given payment into the matching field of this one; null
	 * addends are skipped. Example: a total amount of 150.0 plus a payment amount of 50.0 gives
	 * 200.0, while a null interestAmount in the payment leaves interestAmount unchanged.
	 * finalBalance, date and the flags are not summed. The argument must not be null, because its
	 * getters are called without a check.
	 */
	public void addPayment(LoanSchedulePayment payment) {
		if (payment.getAmount() != null) {
			amount += payment.getAmount();
		}
		if (payment.getPrincipalAmount() != null) {
			principalAmount += payment.getPrincipalAmount();
		}
		if (payment.getInterestAmount() != null) {
			interestAmount += payment.getInterestAmount();
		}
		if (payment.getChargesAmount() != null) {
			chargesAmount += payment.getChargesAmount();
		}
		if (payment.getEarlyRepaymentAmount() != null) {
			earlyRepaymentAmount += payment.getEarlyRepaymentAmount();
		}
	}

	protected LoanSchedulePayment(Parcel in) {
		// Each boolean is one byte, 1 for true. The order must match writeToParcel.
		actual = in.readByte() == 1;
		date = in.readString();
		amount = (Double) in.readValue(null);
		principalAmount = (Double) in.readValue(null);
		interestAmount = (Double) in.readValue(null);
		chargesAmount = (Double) in.readValue(null);
		earlyRepaymentAmount = (Double) in.readValue(null);
		finalBalance = (Double) in.readValue(null);
		overdue = in.readByte() == 1;
	}

	public static final Creator<LoanSchedulePayment> CREATOR = new Creator<LoanSchedulePayment>() {
		@Override
		public LoanSchedulePayment createFromParcel(Parcel in) {
			return new LoanSchedulePayment(in);
		}

		@Override
		public LoanSchedulePayment[] newArray(int size) {
			return new LoanSchedulePayment[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (actual ? 1 : 0));
		dest.writeString(date);
		dest.writeValue(amount);
		dest.writeValue(principalAmount);
		dest.writeValue(interestAmount);
		dest.writeValue(chargesAmount);
		dest.writeValue(earlyRepaymentAmount);
		dest.writeValue(finalBalance);
		dest.writeByte((byte) (overdue ? 1 : 0));
	}

}
