/*
 * Holds the card reissue details of a document view: account number, bank line, the blockCard flag
 * and an office. It is filled from JSON through parse or from a Parcel through CREATOR, always
 * with the superclass part first. writeToParcel writes the fields in the same order the Parcel
 * constructor reads them.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class CardReissueDocView extends AbstractDocView {

	public static final Parcelable.Creator<CardReissueDocView> CREATOR = new Parcelable.Creator<CardReissueDocView>() {
		@SuppressWarnings("UnnecessaryLocalVariable")
		public CardReissueDocView createFromParcel(Parcel in) {
			CardReissueDocView obj = new CardReissueDocView(in);
			return obj;
		}

		public CardReissueDocView[] newArray(int size) {
			return new CardReissueDocView[size];
		}
	};

	private String accountNumber;
	private String bank; // Наименование и БИК банка
	private boolean blockCard;
	private FilialOffice officeTO;

	/**
	 * A null object gives an empty instance, not null, with blockCard false and the other fields
	 * null.
	 */
	public static CardReissueDocView parse(JSONObject json) throws JSONException {
		return json == null ? new CardReissueDocView() : new CardReissueDocView(json);
	}

	private CardReissueDocView(JSONObject json) throws JSONException {
		super(json);
		accountNumber = JsonParser.getNullableString(json, "accountNumber");
		bank = JsonParser.getNullableString(json, "bank");
		blockCard = json.optBoolean("blockCard");
		officeTO = FilialOffice.parse(json.optJSONObject("officeTO"));
	}

	private CardReissueDocView() {
		super();
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getBank() {
		return bank;
	}

	public boolean isBlockCard() {
		return blockCard;
	}

	public FilialOffice getOfficeTO() {
		return officeTO;
	}

	private CardReissueDocView(Parcel in) {
		super(in);
		accountNumber = in.readString();
		bank = in.readString();
		// Only the byte 1 counts as true, which matches writeToParcel writing 1 or 0. officeTO is
		// read with FilialOffice's class loader and comes back null if null was written.
		blockCard = in.readByte() == 1;
		officeTO = in.readParcelable(FilialOffice.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
		parcel.writeString(accountNumber);
		parcel.writeString(bank);
		parcel.writeByte((byte) (blockCard ? 1 : 0));
		parcel.writeParcelable(officeTO, i);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
