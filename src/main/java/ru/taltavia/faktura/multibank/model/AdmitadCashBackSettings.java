/*
 * Holds a cashback offer's settings: offer URL, conditions URL and client registration status,
 * parsed from a JSON object and copied through a Parcel. parse returns null for a null object. The
 * status checks combine the offer URL with the status string, and setRegistered changes only this
 * in-memory copy.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class AdmitadCashBackSettings implements Parcelable {
    private String urlOffer;
    private String urlCondition;
    private String clientStatus;

    protected static AdmitadCashBackSettings parse(JSONObject admitadCashbackObj) {
        if(admitadCashbackObj == null) return null;
        
        AdmitadCashBackSettings settings = new AdmitadCashBackSettings();
        settings.urlOffer = JsonParser.getNullableString(admitadCashbackObj, "urlOffer");
        settings.urlCondition = JsonParser.getNullableString(admitadCashbackObj, "urlCondition");
        settings.clientStatus = JsonParser.getNullableString(admitadCashbackObj, "clientStatus");
        return settings;
    }

    private AdmitadCashBackSettings(){
    }

    /**
     * Requires a non-empty offer URL and a status of exactly NOT_REGISTERED or REGISTERED.
     * Example: URL set and status "REGISTERED" gives true; the same URL with a null status gives
     * false.
     */
    public boolean isEnabled(){
        return !TextUtils.isEmpty(urlOffer) && ("NOT_REGISTERED".equals(clientStatus) || "REGISTERED".equals(clientStatus));
    }

    /**
     * True only while the client is unregistered and the offer is enabled.
     */
    public boolean isNotRegistered(){
        return "NOT_REGISTERED".equals(clientStatus) && isEnabled();
    }

    /**
     * After this call isNotRegistered returns false, while isEnabled stays true if an offer URL is
     * present.
     */
    public void setRegistered(){
        clientStatus = "REGISTERED";
    }

    public String getUrlOffer() {
        return urlOffer;
    }

    public String getUrlCondition() {
        return urlCondition;
    }

    /**
     * Fields are read in the same order writeToParcel writes them.
     */
    private AdmitadCashBackSettings(Parcel in) {
        urlOffer = in.readString();
        urlCondition = in.readString();
        clientStatus = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(urlOffer);
        dest.writeString(urlCondition);
        dest.writeString(clientStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdmitadCashBackSettings> CREATOR = new Creator<AdmitadCashBackSettings>() {
        @Override
        public AdmitadCashBackSettings createFromParcel(Parcel in) {
            return new AdmitadCashBackSettings(in);
        }

        @Override
        public AdmitadCashBackSettings[] newArray(int size) {
            return new AdmitadCashBackSettings[size];
        }
    };
}
