/*
 * Wraps a document JSON object as a card-lock document whose product, list and display names are
 * all its subject. Instances come from parse or, after a parcel round trip, from CREATOR, and both
 * routes leave all field handling to Document.
 */
package ru.taltavia.faktura.multibank.model.freedoc;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.model.Document;

public class CardLockDoc extends Document {

	/**
	 * Returns null instead of throwing when the kind or the JSON is missing, so callers must check
	 * the result.
	 */
	public static CardLockDoc parse(DocKind docKind, JSONObject json) {
		if (docKind == null || json == null) {
			return null;
		}
		return new CardLockDoc(docKind, json);
	}

	private CardLockDoc(DocKind docKind, JSONObject json) {
		super(docKind, json);
	}

	@Override
	public String getProductName() {
		return subject;
	}

	@Override
	public String getListName(Context ctx) {
		return subject;
	}

	@Override
	public String getName(Context context) {
		return subject;
	}

	private CardLockDoc(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Adds no fields of its own, so the parcel layout is the superclass's and matches what the
		// Parcel constructor reads back.
		super.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<CardLockDoc> CREATOR = new Parcelable.Creator<CardLockDoc>() {
		@Override
		public CardLockDoc createFromParcel(Parcel in) {
			return new CardLockDoc(in);
		}

		@Override
		public CardLockDoc[] newArray(int size) {
			return new CardLockDoc[size];
		}
	};
}
