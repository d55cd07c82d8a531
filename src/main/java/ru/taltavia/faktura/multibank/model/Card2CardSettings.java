/*
 * Holds card-to-card transfer settings read from a JSON object and supplies them to the card web
 * view through the AddCardImpl interface, also moving them between Android components as a
 * Parcelable. parse is the only JSON entry point: it copies merchant, url and allowSaveCard, and
 * maps the "type" string to one of five int pan modes. The private parcel constructor rebuilds an
 * instance by reading fields in the same order writeToParcel writes them.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.ui.fragment.card_webview.CardWebViewFragment;

public class Card2CardSettings implements Parcelable, CardWebViewFragment.AddCardImpl {
	protected static final int NONE = 0;
	protected static final int GET_PAN = 1;
	protected static final int GET_PAN_FIO = 2;
	protected static final int CALC_HASH = 3;
	protected static final int CARD_ENCRYPT = 4;

	@Retention(RetentionPolicy.SOURCE)
	protected @interface PanMode {
	}

	private String merchant;
	private String url;
	private @PanMode int panMode;
	private boolean isInner;
	private boolean allowSaveCard;

	/**
	 * When obj is null the result carries only isInner; url stays null, so isEnabled returns false
	 * and allowSaveCard stays false.
	 */
	protected static Card2CardSettings parse(JSONObject obj, boolean isInner) {
		Card2CardSettings res = new Card2CardSettings();
		res.isInner = isInner;
		if (obj == null) return res;
		res.merchant = JsonParser.getNullableString(obj, "merchant");
		res.url = JsonParser.getNullableString(obj, "url");
		res.panMode = getPanMode(JsonParser.getNullableString(obj, "type"));
		res.allowSaveCard = JsonParser.getBoolean(obj, "allowSaveCard");
		return res;
	}

	/**
	 * The empty check runs before the switch, so a null type gives NONE instead of reaching the
	 * switch; any unlisted string also gives NONE, while "GET_PAN_FIO" gives 2, which makes
	 * needSurname true.
	 */
	private static @PanMode int getPanMode(String type) {
		if (TextUtils.isEmpty(type)) return NONE;
		switch (type) {
			case "GET_PAN":
				return GET_PAN;
			case "GET_PAN_FIO":
				return GET_PAN_FIO;
			case "CALC_HASH":
				return CALC_HASH;
			case "CARD_ENCRYPT":
				return CARD_ENCRYPT;
			default:
				return NONE;
		}
	}

	private Card2CardSettings() {
	}

	public boolean isEnabled() {
		return !TextUtils.isEmpty(url);
	}

	@Override
	public String getFullUrl() {
		// The separator depends on whether url already has a query: url "pay?a=1" with merchant
		// "m1" gives "pay?a=1&merchant=m1", url "pay" gives "pay?merchant=m1", and an empty
		// merchant returns url unchanged.
		return TextUtils.isEmpty(merchant) ? url : url + (url.contains("?") ? "&" : "?") + "merchant=" + merchant;
	}

	@Override
	public boolean allowSaveAddedCard() {
		return allowSaveCard;
	}

	@Override
	public boolean isInner() {
		return isInner;
	}

	@Override
	public boolean isWriteOff() {
		return false;
	}

	public String getMerchant() {
		return merchant;
	}

	public boolean needSurname() {
		return panMode == GET_PAN_FIO;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(merchant);
		dest.writeString(url);
		dest.writeInt(panMode);
		dest.writeByte((byte) (isInner ? 1 : 0));
		dest.writeByte((byte) (allowSaveCard ? 1 : 0));
	}

	/**
	 * Booleans travel as single bytes where 1 means true, and the read order must match
	 * writeToParcel exactly or later fields get shifted values.
	 */
	private Card2CardSettings(Parcel in) {
		merchant = in.readString();
		url = in.readString();
		panMode = in.readInt();
		isInner = in.readByte() == 1;
		allowSaveCard = in.readByte() == 1;
	}

	public static final Creator<Card2CardSettings> CREATOR = new Creator<Card2CardSettings>() {
		@Override
		public Card2CardSettings createFromParcel(Parcel in) {
			return new Card2CardSettings(in);
		}

		@Override
		public Card2CardSettings[] newArray(int size) {
			return new Card2CardSettings[size];
		}
	};
}
