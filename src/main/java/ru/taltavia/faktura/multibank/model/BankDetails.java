/*
 * Holds a bank's short and full name, BIC, correspondent account, INN, KPP, legal address and
 * contact list, filled either from a JSON object through parse or from an Android Parcel. parse
 * returns null for a null object and otherwise runs the JSON constructor, which reads each string
 * by key and builds the contact list only when the contacts array has elements. getBicNameAndCity
 * and getDetails join the fields with localized labels taken from a Context. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, and subclasses
 * append their own fields after these.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class BankDetails implements Parcelable {

	private String name;
	private String fullName;
	private String bic;
	private String corrAcc;
	private String inn;
	private String kpp;
	private String legalAddress;
	/**
	 * Stays null, not empty, when the JSON has no contacts array or an empty one; addContact
	 * creates the list on first use.
	 */
	private List<BankContact> contacts;

	public static BankDetails parse(JSONObject json) {
		if (json == null) {
			return null;
		}
		return new BankDetails(json);
	}

	/**
	 * Empty so that subclasses such as BankInfo can build an instance without JSON.
	 */
	@SuppressWarnings("WeakerAccess")
	protected BankDetails() {
	}

	protected BankDetails(JSONObject jsonObject) {
		name = JsonParser.getNullableString(jsonObject, "name");
		fullName = JsonParser.getNullableString(jsonObject, "fullName");
		bic = JsonParser.getNullableString(jsonObject, "bic");
		// The JSON key is corAccount, spelled differently from the field.
		corrAcc = JsonParser.getNullableString(jsonObject, "corAccount");
		inn = JsonParser.getNullableString(jsonObject, "inn");
		kpp = JsonParser.getNullableString(jsonObject, "kpp");

		legalAddress = JsonParser.getNullableString(jsonObject, "legalAddress");

		JSONArray contactsJsonArray = jsonObject.optJSONArray("contacts");
		// A missing array counts as zero elements, so the loop is skipped and contacts keeps null.
		int contactsCount = contactsJsonArray == null ? 0 : contactsJsonArray.length();
		if (contactsCount > 0) {
			contacts = new ArrayList<>(contactsCount);
			for (int i = 0; i < contactsCount; i++) {
				contacts.add(BankContact.parse(contactsJsonArray.optJSONObject(i)));
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullName() {
		return fullName;
	}

	public String getBic() {
		return bic;
	}

	public void setBic(String bic) {
		this.bic = bic;
	}

	public String getCorrAcc() {
		return corrAcc;
	}

	public String getInn() {
		return inn;
	}

	public String getKpp() {
		return kpp;
	}

	public List<BankContact> getContacts() {
		return contacts;
	}

	public void addContact(BankContact contact) {
		if (contacts == null) {
			contacts = new ArrayList<>();
		}
		contacts.add(contact);
	}

	public void setContacts(List<BankContact> contacts) {
		this.contacts = contacts;
	}

	public String getBicNameAndCity(Context context) {
		return context == null ? null : context.getString(R.string.account_props_bic) +
				": " + bic + ", " + fullName;
	}

	/**
	 * Returns null without a Context. Otherwise it builds one line of bank, BIC, correspondent
	 * account, INN and KPP, each after its label, then the legal address on a second line.
	 */
	public String getDetails(Context context) {
		return context == null ? null : context.getString(R.string.account_props_bank) + ": " + fullName + ", "
				+ context.getString(R.string.account_props_bic) + ": " + bic + ", "
				+ context.getString(R.string.account_props_ks) + ": " + corrAcc + ", "
				+ context.getString(R.string.account_props_inn_short) + ": " + inn + ", "
				+ context.getString(R.string.account_props_kpp_short) + ": " + kpp
				+ "\n" + context.getString(R.string.account_props_legal_address) + ": " + legalAddress;
	}

	@Override
	public String toString() {
		// Gives only the short name, not fullName.
		return name;
	}

	protected BankDetails(Parcel in) {
		name = in.readString();
		fullName = in.readString();
		bic = in.readString();
		corrAcc = in.readString();
		inn = in.readString();
		kpp = in.readString();
		legalAddress = in.readString();
		// Read last, matching writeTypedList in writeToParcel; a null list written there comes
		// back as null.
		contacts = in.createTypedArrayList(BankContact.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(fullName);
		dest.writeString(bic);
		dest.writeString(corrAcc);
		dest.writeString(inn);
		dest.writeString(kpp);
		dest.writeString(legalAddress);
		dest.writeTypedList(contacts);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<BankDetails> CREATOR = new Creator<BankDetails>() {
		@Override
		public BankDetails createFromParcel(Parcel in) {
			return new BankDetails(in);
		}

		@Override
		public BankDetails[] newArray(int size) {
			return new BankDetails[size];
		}
	};
}
