/*
 * Extends BankDetails with a numeric id, network id, main-branch flag, settings and own email, and
 * implements Bank through getId. The JSON constructor first lets BankDetails read the shared
 * fields, then reads its own, parses the settings object and copies pushState from the top level
 * and creditFormMode from the settings object into it. Parceling writes and reads the BankDetails
 * fields first through super, then the subclass fields in one fixed order. Two instances are equal
 * when their ids match, whatever their other fields.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class BankInfo extends BankDetails implements Bank{
	private long id;
	private boolean mainBranch;
	/**
	 * Boxed so a missing network stays null; it is parceled with writeValue and readValue, which
	 * carry null.
	 */
	private Long network;
	private BankSettings settings;
	private String ownEmail;

	public static BankInfo parse(JSONObject json) {
		if (json == null) return null;
		return new BankInfo(json);
	}

	public BankInfo() {
	}

	protected BankInfo(JSONObject jsonObject) {
		super(jsonObject);

		id = JsonParser.getNotNullableLong(jsonObject, "id");
		network = JsonParser.getNullableLong(jsonObject, "network");
		mainBranch = JsonParser.getBoolean(jsonObject, "mainBranch");
		settings = BankSettings.parse(jsonObject.optJSONObject("settings"));
		// pushState comes from the top-level object, not from settings, unlike creditFormMode on
		// the next line.
		settings.setPushState(BankSettings.PushState.getPushState(JsonParser.getNullableString(jsonObject, "pushState")));
		settings.setCreditFormMode(BankSettings.CreditFormMode.getCreditFormMode(JsonParser.getNullableString(jsonObject.optJSONObject("settings"), "creditFormMode")));
		ownEmail = JsonParser.getNullableString(jsonObject, "ownEmail");
	}

	@Override
	public long getId() {
		return id;
	}

	public boolean isMainBranch() {
		return mainBranch;
	}

	public void setMainBranch(boolean mainBranch) {
		this.mainBranch = mainBranch;
	}

	public Long getNetwork() {
		return network;
	}

	public void setNetwork(Long network) {
		this.network = network;
	}

	public void setId(long id) {
		this.id = id;
	}

	public BankSettings getSettings() {
		return settings;
	}

	public void setSettings(BankSettings settings) {
		this.settings = settings;
	}

	public String getOwnEmail() {
		return ownEmail;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof BankInfo)) {
			return false;
		}
		BankInfo bankInfo = (BankInfo) o;
		return id == bankInfo.id;
	}

	@Override
	public int hashCode() {
		// Narrows the long id to int; equal ids still give equal hashes, as equals requires.
		return (int) id;
	}

	protected BankInfo(Parcel in) {
		super(in);
		id = in.readLong();
		network = (Long) in.readValue(null);
		mainBranch = in.readByte() == 1;
		settings = in.readParcelable(BankSettings.class.getClassLoader());
		ownEmail = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(id);
		dest.writeValue(network);
		dest.writeByte((byte) (mainBranch ? 1 : 0));
		dest.writeParcelable(settings, flags);
		dest.writeString(ownEmail);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<BankInfo> CREATOR = new Creator<BankInfo>() {
		@Override
		public BankInfo createFromParcel(Parcel in) {
			return new BankInfo(in);
		}

		@Override
		public BankInfo[] newArray(int size) {
			return new BankInfo[size];
		}
	};
}
