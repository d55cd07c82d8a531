package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.StringUtils;

/**
 * Автоплатёж за мобильную связь
 */
public class PhoneAutoPay implements Parcelable {

    private long id;
    private String phoneNumber;
    private CityService service;
    private Double amount;
    private Double thresholdAmount;
    private State status;
    private boolean canEdit;
    private boolean canDelete;

    static PhoneAutoPay parse(JSONObject json) {
        if (json == null) return null;
        PhoneAutoPay autoPay = new PhoneAutoPay();
        autoPay.id = JsonParser.getNotNullableLong(json, "id");
        autoPay.phoneNumber = JsonParser.getNullableString(json, "phoneNumber");
        autoPay.service = CityService.parse(json.optJSONObject("service"));
        autoPay.amount = JsonParser.getNullableDouble(json, "amount");
        autoPay.thresholdAmount = JsonParser.getNullableDouble(json, "thresholdAmount");
        autoPay.status = State.parse(json.optJSONObject("status"));
        autoPay.canEdit = JsonParser.getBoolean(json, "canEdit");
        autoPay.canDelete = JsonParser.getBoolean(json, "canDelete");
        return autoPay;
    }

    private PhoneAutoPay() {
    }

    public long getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getFormatPhoneNumber() {
        return StringUtils.formatPhoneNumber(phoneNumber);
    }

    /**
     * Оператор связи
     */
    public CityService getService() {
        return service;
    }

    /**
     * Сумма пополнения
     */
    public Double getAmount() {
        return amount;
    }

    /**
     * Порог баланса, при котором выполняется пополнение
     */
    public Double getThresholdAmount() {
        return thresholdAmount;
    }

    public State getStatus() {
        return status;
    }

    public boolean canEdit() {
        return canEdit;
    }

    public boolean canDelete() {
        return canDelete;
    }

    private PhoneAutoPay(Parcel in) {
        id = in.readLong();
        phoneNumber = in.readString();
        service = in.readParcelable(CityService.class.getClassLoader());
        amount = (Double) in.readValue(null);
        thresholdAmount = (Double) in.readValue(null);
        status = in.readParcelable(State.class.getClassLoader());
        canEdit = in.readByte() == 1;
        canDelete = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(phoneNumber);
        dest.writeParcelable(service, flags);
        dest.writeValue(amount);
        dest.writeValue(thresholdAmount);
        dest.writeParcelable(status, flags);
        dest.writeByte((byte) (canEdit ? 1 : 0));
        dest.writeByte((byte) (canDelete ? 1 : 0));
    }

    public static final Creator<PhoneAutoPay> CREATOR = new Creator<PhoneAutoPay>() {
        @Override
        public PhoneAutoPay createFromParcel(Parcel in) {
            return new PhoneAutoPay(in);
        }

        @Override
        public PhoneAutoPay[] newArray(int size) {
            return new PhoneAutoPay[size];
        }
    };
}
