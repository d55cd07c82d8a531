package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Список автоплатежей за мобильную связь
 */
public class PhoneAutoPayList implements Parcelable {

    private List<PhoneAutoPay> phoneAutoPayList;

    public PhoneAutoPayList(JSONObject json) {
        JSONArray jsonList = json == null ? null : json.optJSONArray("phoneAutoPayList");
        int length = jsonList == null ? 0 : jsonList.length();
        phoneAutoPayList = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            PhoneAutoPay autoPay = PhoneAutoPay.parse(jsonList.optJSONObject(i));
            if (autoPay != null) {
                phoneAutoPayList.add(autoPay);
            }
        }
    }

    public List<PhoneAutoPay> getPhoneAutoPayList() {
        return phoneAutoPayList;
    }

    private PhoneAutoPayList(Parcel in) {
        phoneAutoPayList = in.createTypedArrayList(PhoneAutoPay.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(phoneAutoPayList);
    }

    public static final Creator<PhoneAutoPayList> CREATOR = new Creator<PhoneAutoPayList>() {
        @Override
        public PhoneAutoPayList createFromParcel(Parcel in) {
            return new PhoneAutoPayList(in);
        }

        @Override
        public PhoneAutoPayList[] newArray(int size) {
            return new PhoneAutoPayList[size];
        }
    };
}
