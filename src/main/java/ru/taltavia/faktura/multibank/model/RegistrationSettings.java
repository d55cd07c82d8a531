/*
 * Holds the registration options a bank offers, parsed from JSON and passed as a Parcelable. parse
 * also hands the nested "session" object to Session.parse, a side effect beyond building this
 * object. canRegister combines three of the flags into one answer.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.datamanager.Session;

public class RegistrationSettings implements Parcelable {

	private boolean useKeyword;
	private boolean registrationByCard;
	private boolean registrationByPassport;
	private boolean registrationByAccNumber;
	private boolean fastRegistration;
	private boolean showPhone;
	private boolean showEmail;
	private String agreement;
	private InfoBlock infoBlock;

	public static RegistrationSettings parse(JSONObject data) {
		RegistrationSettings settings = new RegistrationSettings();

		// Null data gives all flags false, null agreement and infoBlock, and skips the
		// Session.parse call.
		if (data == null) {
			return settings;
		}

		// optJSONObject returns null when "session" is absent, so Session.parse can receive null.
		Session.parse(data.optJSONObject("session"));

		// optBoolean turns a missing or non-boolean value into false, so absent keys disable the
		// option.
		settings.useKeyword = data.optBoolean("useKeyword");
		settings.registrationByCard = data.optBoolean("registrationByCard");
		settings.registrationByPassport = data.optBoolean("registrationByPassport");
		settings.registrationByAccNumber = data.optBoolean("registrationByAccNumber");
		settings.fastRegistration = data.optBoolean("fastRegistration");
		settings.showPhone = data.optBoolean("showPhone");
		settings.showEmail = data.optBoolean("showEmail");
		settings.agreement = JsonParser.getNullableString(data, "agreement");
		settings.infoBlock = InfoBlock.parse(data.optJSONObject("infoBlock"));

		return settings;
	}

	private RegistrationSettings() {

	}

	/**
	 * Each of the seven flags takes one byte, read in the same order writeToParcel writes them;
	 * only a byte of 1 counts as true.
	 */
	private RegistrationSettings(Parcel in) {
		useKeyword = in.readByte() == 1;
		registrationByCard = in.readByte() == 1;
		registrationByPassport = in.readByte() == 1;
		registrationByAccNumber = in.readByte() == 1;
		fastRegistration = in.readByte() == 1;
		showPhone = in.readByte() == 1;
		showEmail = in.readByte() == 1;
		agreement = in.readString();
		infoBlock = in.readParcelable(InfoBlock.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (useKeyword ? 1 : 0));
		dest.writeByte((byte) (registrationByCard ? 1 : 0));
		dest.writeByte((byte) (registrationByPassport ? 1 : 0));
		dest.writeByte((byte) (registrationByAccNumber ? 1 : 0));
		dest.writeByte((byte) (fastRegistration ? 1 : 0));
		dest.writeByte((byte) (showPhone ? 1 : 0));
		dest.writeByte((byte) (showEmail ? 1 : 0));
		dest.writeString(agreement);
		dest.writeParcelable(infoBlock, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * True when at least one of card, passport or account-number registration is enabled;
	 * useKeyword, fastRegistration and the show flags do not count. Example: only
	 * registrationByPassport true gives true, and all three false gives false.
	 */
	public boolean canRegister() {
		return registrationByCard || registrationByPassport || registrationByAccNumber;
	}

	public boolean isRegistrationByAccNumber() {
		return registrationByAccNumber;
	}

	public boolean isRegistrationByCard() {
		return registrationByCard;
	}

	public boolean isRegistrationByPassport() {
		return registrationByPassport;
	}

	public boolean isUseKeyword() {
		return useKeyword;
	}

	public boolean isFastRegistration() {
		return fastRegistration;
	}

	public boolean isShowPhone() {
		return showPhone;
	}

	public boolean isShowEmail() {
		return showEmail;
	}

	public String getAgreement() {
		return agreement;
	}

	public InfoBlock getInfoBlock() {
		return infoBlock;
	}

	public static final Creator<RegistrationSettings> CREATOR = new Creator<RegistrationSettings>() {
		@Override
		public RegistrationSettings createFromParcel(Parcel in) {
			return new RegistrationSettings(in);
		}

		@Override
		public RegistrationSettings[] newArray(int size) {
			return new RegistrationSettings[size];
		}
	};
}
