/*
 * Presents a key/value pair as a PayProduct so it can be shown as a combobox entry. Only the id
 * (the key) and the display name (the value) carry data; the sum, account, currency and number
 * getters return null and the logo is 0. Instances cross Android process or component boundaries
 * as a Parcelable: writeToParcel and the private Parcel constructor must handle the two strings in
 * the same order.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;

public class AdditionalFieldForCombobox implements PayProduct {

    private String id;
    private String name;

    public AdditionalFieldForCombobox(String key, String value) {
        this.id = key;
        this.name = value;
    }

    @Override
    public String getPayName() {
        return name;
    }

    @Override
    public String getProductId() {
        return id;
    }

    @Override
    public Double getPaySum(PayProduct payProduct) {
        return null;
    }

    @Override
    public Double getTotalSum() {
        return null;
    }

    @Override
    public int getPayType() {
        return ADDITIONAL_FIELD;
    }

    @Override
    public Account getAccount() {
        return null;
    }

    @Override
    public Currency getCurrency() {
        return null;
    }

    @Override
    public String getNumber() {
        return null;
    }

    @Override
    public boolean equalIds(PayProduct item) {
        // A matching pay type is taken as proof the item is this class, so the cast below relies
        // on ADDITIONAL_FIELD being reported only by this type; a null id never matches.
        if (item == null || getPayType() != item.getPayType()) return false;
        AdditionalFieldForCombobox item2 = (AdditionalFieldForCombobox) item;

        return id != null && id.equals(item2.id);
    }

    @Override
    public int getPayLogo() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written name first, then id; the Parcel constructor reads in this order, and changing
        // one side alone would swap key and label after restore.
        dest.writeString(name);
        dest.writeString(id);
    }

    private AdditionalFieldForCombobox(Parcel in) {
        name = in.readString();
        id = in.readString();
    }

    public static final Creator<AdditionalFieldForCombobox> CREATOR = new Creator<AdditionalFieldForCombobox>() {
        @Override
        public AdditionalFieldForCombobox createFromParcel(Parcel in) {
            return new AdditionalFieldForCombobox(in);
        }

        @Override
        public AdditionalFieldForCombobox[] newArray(int size) {
            return new AdditionalFieldForCombobox[size];
        }
    };
}
