package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.ui.fragment.ServicePaymentFragment;

/**
 * Услуга (поставщик) для оплаты
 */
public class Service implements PaymentItem {

    private String id;
    private String name;
    private String provider;
    private PfmIcon pfmIcon;

    public static Service parse(JSONObject json) {
        Service service = new Service(JsonParser.getNullableString(json, "id"),
                JsonParser.getNullableString(json, "name"),
                JsonParser.getNullableString(json, "provider"), null);
        service.pfmIcon = PfmIcon.parse(json.optJSONObject("pfmIcon"));
        return service;
    }

    /**
     * @param pfmIcon иконка в виде JSON строки
     */
    public Service(String id, String name, String provider, String pfmIcon) {
        this.id = id;
        this.name = name;
        this.provider = provider;
        this.pfmIcon = PfmIcon.fromString(pfmIcon);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTypeName() {
        return provider;
    }

    @Override
    public Fragment getFormFragment() {
        return ServicePaymentFragment.newInstanceFromService(name, id, null);
    }

    public PfmIcon getPfmIcon() {
        return pfmIcon;
    }

    private Service(Parcel in) {
        id = in.readString();
        name = in.readString();
        provider = in.readString();
        pfmIcon = in.readParcelable(PfmIcon.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(provider);
        dest.writeParcelable(pfmIcon, flags);
    }

    public static final Creator<Service> CREATOR = new Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel in) {
            return new Service(in);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };
}
