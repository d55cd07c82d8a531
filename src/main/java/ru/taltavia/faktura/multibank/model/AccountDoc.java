package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.FakturaApp;

/**
 * Заявка на открытие/закрытие счёта
 */
public class AccountDoc extends Document {

	public static final Parcelable.Creator<AccountDoc> CREATOR = new Parcelable.Creator<AccountDoc>() {
		@Override
		public AccountDoc createFromParcel(final Parcel source) {
			return new AccountDoc(source);
		}

		@Override
		public AccountDoc[] newArray(final int size) {
			return new AccountDoc[size];
		}
	};

	private String accountName;

	private String pageName;

	private AccountDoc(final DocKind kind, final JSONObject json) {
		super(kind, json);
		accountName = JsonParser.getNullableString(json, "accountName");
		int nameRes = kind == DocKind.ACCOUNT_OPEN ? R.string.application_for_opening_of_account_detail
				: R.string.application_for_closing_of_account_detail;
		pageName = FakturaApp.getContext().getString(nameRes, accountName, number);
	}

	public static AccountDoc parse(final DocKind kind, final JSONObject json) {
		if ((kind == null) || (json == null)) {
			return null;
		}
		return new AccountDoc(kind, json);
	}

	@Override
	public String getProductName() {
		return accountName;
	}

	@Override
	public String getListName(final Context context) {
		return pageName;
	}

	@Override
	public String getName(final Context context) {
		if (context == null) {
			return null;
		}
		return context.getString(kind == DocKind.ACCOUNT_OPEN ? R.string.application_for_opening_of_account
				: R.string.application_for_closing_of_account);
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(accountName);
		dest.writeString(pageName);
	}

	private AccountDoc(final Parcel in) {
		super(in);
		accountName = in.readString();
		pageName = in.readString();
	}
}
