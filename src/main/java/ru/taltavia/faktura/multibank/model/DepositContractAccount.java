/*
 * Models one deposit contract account, built from a server JSON object by parse and passed between
 * Android components as a Parcelable. parse reads the nested "account" object for the contract
 * number, the underlying Account and the replenishment currency. It reads amounts, rates, linked
 * account details and action flags from the outer object. writeToParcel and the Parcel constructor
 * have to list the fields in the same order with matching calls, because a Parcel stores no field
 * names. The generate methods turn the stored rate and the credit limits into display strings.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.StringUtils;

public class DepositContractAccount implements Parcelable {
	/**
	 * Android uses this to rebuild instances from a Parcel; it delegates to the private Parcel
	 * constructor, and newArray only allocates an empty array of the given size.
	 */
	public static final Creator<DepositContractAccount> CREATOR =
			new Creator<DepositContractAccount>() {
				@Override
				public DepositContractAccount createFromParcel(Parcel parcel) {
					return new DepositContractAccount(parcel);
				}

				@Override
				public DepositContractAccount[] newArray(int i) {
					return new DepositContractAccount[i];
				}
			};
	/**
	 * Taken from the nested "account" object, not from the outer contract object that supplies
	 * most other values.
	 */
	private String number;

	//счет по вкладу — parseForDepositAccount
	private Account account;

	//Валюта пополнения
	private Currency creditAmountsCurrency;

	/**
	 * The only numeric value read with a not-nullable getter; the others are boxed and read
	 * through JsonParser's nullable getters.
	 */
	private long id;

	/**
	 * Boxed so a missing value can be told apart from zero; writeValue and readValue carry a null
	 * through parceling unchanged.
	 */
	private Double currentAmount;

	private Double interestRate;

	private String interestRateComment;

	private Double nextInterestAmount;

	private Double availableWithdrawalAmount;

	private Double proportion;

	private Double amount;

	private Double interestPaid;

	//withholding tax
	private Double withholdingTax;

	private Double minimumCreditAmount;

	private Double maximumCreditAmount;

	//returnAccountNumber
	private String returnAccountNumber;

	//interestAccountNumber + interestAccountBankBic
	private String interestAccountNumber;
	/**
	 * Compared in parse with the caller's current bank BIC to decide whether the interest bank's
	 * full name is kept.
	 */
	private String interestAccountBankBic;
	//interestAccountBankFullName
	private String interestAccountBankFullName;

	private Double availableConversionAmount;

	private Double minimumBalance;

	private Double maximumBalance;

	private Double minimumGuaranteedRate;

	/**
	 * These four flags keep their default false unless the JSON carries an "actions" object.
	 */
	private boolean depositIn;
	private boolean depositOut;
	private boolean depositConversion;
	private boolean canDoStatement;

	/**
	 * Used only by parse, which then fills the fields directly.
	 */
	private DepositContractAccount() {
	}

	/**
	 * Reads must follow writeToParcel exactly, value for value; inserting or reordering a field on
	 * one side only shifts every later read onto the wrong data.
	 */
	private DepositContractAccount(Parcel parcel) {
		id = parcel.readLong();
		number = parcel.readString();
		creditAmountsCurrency = parcel.readParcelable(Currency.class.getClassLoader());
		// readValue returns Object, so each value is cast back to Double; a null written by
		// writeValue comes back as null.
		currentAmount = (Double) parcel.readValue(getClass().getClassLoader());
		interestRate = (Double) parcel.readValue(getClass().getClassLoader());
		interestRateComment = parcel.readString();
		nextInterestAmount = (Double) parcel.readValue(getClass().getClassLoader());
		availableWithdrawalAmount = (Double) parcel.readValue(getClass().getClassLoader());
		proportion = (Double) parcel.readValue(getClass().getClassLoader());
		amount = (Double) parcel.readValue(getClass().getClassLoader());
		interestPaid = (Double) parcel.readValue(getClass().getClassLoader());
		withholdingTax = (Double) parcel.readValue(getClass().getClassLoader());
		minimumCreditAmount = (Double) parcel.readValue(getClass().getClassLoader());
		maximumCreditAmount = (Double) parcel.readValue(getClass().getClassLoader());
		returnAccountNumber = parcel.readString();
		interestAccountNumber = parcel.readString();
		interestAccountBankBic = parcel.readString();
		interestAccountBankFullName = parcel.readString();
		availableConversionAmount = (Double) parcel.readValue(getClass().getClassLoader());
		minimumBalance = (Double) parcel.readValue(getClass().getClassLoader());
		maximumBalance = (Double) parcel.readValue(getClass().getClassLoader());
		minimumGuaranteedRate = (Double) parcel.readValue(getClass().getClassLoader());
		// Booleans travel as bytes, so 1 reads as true and any other byte as false.
		depositIn = (parcel.readByte() == 1);
		depositOut = (parcel.readByte() == 1);
		depositConversion = (parcel.readByte() == 1);
		canDoStatement = (parcel.readByte() == 1);
		// The account is read last because writeToParcel writes it last.
		account = parcel.readParcelable(Account.class.getClassLoader());
	}

	/**
	 * Returns null when accountJson is null or has no nested "account" object; curBankBic only
	 * decides whether the interest bank name is kept.
	 */
	public static DepositContractAccount parse(JSONObject accountJson, String curBankBic) {
		if (accountJson == null) {
			return null;
		}
		JSONObject accountTate = accountJson.optJSONObject("account");
		if (accountTate == null) {
			return null;
		}
		DepositContractAccount contractAccount = new DepositContractAccount();
		contractAccount.number = JsonParser.getNullableString(accountTate, "number");
		// The Account is built from the same nested object that supplies the number and the
		// replenishment currency.
		contractAccount.account = Account.parseForDepositAccount(accountTate);
		Currency currency =
				Currency.parse(accountTate.optJSONObject("creditAmountsCurrency"));
		// If the parsed replenishment currency has an empty code, the account's own currency is
		// used instead, so generateReplenishmentAmount still has a currency to show; this step
		// requires account to be non-null.
		contractAccount.creditAmountsCurrency =
				TextUtils.isEmpty(currency.getCode()) ? contractAccount.account.getCurrency()
						: currency;

		// id and the later values come from the outer object, not from the nested "account".
		contractAccount.id = JsonParser.getNotNullableLong(accountJson, "id");
		contractAccount.currentAmount = JsonParser.getNullableDouble(accountJson, "currentAmount");
		contractAccount.interestRate = JsonParser.getNullableDouble(accountJson, "interestRate");
		contractAccount.interestRateComment =
				JsonParser.getNullableString(accountJson, "interestRateComment");
		contractAccount.nextInterestAmount =
				JsonParser.getNullableDouble(accountJson, "nextInterestAmount");
		contractAccount.availableWithdrawalAmount =
				JsonParser.getNullableDouble(accountJson, "availableWithdrawalAmount");
		contractAccount.proportion = JsonParser.getNullableDouble(accountJson, "proportion");
		contractAccount.amount = JsonParser.getNullableDouble(accountJson, "amount");
		contractAccount.interestPaid = JsonParser.getNullableDouble(accountJson, "interestPaid");
		contractAccount.withholdingTax =
				JsonParser.getNullableDouble(accountJson, "withholdingTax");
		contractAccount.minimumCreditAmount =
				JsonParser.getNullableDouble(accountJson, "minimumCreditAmount");
		contractAccount.maximumCreditAmount =
				JsonParser.getNullableDouble(accountJson, "maximumCreditAmount");
		contractAccount.returnAccountNumber =
				JsonParser.getNullableString(accountJson, "returnAccountNumber");
		contractAccount.interestAccountNumber =
				JsonParser.getNullableString(accountJson, "interestAccountNumber");
		contractAccount.interestAccountBankBic =
				JsonParser.getNullableString(accountJson, "interestAccountBankBic");
		// The bank name is only kept when the interest account is in another bank
		if (TextUtils.isEmpty(curBankBic) || !curBankBic.equals(contractAccount.interestAccountBankBic)) {
			// Example: with curBankBic "X" and an interest BIC of "X", the name stays null; with
			// an interest BIC of "Y", with no interest BIC, or with an empty curBankBic, the name
			// is read from the JSON.
			contractAccount.interestAccountBankFullName =
					JsonParser.getNullableString(accountJson, "interestAccountBankFullName");
		}
		contractAccount.availableConversionAmount =
				JsonParser.getNullableDouble(accountJson, "availableConversionAmount");
		contractAccount.minimumBalance = JsonParser.getNullableDouble(accountJson, "minimumBalance");
		contractAccount.maximumBalance = JsonParser.getNullableDouble(accountJson, "maximumBalance");
		contractAccount.minimumGuaranteedRate =
				JsonParser.getNullableDouble(accountJson, "minimumGuaranteedRate");

		// Without an "actions" object, all four flags stay false.
		JSONObject actions = accountJson.optJSONObject("actions");
		if (actions != null) {
			contractAccount.depositIn = JsonParser.getBoolean(actions, "depositIn");
			contractAccount.depositOut = JsonParser.getBoolean(actions, "depositOut");
			contractAccount.depositConversion = JsonParser.getBoolean(actions, "depositConversion");
			contractAccount.canDoStatement = JsonParser.getBoolean(actions, "canDoStatement");
		}

		return contractAccount;
	}

	/**
	 * Keeps the input order and copies each contract's account as it is, including null ones; a
	 * null list throws on size().
	 */
	public static ArrayList<Account> getAccounts(ArrayList<DepositContractAccount> contractAccounts) {
		ArrayList<Account> accounts = new ArrayList<>(contractAccounts.size());
		for (DepositContractAccount contractAccount : contractAccounts) {
			accounts.add(contractAccount.getAccount());
		}
		return accounts;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// The write order is the contract the Parcel constructor relies on; any change here must
		// be made there too.
		parcel.writeLong(id);
		parcel.writeString(number);
		parcel.writeParcelable(creditAmountsCurrency, i);
		parcel.writeValue(currentAmount);
		parcel.writeValue(interestRate);
		parcel.writeString(interestRateComment);
		parcel.writeValue(nextInterestAmount);
		parcel.writeValue(availableWithdrawalAmount);
		parcel.writeValue(proportion);
		parcel.writeValue(amount);
		parcel.writeValue(interestPaid);
		parcel.writeValue(withholdingTax);
		parcel.writeValue(minimumCreditAmount);
		parcel.writeValue(maximumCreditAmount);
		parcel.writeString(returnAccountNumber);
		parcel.writeString(interestAccountNumber);
		parcel.writeString(interestAccountBankBic);
		parcel.writeString(interestAccountBankFullName);
		parcel.writeValue(availableConversionAmount);
		parcel.writeValue(minimumBalance);
		parcel.writeValue(maximumBalance);
		parcel.writeValue(minimumGuaranteedRate);
		parcel.writeByte((byte) (depositIn ? 1 : 0));
		parcel.writeByte((byte) (depositOut ? 1 : 0));
		parcel.writeByte((byte) (depositConversion ? 1 : 0));
		parcel.writeByte((byte) (canDoStatement ? 1 : 0));
		// Written last so it matches the final read in the Parcel constructor.
		parcel.writeParcelable(account, i);
	}

	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Delegates to the account, so it differs from getCreditAmountsCurrency whenever parse chose a
	 * separate replenishment currency.
	 */
	public Currency getCurrency() {
		return account.getCurrency();
	}

	public Double getCurrentAmount() {
		return currentAmount;
	}

	public Double getNextInterestAmount() {
		return nextInterestAmount;
	}

	public Double getAvailableWithdrawalAmount() {
		return availableWithdrawalAmount;
	}

	public Double getProportion() {
		return proportion;
	}

	public Double getAmount() {
		return amount;
	}

	/**
	 * amount is one of only two fields that can be changed after parsing; the other is account.
	 */
	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public Double getInterestPaid() {
		return interestPaid;
	}

	public Double getWithholdingTax() {
		return withholdingTax;
	}

	public String getReturnAccountNumber() {
		return returnAccountNumber;
	}

	public String getInterestAccountNumber() {
		return interestAccountNumber;
	}

	public String getInterestAccountBankFullName() {
		return interestAccountBankFullName;
	}

	public Double getMinimumBalance() {
		return minimumBalance;
	}

	public Double getMaximumBalance() {
		return maximumBalance;
	}

	public Double getMinimumGuaranteedRate() {
		return minimumGuaranteedRate;
	}

	public Currency getCreditAmountsCurrency() {
		return creditAmountsCurrency;
	}

	public Double getMinimumCreditAmount() {
		return minimumCreditAmount;
	}

	public Double getMaximumCreditAmount() {
		return maximumCreditAmount;
	}

	public boolean isDepositIn() {
		return depositIn;
	}

	public boolean isDepositOut() {
		return depositOut;
	}

	public boolean isDepositConversion() {
		return depositConversion;
	}

	public boolean isCanDoStatement() {
		return canDoStatement;
	}

	public Account getAccount() {
		return account;
	}

	/**
	 * Replacing the account also changes getCurrency and getAccounts, but not
	 * creditAmountsCurrency, which parse fixed earlier.
	 */
	public void setAccount(Account account) {
		this.account = account;
	}

	/**
	 * If formatPercent gives R and the comment is C, the result is "R (C)"; with a null or empty
	 * comment it is R alone.
	 */
	public String generateInterestRate() {
		String rate = NumberUtils.formatPercent(interestRate);
		return TextUtils.isEmpty(interestRateComment) ? rate : rate + " (" + interestRateComment + ")";
	}

	/**
	 * Returns null when generateFromTo yields an empty string; otherwise it appends a space and
	 * the replenishment currency's display code, so creditAmountsCurrency must be non-null
	 * whenever limits exist.
	 */
	public String generateReplenishmentAmount(Context context) {
		String res = StringUtils.generateFromTo(context, minimumCreditAmount, maximumCreditAmount);
		return TextUtils.isEmpty(res) ? null : res + " " + creditAmountsCurrency.getDisplayCode();
	}
}
