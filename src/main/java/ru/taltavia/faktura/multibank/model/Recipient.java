/*
 * Holds the payee of a loan repayment, read from loan JSON by parseForLoan, and supplies the
 * values for account-details display. The account number is exposed two ways:
 * getAccountNumberEvenCRD returns it as stored, while getAccountNumber hides numbers that
 * Account.isCRD accepts, and the display methods use the latter. Bank details come from the shared
 * bank list by id, or from the embedded repayBank when the id is 0.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.ui.AccountInfoHelper;
import ru.taltavia.faktura.multibank.ui.fragment.AccountPropsFragment;
import ru.taltavia.faktura.multibank.util.StringUtils;

public class Recipient implements Parcelable, AccountPropsFragment.DetailInterface {

	private String name;
	private String clientName;
	private String inn;
	private long accountId;
	private String accountNumber;
	private Currency accountCurrency;
	private long bankId;
	private BankDetails repayBank;

	private String repayAccountBalanceAmount;
	private String repayAccountBalanceDate;
	private String repayAccountBalanceMessage;
	
	public static Recipient parseForLoan(JSONObject data) {
		Recipient recipient = new Recipient();
		// Null data returns a recipient with null strings and zero ids, so getBankInfo falls back
		// to the null repayBank.
		if (data == null) {
			return recipient;
		}

		recipient.name = JsonParser.getNullableString(data, "repayPayeeName");	
		recipient.clientName = JsonParser.getNullableString(data, "clientName");	

		recipient.inn = JsonParser.getNullableString(data, "repayAccountOwnerInn");
		recipient.accountId = JsonParser.getNotNullableLong(data, "repayAccountId");
		recipient.accountNumber = JsonParser.getNullableString(data, "repayAccount");
		// The nested currency and bank objects come from optJSONObject and are null when the keys
		// are absent.
		recipient.accountCurrency = Currency.parse(data.optJSONObject("repayAccountCurrency"));
		recipient.bankId = JsonParser.getNotNullableLong(data, "repayBankId");
		recipient.repayBank = BankDetails.parse(data.optJSONObject("repayBank"));

		recipient.repayAccountBalanceAmount = JsonParser.getNullableString(data, "repayAccountBalanceAmount");
		recipient.repayAccountBalanceDate = JsonParser.getNullableString(data, "repayAccountBalanceDate");
		recipient.repayAccountBalanceMessage = JsonParser.getNullableString(data, "repayAccountBalanceMessage");

		return recipient;
	}

	private Recipient() {

	}

	public String getName() {
		return name;
	}

	public String getInn() {
		return inn;
	}

	public String getAccountNumberEvenCRD() {
		return accountNumber;
	}

	public String getAccountNumber() {
		// Returns null for numbers that Account.isCRD accepts, so getShortValue and getDetails
		// leave such numbers out.
		return Account.isCRD(accountNumber) ? null : accountNumber;
	}

	public Currency getAccountCurrency() {
		return accountCurrency;
	}

	public BankDetails getBankInfo() {
		// Example: bankId 0 returns the parsed repayBank; bankId 7 looks up bank 7 through
		// BanksHelper and ignores repayBank.
		return bankId == 0 ? repayBank : BanksHelper.getBankInfo(bankId);
	}

	public long getAccountId() {
		return accountId;
	}

	public long getBankId() {
		return bankId;
	}

	public String getShortValue() {
		// Joins the payee name with the visible account number, so a CRD number is not shown.
		return StringUtils.join(name, getAccountNumber());
	}

	@Override
	public String getDetails(Context context) {
		// Falls back to clientName when the payee name is null or empty.
		String nameStr = TextUtils.isEmpty(name) ? clientName : name;
		return AccountInfoHelper.getAccountDetails(context, getAccountNumber(), getBankInfo(), accountCurrency, nameStr);
	}

	public String getRepayAccountBalanceAmount() {
		return repayAccountBalanceAmount;
	}

	public String getRepayAccountBalanceDate() {
		return repayAccountBalanceDate;
	}

	public String getRepayAccountBalanceMessage() {
		return repayAccountBalanceMessage;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; the nested Parcelables are
	 * read with their own class loaders.
	 */
	private Recipient(Parcel in) {
		name = in.readString();
		clientName = in.readString();
		inn = in.readString();
		accountId = in.readLong();
		accountNumber = in.readString();
		accountCurrency = in.readParcelable(Currency.class.getClassLoader());
		bankId = in.readLong();
		repayBank = in.readParcelable(BankDetails.class.getClassLoader());
		repayAccountBalanceAmount = in.readString();
		repayAccountBalanceDate = in.readString();
		repayAccountBalanceMessage = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(clientName);
		dest.writeString(inn);
		dest.writeLong(accountId);
		dest.writeString(accountNumber);
		dest.writeParcelable(accountCurrency, flags);
		dest.writeLong(bankId);
		dest.writeParcelable(repayBank, flags);
		dest.writeString(repayAccountBalanceAmount);
		dest.writeString(repayAccountBalanceDate);
		dest.writeString(repayAccountBalanceMessage);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Recipient> CREATOR = new Creator<Recipient>() {
		@Override
		public Recipient createFromParcel(Parcel in) {
			return new Recipient(in);
		}

		@Override
		public Recipient[] newArray(int size) {
			return new Recipient[size];
		}
	};
}
