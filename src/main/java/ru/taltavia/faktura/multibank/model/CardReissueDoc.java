/*
 * Builds a card reissue request document from JSON or a Parcel and precomputes the title shown for
 * it in lists. The JSON path reads the card name and formats the title with the context from
 * FakturaApp; the Parcel path restores both strings without recomputing them.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.FakturaApp;

/**
 * Класс модели перевыпуска карты
 */

public class CardReissueDoc extends Document {

	public static final Parcelable.Creator<CardReissueDoc> CREATOR = new Parcelable.Creator<CardReissueDoc>() {
		@SuppressWarnings("UnnecessaryLocalVariable")
		public CardReissueDoc createFromParcel(Parcel in) {
			CardReissueDoc obj = new CardReissueDoc(in);
			return obj;
		}

		public CardReissueDoc[] newArray(int size) {
			return new CardReissueDoc[size];
		}
	};

	private String pageName;

	private String cardName;

	/**
	 * Returns null rather than throwing when either the kind or the object is missing.
	 */
	public static CardReissueDoc parse(DocKind docKind, JSONObject json)  {
		if (docKind == null || json == null) {
			return null;
		}
		return new CardReissueDoc(docKind, json);
	}

	private CardReissueDoc(DocKind docKind, JSONObject json) {
		super(docKind, json);
		cardName = JsonParser.getNullableString(json, "cardName");

		Context context = FakturaApp.getContext();
		// TextUtils.isEmpty treats null and an empty string alike, so both fall back to the plain
		// title plus " №" and the inherited number; for example, number 15 gives the reissue
		// string followed by " №15". Otherwise the detail resource is formatted with the card name
		// and the number.
		if (TextUtils.isEmpty(cardName)) {
			pageName = context.getString(R.string.application_for_reissue) + " №" + number;
		} else {
			pageName = context.getString(R.string.application_for_reissue_detail, cardName, number);
		}
	}

	public String getProductName() {
		return cardName;
	}

	/**
	 * The context argument is unused because the title was fixed when the document was parsed.
	 */
	public String getListName(Context context) {
		return pageName;
	}

	public String getName(Context context) {
		return context == null ? null : context.getString(R.string.application_for_reissue);
	}

	private CardReissueDoc(Parcel in) {
		super(in);
		pageName = in.readString();
		cardName = in.readString();
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
		parcel.writeString(pageName);
		parcel.writeString(cardName);
	}
}
