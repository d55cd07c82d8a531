/*
 * A form field that also records which source supplies its account spinner list, and round-trips
 * through an Android Parcel by writing the superclass state first and then the source's name
 * string.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountFieldWithType extends Field {

	protected AccountFieldWithType(AccountComboboxType valuesSrc) {
		this.valuesSrc = valuesSrc;
	}

	protected AccountComboboxType valuesSrc;

	/**
	 * Источник списка для спиннера счетов
	 */
	public AccountComboboxType getValuesSrc() {
		return valuesSrc;
	}

	public static final Parcelable.Creator<AccountFieldWithType> CREATOR = new Parcelable.Creator<AccountFieldWithType>() {
		@Override
		public AccountFieldWithType createFromParcel(Parcel in) {
			return new AccountFieldWithType(in);
		}

		@Override
		public AccountFieldWithType[] newArray(int size) {
			return new AccountFieldWithType[size];
		}
	};

	protected AccountFieldWithType(Parcel in) {
		super(in);
		// Must follow super(in), because Parcel fields are read back in the exact order
		// writeToParcel wrote them.
		valuesSrc = AccountComboboxType.getType(in.readString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// A missing source is written as a null string.
		dest.writeString(valuesSrc == null ? null : valuesSrc.name());
	}
}
