/*
 * Represents an application document to open or close a deposit, adding a deposit name and a list
 * title to the shared Document data. The JSON constructor reads the deposit name and builds the
 * list title once from the application context. It picks the opening string for DEPOSIT_OPEN and
 * the closing string for every other kind. The Parcel constructor restores both strings after the
 * superclass data, in the order writeToParcel writes them.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class DepositDoc extends Document {

	public static final Parcelable.Creator<DepositDoc> CREATOR = new Parcelable.Creator<DepositDoc>() {
		@Override
		public DepositDoc createFromParcel(final Parcel source) {
			return new DepositDoc(source);
		}

		@Override
		public DepositDoc[] newArray(final int size) {
			return new DepositDoc[size];
		}
	};

	private String depositName;

	private String pageName;

	/**
	 * The superclass constructor runs first, so kind and the inherited number field are in place
	 * before pageName is built.
	 */
	private DepositDoc(final DocKind kind, final JSONObject requestJSON) {
		super(kind, requestJSON);
		depositName = JsonParser.getNullableString(requestJSON, "depositName");
		int nameRes = R.string.application_for_closing_of_deposit_detail;
		if (kind == DocKind.DEPOSIT_OPEN) {
			nameRes = R.string.application_for_opening_of_deposit_detail;
		}
		// The title is formatted once, with the deposit name and document number as arguments, so
		// getListName returns it without using its own context.
		pageName = FakturaApp.getContext().getString(nameRes, depositName, number);
	}

	/**
	 * Returns null when either the kind or the JSON is null.
	 */
	public static DepositDoc parse(final DocKind kind, final JSONObject documentJSON) {
		if ((kind == null) || (documentJSON == null)) {
			return null;
		}
		return new DepositDoc(kind, documentJSON);
	}

	@Override
	public String getProductName() {
		return depositName;
	}

	@Override
	public String getListName(final Context context) {
		return pageName;
	}

	/**
	 * Gives the generic title without the deposit name, choosing opening for DEPOSIT_OPEN and
	 * closing for every other kind; a null context gives null.
	 */
	@Override
	public String getName(final Context context) {
		if (context == null) {
			return null;
		}
		int resName = R.string.application_for_closing_of_deposit;
		if (kind == DocKind.DEPOSIT_OPEN) {
			resName = R.string.application_for_opening_of_deposit;
		}
		return context.getString(resName);
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The superclass data goes first, matching the Parcel constructor, which calls super(in)
		// before reading these two strings.
		super.writeToParcel(dest, flags);
		dest.writeString(depositName);
		dest.writeString(pageName);
	}

	private DepositDoc(final Parcel in) {
		super(in);
		depositName = in.readString();
		pageName = in.readString();
	}
}
