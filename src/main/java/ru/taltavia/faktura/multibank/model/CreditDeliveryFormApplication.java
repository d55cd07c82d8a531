/*
 * Builds the credit-document delivery form from JSON: the allowed delivery modes, a city list and
 * a delivery address. The form is passed between Android components as a Parcelable. Modes are
 * filtered through the DeliveryMode enum and stored as name strings, so they can be written with
 * writeStringList. isValid reports whether any recognised mode was found. The Parcel constructor
 * reads the three fields in the order writeToParcel writes them.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.model.forms.SelectItem;

/**
 * Форма получения документов по кредиту: способы доставки, справочник городов и адрес доставки.
 */
public class CreditDeliveryFormApplication implements Parcelable {
    public enum DeliveryMode {
        /**
         * индикатор доставки по адресу
         */
        ADDRESS,
        /**
         * индикатор того, что клиент заберет доки в банке
         */
        FILIAL;

        /**
         * Uses a case-sensitive match against the constant names, because toString is not
         * overridden. "FILIAL" maps to FILIAL, but "filial", an unknown value, an empty string or
         * null all give null.
         */
        public static DeliveryMode getValue(String text) {
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            for (DeliveryMode value : DeliveryMode.values()) {
                if (text.equals(value.toString())) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Направление доставки
     */
    private ArrayList<String> deliveryModes;

    /**
     * Справочник городов
     */
    private ArrayList<SelectItem> cities;

    /**
     * Адрес доставки
     */
    private CreditUserForm.Address address;

    public CreditDeliveryFormApplication(JSONObject jsonObject) {
        // With a null JSON object all three fields stay null, so isValid returns false.
        if (jsonObject == null) {
            return;
        }

        JSONArray jsonArray = jsonObject.optJSONArray("deliveryModes");
        // A missing deliveryModes array counts as length zero, so the loop is skipped.
        int length = jsonArray == null ? 0 : jsonArray.length();
        for (int i = 0; i < length; i++) {
            // Unrecognised entries are dropped. For example, ["ADDRESS","COURIER"] keeps only
            // "ADDRESS".
            DeliveryMode mode = DeliveryMode.getValue(jsonArray.optString(i));
            if (mode != null) {
                // The list is created lazily, so it stays null unless at least one known mode is
                // found. isValid handles both the null and the empty case.
                if (deliveryModes == null) {
                    deliveryModes = new ArrayList<>();
                }
                deliveryModes.add(mode.name());
            }
        }

        this.cities = SelectItem.parseArray(jsonObject, "cities", "json/getCardIssueProducts");

        this.address = CreditUserForm.Address.parse(jsonObject.optJSONObject("address"));
    }

    /**
     * True only when at least one recognised delivery mode was parsed.
     */
    public boolean isValid() {
        return deliveryModes != null && !deliveryModes.isEmpty();
    }

    public ArrayList<String> getDeliveryModes() {
        return deliveryModes;
    }

    public ArrayList<SelectItem> getCities() {
        return cities;
    }

    public CreditUserForm.Address getAddress() {
        return address;
    }

    protected CreditDeliveryFormApplication(Parcel in) {
        // createStringArrayList returns null for a list written as null by writeStringList, so a
        // form without modes stays invalid after unparcelling.
        deliveryModes = in.createStringArrayList();
        cities = in.createTypedArrayList(SelectItem.CREATOR);
        address = in.readParcelable(CreditUserForm.Address.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(deliveryModes);
        dest.writeTypedList(cities);
        dest.writeParcelable(this.address, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CreditDeliveryFormApplication> CREATOR = new Creator<CreditDeliveryFormApplication>() {
        @Override
        public CreditDeliveryFormApplication createFromParcel(Parcel source) {
            return new CreditDeliveryFormApplication(source);
        }

        @Override
        public CreditDeliveryFormApplication[] newArray(int size) {
            return new CreditDeliveryFormApplication[size];
        }
    };
}
