/*
 * Holds the card-lock details of a document view, built either from a server JSON object through
 * parse or from a Parcel through CREATOR. Both paths fill the AbstractDocView part first and then
 * the three string fields, and writeToParcel writes them in that same order.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class CardLockDocView extends AbstractDocView {

	public static final Parcelable.Creator<CardLockDocView> CREATOR = new Parcelable.Creator<CardLockDocView>() {
		@SuppressWarnings("UnnecessaryLocalVariable")
		public CardLockDocView createFromParcel(Parcel in) {
			CardLockDocView obj = new CardLockDocView(in);
			return obj;
		}

		public CardLockDocView[] newArray(int size) {
			return new CardLockDocView[size];
		}
	};

	private String cardNumber;
	private String bankNameAndBic;
	private String comment;

	/**
	 * Never returns null: a null object yields an empty instance whose three fields stay null.
	 */
	public static CardLockDocView parse(JSONObject json) throws JSONException {
		return json == null ? new CardLockDocView() : new CardLockDocView(json);
	}

	private CardLockDocView(JSONObject json) throws JSONException {
		super(json);
		cardNumber = JsonParser.getNullableString(json, "panTail");
		bankNameAndBic = JsonParser.getNullableString(json, "bank");
		comment = JsonParser.getNullableString(json, "comment");
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public String getBankNameAndBic() {
		return bankNameAndBic;
	}

	public String getComment() {
		return comment;
	}

	public CardLockDocView() {
		super();
	}

	/**
	 * Reads the superclass fields first, then the strings in the exact order writeToParcel writes
	 * them; reordering either side shifts every later value.
	 */
	private CardLockDocView(Parcel in) {
		super(in);
		cardNumber = in.readString();
		bankNameAndBic = in.readString();
		comment = in.readString();
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
		parcel.writeString(cardNumber);
		parcel.writeString(bankNameAndBic);
		parcel.writeString(comment);
	}
}
