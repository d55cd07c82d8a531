/*
 * Holds the product parameters of an early-repayment request document, built from a JSON object
 * through parse or restored from a Parcel through CREATOR. The JSON constructor derives a display
 * hint from the loan number and open date, then reads the amount, currency, comment, decrease mode
 * and the optional revoke fields. writeToParcel and the Parcel constructor must handle the fields
 * in the same order, each after the superclass's own data.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.StringUtils;

/**
 * Продуктовые параметры заявки на досрочное погашение
 *
 */
public class LoanEarlyRepaymentDocView extends AbstractDocView {
	public static final String CAN_REVOKE = "canRevoke";
	public static final String REVOKE_INFO = "revokeInfo";

	private String hint;
	private double amount;
	private Currency currency;
	private String comment;

	private EarlyRepaymentParams.Mode rescheduledDecreaseMode;

	// Дополнительные параметры являются необязательными

	private boolean canRevoke;
	private RevokeInfo revokeInfo;

	public static LoanEarlyRepaymentDocView parse(JSONObject json) throws JSONException {
		// A null JSON yields an empty instance whose fields keep Java defaults (amount 0, null
		// references, canRevoke false) instead of throwing.
		return json == null ? new LoanEarlyRepaymentDocView() : new LoanEarlyRepaymentDocView(json);
	}

	private LoanEarlyRepaymentDocView(JSONObject json) throws JSONException {
		super(json);
		this.hint = StringUtils.generateHint(JsonParser.getNullableString(json, "loanNumber"),
				JsonParser.getNullableString(json, "loanOpenDate"), true);
		// optDouble gives NaN, not 0, when "amount" is absent or not numeric.
		this.amount = json.optDouble("amount");
		this.currency = Currency.parse(json.optJSONObject("currency"));
		this.comment = JsonParser.getNullableString(json, "comment");

		this.rescheduledDecreaseMode = EarlyRepaymentParams.Mode.getMode(
				JsonParser.getNullableString(json, "rescheduledDecreaseMode"));

		this.canRevoke = json.optBoolean(CAN_REVOKE);
		// A RevokeInfo is created even when "revokeInfo" is absent, so after JSON parsing this
		// field is never null.
		this.revokeInfo = new RevokeInfo(json.optJSONObject(REVOKE_INFO));
	}

	private LoanEarlyRepaymentDocView() {
	}

	public String getHint() {
		return hint;
	}

	public double getAmount() {
		return amount;
	}

	public Currency getCurrency() {
		return currency;
	}

	public String getComment() {
		return comment;
	}

	public EarlyRepaymentParams.Mode getMode() {
		return rescheduledDecreaseMode;
	}

	public boolean isCanRevoke() {
		return canRevoke;
	}

	public RevokeInfo getRevokeInfo() {
		return revokeInfo;
	}

	private LoanEarlyRepaymentDocView(Parcel parcel) {
		super(parcel);
		hint = parcel.readString();
		amount = parcel.readDouble();
		currency = parcel.readParcelable(Currency.class.getClassLoader());
		comment = parcel.readString();
		// The mode travels as its enum name, matching writeToParcel; a null mode is written as a
		// null string and handed to getMode on read.
		rescheduledDecreaseMode = EarlyRepaymentParams.Mode.getMode(parcel.readString());
		// The boolean is stored as a byte, 1 for true, mirroring writeToParcel.
		canRevoke = parcel.readByte() == 1;
		revokeInfo = parcel.readParcelable(RevokeInfo.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(hint);
		out.writeDouble(amount);
		out.writeParcelable(currency, flags);
		out.writeString(comment);
		// Writes the enum name so the Parcel constructor can rebuild the mode through getMode.
		out.writeString(rescheduledDecreaseMode == null ? null : rescheduledDecreaseMode.name());
		out.writeByte((byte) (canRevoke ? 1 : 0));
		out.writeParcelable(revokeInfo, flags);
	}

	public static final Parcelable.Creator<LoanEarlyRepaymentDocView> CREATOR = new Parcelable.Creator<LoanEarlyRepaymentDocView>() {
		public LoanEarlyRepaymentDocView createFromParcel(Parcel parcel) {
			return new LoanEarlyRepaymentDocView(parcel);
		}

		public LoanEarlyRepaymentDocView[] newArray(int size) {
			return new LoanEarlyRepaymentDocView[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
