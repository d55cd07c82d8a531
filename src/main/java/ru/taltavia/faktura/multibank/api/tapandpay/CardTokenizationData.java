/*
 * Holds one card's tokenization payload parsed from server JSON: the "jwe" string used as opaque
 * payment card data, and an optional address built into a UserAddress. parse is the only way to
 * build it from JSON. As a Parcelable it can move between components, with opc written before
 * address in the same order the Parcel constructor reads them.
 */
package ru.taltavia.faktura.multibank.api.tapandpay;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.identity.intents.model.UserAddress;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

/**
 * Данные для токенизации одной карты
 */
public class CardTokenizationData implements Parcelable {

    private String opc;
    private UserAddress address;

    /**
     * Null JSON gives null rather than an empty object. Every field is read with
     * JsonParser.getNullableString.
     */
    public static CardTokenizationData parse(JSONObject obj) {
        if (obj == null)
            return null;
        CardTokenizationData data = new CardTokenizationData();
        data.opc = JsonParser.getNullableString(obj, "jwe");

        // optJSONObject returns null when "address" is absent or not an object. The address then
        // stays null and is passed as-is to PushTokenizeRequest.
        JSONObject addressJson = obj.optJSONObject("address");
        if (addressJson != null) {
            String name = JsonParser.getNullableString(addressJson, "fio");
            String countryCode = JsonParser.getNullableString(addressJson, "countryCode");
            String postalCode = JsonParser.getNullableString(addressJson, "postalCode");
            String administrativeArea = JsonParser.getNullableString(addressJson, "area");
            String locality = JsonParser.getNullableString(addressJson, "city");
            String address1 = JsonParser.getNullableString(addressJson, "street");
            String address2 = JsonParser.getNullableString(addressJson, "flat");
            String phoneNumber = JsonParser.getNullableString(addressJson, "phoneNumber");

            // Server names map to UserAddress fields: fio to name, area to administrativeArea,
            // city to locality, street to address1, flat to address2.
            data.address = UserAddress.newBuilder().setName(name)
                    .setCountryCode(countryCode)
                    .setPostalCode(postalCode)
                    .setAdministrativeArea(administrativeArea)
                    .setLocality(locality)
                    .setAddress1(address1).setAddress2(address2)
                    .setPhoneNumber(phoneNumber)
                    .build();
        }
        return data;
    }

    /**
     * Private, so JSON input must go through parse.
     */
    private CardTokenizationData() {
    }

    public String getOpc() {
        return opc;
    }

    /**
     * Encodes with the platform default charset through String.getBytes(). A null opc gives null,
     * which pushTokenizeRequest treats as missing data and declines.
     */
    public byte[] getOpaquePaymentData() {
        return opc == null ? null : opc.getBytes();
    }

    public UserAddress getAddress() {
        return address;
    }

    public static final Parcelable.Creator<CardTokenizationData> CREATOR = new Parcelable.Creator<CardTokenizationData>() {
        public CardTokenizationData createFromParcel(Parcel in) {
            return new CardTokenizationData(in);
        }

        public CardTokenizationData[] newArray(int size) {
            return new CardTokenizationData[size];
        }
    };

    protected CardTokenizationData(Parcel in) {
        opc = in.readString();
        // UserAddress's class loader is needed to rebuild the nested Parcelable.
        address = in.readParcelable(UserAddress.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(opc);
        dest.writeParcelable(address, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
