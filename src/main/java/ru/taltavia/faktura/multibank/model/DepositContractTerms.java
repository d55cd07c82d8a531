/*
 * Holds the terms of a deposit contract: its type, several dates kept as strings, the
 * replenishment window, the period, capitalization, prolongations and conversion mode. parse fills
 * it from JSON and reads the date values from keys ending in "S". The Parcel constructor and
 * writeToParcel have to keep the same field order. typeCode goes through DepositType, which maps
 * an empty or unmatched string to unknown, and getTypeCodeString turns it into a localized label.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class DepositContractTerms implements Parcelable {
	public static final Creator<DepositContractTerms> CREATOR = new Creator<DepositContractTerms>() {
		@Override
		public DepositContractTerms createFromParcel(Parcel parcel) {
			return new DepositContractTerms(parcel);
		}

		@Override
		public DepositContractTerms[] newArray(int i) {
			return new DepositContractTerms[i];
		}
	};
	//Тип вклада
	private DepositType typeCode;
	//Дата следующей выплаты
	private String nextInterestPayDate;
	//Можно пополнять
	private boolean creditEnabled;
	//Период в который можно пополнять (Начало)
	private String creditEnablePeriodStart;
	//Конец
	private String creditEnablePeriodEnd;
	//Срок действия вклада
	private Integer contractPeriod;
	//Капитализация процентов (Периодичность)
	private String capitalizationPeriod;
	//пролонгации
	private Integer prolongations;
	//режим конверсии
	private String conversionMode;
	//Дата последней выплаты процентов
	private String lastInterestPayDate;
	//Дате закрытия вклада
	private String expiryDate;
	//Назначение платежа
	private String paymentPurpose;
	//Дата последней пролонгации контракта
	private String lastProlongationDate;

	private DepositContractTerms() {
	}

	/**
	 * Reads mirror writeToParcel in order; typeCode returns from its name string through
	 * getDepositType, so a name it does not match becomes unknown.
	 */
	private DepositContractTerms(Parcel parcel) {
		typeCode = DepositType.getDepositType(parcel.readString());
		nextInterestPayDate = parcel.readString();
		creditEnabled = (parcel.readByte() == 1);
		creditEnablePeriodStart = parcel.readString();
		creditEnablePeriodEnd = parcel.readString();
		// readValue with a null loader falls back to the default class loader, which is enough for
		// Integer; a written null comes back as null.
		contractPeriod = (Integer) parcel.readValue(null);
		capitalizationPeriod = parcel.readString();
		prolongations = (Integer) parcel.readValue(null);
		conversionMode = parcel.readString();
		lastInterestPayDate = parcel.readString();
		expiryDate = parcel.readString();
		paymentPurpose = parcel.readString();
		lastProlongationDate = parcel.readString();
	}

	/**
	 * A null JSON object gives an instance with every field at its default instead of null.
	 */
	protected static DepositContractTerms parse(JSONObject termsJSON) throws JSONException {
		DepositContractTerms terms = new DepositContractTerms();
		if (termsJSON == null) {
			return terms;
		}
		// A missing or unrecognized "typeCode" becomes unknown, not null.
		terms.typeCode = DepositType.getDepositType(JsonParser.getNullableString(termsJSON, "typeCode"));
		// Date values are read from the keys ending in "S", kept as strings and never parsed here.
		terms.nextInterestPayDate = JsonParser.getNullableString(termsJSON, "nextInterestPayDateS");
		terms.creditEnabled = JsonParser.getBoolean(termsJSON, "creditEnabled");
		terms.creditEnablePeriodStart = JsonParser.getNullableString(termsJSON, "creditEnablePeriodStartS");
		terms.creditEnablePeriodEnd = JsonParser.getNullableString(termsJSON, "creditEnablePeriodEndS");
		terms.contractPeriod = JsonParser.getNullableInteger(termsJSON, "contractPeriod");
		terms.capitalizationPeriod = JsonParser.getNullableString(termsJSON, "capitalizationPeriod");

		terms.prolongations = JsonParser.getNullableInteger(termsJSON, "prolongations");
		terms.conversionMode = JsonParser.getNullableString(termsJSON, "conversionMode");
		terms.lastInterestPayDate = JsonParser.getNullableString(termsJSON, "lastInterestPayDateS");
		terms.expiryDate = JsonParser.getNullableString(termsJSON, "expiryDateS");
		terms.paymentPurpose = JsonParser.getNullableString(termsJSON, "paymentPurpose");

		terms.lastProlongationDate = JsonParser.getNullableString(termsJSON, "lastProlongationDateS");
		return terms;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// The enum is written by its name so getDepositType can map it back when the Parcel is
		// read.
		parcel.writeString(typeCode.toString());
		parcel.writeString(nextInterestPayDate);
		parcel.writeByte((byte) (creditEnabled ? 1 : 0));
		parcel.writeString(creditEnablePeriodStart);
		parcel.writeString(creditEnablePeriodEnd);
		parcel.writeValue(contractPeriod);
		parcel.writeString(capitalizationPeriod);
		parcel.writeValue(prolongations);
		parcel.writeString(conversionMode);
		parcel.writeString(lastInterestPayDate);
		parcel.writeString(expiryDate);
		parcel.writeString(paymentPurpose);
		parcel.writeString(lastProlongationDate);
	}

	/**
	 * Each known type maps to its own string resource; unknown matches no case and falls through
	 * to an empty string.
	 */
	public String getTypeCodeString(Context context) {
		switch (typeCode) {
			case checking:
				return context.getString(R.string.deposit_type_checking);
			case savings:
				return context.getString(R.string.deposit_type_savings);
			case time:
				return context.getString(R.string.deposit_type_time);
		}
		return "";
	}

	public String getNextInterestPayDate() {
		return nextInterestPayDate;
	}

	public boolean isCreditEnabled() {
		return creditEnabled;
	}

	public String getCreditEnablePeriodStart() {
		return creditEnablePeriodStart;
	}

	public String getCreditEnablePeriodEnd() {
		return creditEnablePeriodEnd;
	}

	public Integer getContractPeriod() {
		return contractPeriod;
	}

	public String getCapitalizationPeriod() {
		return capitalizationPeriod;
	}

	public Integer getProlongations() {
		return prolongations;
	}

	public String getConversionMode() {
		return conversionMode;
	}

	public String getLastInterestPayDate() {
		return lastInterestPayDate;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public String getLastProlongationDate() {
		return lastProlongationDate;
	}

	/**
	 * Constant names must equal the server's type strings exactly, because getDepositType matches
	 * on toString.
	 */
	public enum DepositType {
		checking,
		savings,
		time,
		unknown;

		/**
		 * Matching is exact and case-sensitive: "savings" gives savings, "Savings" gives unknown,
		 * and null or "" gives unknown before the loop runs.
		 */
		public static DepositType getDepositType(String value) {
			if (TextUtils.isEmpty(value)) {
				return unknown;
			}
			for (DepositType type : values()) {
				if (value.equals(type.toString())) {
					return type;
				}
			}
			return unknown;
		}
	}
}
