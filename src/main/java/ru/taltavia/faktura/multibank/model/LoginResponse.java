/*
 * Parses a successful login reply into the user, the list of banks and an optional push timeout.
 * It also updates other components and the shared preferences along the way. parse passes the
 * session object to Session.parse and the npdLoginInfo object to the NpdLoginInfo constructor. It
 * then reads the bank array, picks the bank for discounts and writes the preferences in one apply.
 * Only the user, the bank list and the timeout go through a parcel, so these side effects happen
 * only at parse time.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.util.FakturaApp;

/**
 * Result of successful login
 */
public class LoginResponse implements Parcelable{
	public static final String BANK_INFO_KEY = "bankInfos";

	private User user;
	/**
	 * Initialised at declaration so that both parse and the parcel constructor can add to it
	 * directly.
	 */
	private ArrayList<BankInfo> bankInfos = new ArrayList<>(); // (not null) информация по разным банкам

	private Integer pushEnabledTimeout; // optional

	private LoginResponse() {
	}

	/**
	 * Reads in writeToParcel order. readTypedList fills the list created at the field declaration.
	 */
	private LoginResponse(Parcel in) {
		user = in.readParcelable(User.class.getClassLoader());
		in.readTypedList(bankInfos, BankInfo.CREATOR);
		pushEnabledTimeout = (Integer) in.readValue(null);
	}

	public static LoginResponse parse(JSONObject json) {
		LoginResponse response = new LoginResponse();

		// A null object gives an empty response with no side effects: no session parsing and no
		// change to the preferences.
		if (json == null) {
			return response;
		}

		Session.parse(json.optJSONObject("session"));
		response.user = User.parse(json.optJSONObject("user"));
		new NpdLoginInfo(json.optJSONObject("npdLoginInfo"));

		List<BankInfo> bankInfos = response.getBankInfos();

		JSONArray bankInfosArray = json.optJSONArray(BANK_INFO_KEY);
		// Without the bank array, parse returns before the preferences block. bankIdForDiscounts
		// and the saved login then keep their previous values, and pushEnabledTimeout stays null.
		if (bankInfosArray == null) {
			return response;
		}

		// -1 means no discount bank. If several banks show discounts and match the skin BIC, the
		// last one in the array wins.
		long discountBankId = -1;
		String skinBic = BanksHelper.getSkinBic();
		BankInfo bankInfo;
		for (int i = 0; i < bankInfosArray.length(); ++i) {
			// Entries that do not parse to a BankInfo are skipped and are not added to the list.
			bankInfo = BankInfo.parse(bankInfosArray.optJSONObject(i));
			if (bankInfo != null) {
				bankInfos.add(bankInfo);
				if (bankInfo.getSettings().isShowDiscounts()
						&& skinBic != null && skinBic.equals(bankInfo.getBic())) {
					discountBankId = bankInfo.getId();
				}
			}
		}

		SharedPreferences.Editor prefs = FakturaApp.getPrefs().edit();
		// The key is removed when no bank qualifies, so a discount bank saved by an earlier login
		// does not remain.
		if (discountBankId == -1) {
			prefs.remove("bankIdForDiscounts");
		} else {
			prefs.putLong("bankIdForDiscounts", discountBankId);
		}

		// Only a non-empty login overwrites the saved one; an empty or missing value leaves it as
		// it was.
		String loginObtainedFromDevice = JsonParser.getNullableString(json, "login");
		if (!TextUtils.isEmpty(loginObtainedFromDevice)) {
			prefs.putString("fragment_login", loginObtainedFromDevice);
		}
		// Writes the removal and both puts together, asynchronously.
		prefs.apply();

		response.pushEnabledTimeout = JsonParser.getNullableInteger(json, "pushEnabledTimeout");

		return response;
	}

	public User getUser() {
		return user;
	}

	public List<BankInfo> getBankInfos() {
		return bankInfos;
	}

	public Integer getPushEnabledTimeout() {
		return pushEnabledTimeout;
	}

	public void setPushEnabledTimeout(int pushEnabledTimeout) {
		this.pushEnabledTimeout = pushEnabledTimeout;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(user, flags);
		dest.writeTypedList(bankInfos);
		dest.writeValue(pushEnabledTimeout);
	}

	public static final Parcelable.Creator<LoginResponse> CREATOR = new Parcelable.Creator<LoginResponse>() {

		public LoginResponse createFromParcel(final Parcel in) {
			return new LoginResponse(in);
		}

		public LoginResponse[] newArray(final int size) {
			return new LoginResponse[size];
		}
	};
}
