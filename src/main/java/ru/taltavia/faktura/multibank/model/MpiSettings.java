/*
 * Describes a card-payment web page: its url, an optional merchant id, and eight per-operation
 * flags that say which transfer or payment kinds may use it. parse always returns an instance, and
 * it reads the flags only when a url is present, so a missing url leaves every flag false. The
 * same object serves the card web view through the AddCardImpl methods, where getFullUrl appends
 * the merchant id as a query parameter.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.ui.fragment.card_webview.CardWebViewFragment;

public class MpiSettings implements Parcelable, CardWebViewFragment.AddCardImpl
{

	/**
	 * Values 0 to 7 are indexes into settings; all and canNotUseStoredCard lie outside that range
	 * and are handled separately in getSettings.
	 */
	public static final int selfOwnBankToAccAndCard = 0;
	public static final int otherClientOwnBankToAcc = 1;
	public static final int otherClientOwnBankToCard = 2;
	public static final int otherClientOtherBankToAcc = 3;
	public static final int otherClientOtherBankToCard = 4;
	public static final int depositReplenishment = 5;
	public static final int loanPayment = 6;
	public static final int servicePayment = 7;
	public static final int all = 100;
	public static final int canNotUseStoredCard = 101;

	private String url;
	private String merchantId;
	/**
	 * Sized for the eight indexed flags. The Parcel constructor reads into this preallocated
	 * array, so its length must equal the length that was written.
	 */
	private boolean[] settings = new boolean[8];

	private MpiSettings()
	{
	}

	private MpiSettings(Parcel in)
	{
		url = in.readString();
		merchantId = in.readString();
		in.readBooleanArray(settings);
	}

	protected static MpiSettings parse(JSONObject jso)
	{
		final MpiSettings mpiSettings = new MpiSettings();
		if (jso == null) {
			return mpiSettings;
		}
		mpiSettings.url = JsonParser.getNullableString(jso, "url");
		mpiSettings.merchantId = JsonParser.getNullableString(jso, "merchantId");
		// With no url the page counts as disabled, and flag parsing is skipped.
		if (!mpiSettings.isEnabled()) {
			return mpiSettings;
		}
		mpiSettings.settings[selfOwnBankToAccAndCard] = JsonParser.getBoolean(jso, "selfOwnBankToAccAndCard");
		mpiSettings.settings[otherClientOwnBankToAcc] = JsonParser.getBoolean(jso, "otherClientOwnBankToAcc");
		mpiSettings.settings[otherClientOwnBankToCard] = JsonParser.getBoolean(jso, "otherClientOwnBankToCard");
		mpiSettings.settings[otherClientOtherBankToAcc] = JsonParser.getBoolean(jso, "otherClientOtherBankToAcc");
		mpiSettings.settings[otherClientOtherBankToCard] = JsonParser.getBoolean(jso, "otherClientOtherBankToCard");
		mpiSettings.settings[depositReplenishment] = JsonParser.getBoolean(jso, "depositReplenishment");
		mpiSettings.settings[loanPayment] = JsonParser.getBoolean(jso, "loanPayment");
		mpiSettings.settings[servicePayment] = JsonParser.getBoolean(jso, "servicePayment");
		return mpiSettings;
	}

	public boolean isEnabled()
	{
		return !TextUtils.isEmpty(url);
	}

	@Override
	public boolean isWriteOff()
	{
		return true;
	}

	@Override
	public boolean isInner()
	{
		return false;
	}

	@Override
	public String getFullUrl()
	{
		if (TextUtils.isEmpty(merchantId)) {
			return url;
		}
		// Chooses the separator by whether url already has a query; for example, "pay" becomes
		// "pay?merchant=42" and "pay?a=1" becomes "pay?a=1&merchant=42".
		return url + (url.contains("?") ? "&" : "?") + "merchant=" + merchantId;
	}

	/**
	 * Returns true for all and canNotUseStoredCard without touching the array; any other action
	 * must be 0 to 7, because it indexes settings directly.
	 */
	public boolean getSettings(int action)
	{
		if (action == all || action == canNotUseStoredCard) {
			return true;
		}
		return settings[action];
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(url);
		dest.writeString(merchantId);
		dest.writeBooleanArray(settings);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public boolean allowSaveAddedCard()
	{
		return true;
	}

	public static final Creator <MpiSettings> CREATOR = new Creator <MpiSettings>()
	{
		@Override
		public MpiSettings createFromParcel(Parcel in)
		{
			return new MpiSettings(in);
		}

		@Override
		public MpiSettings[] newArray(int size)
		{
			return new MpiSettings[size];
		}
	};
}
