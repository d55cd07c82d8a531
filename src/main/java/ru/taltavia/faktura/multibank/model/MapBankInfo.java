package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Банк в фильтре карты отделений и банкоматов
 */
public class MapBankInfo implements Parcelable {

    private String name;
    private String bic;

    public MapBankInfo(String name, String bic) {
        this.name = name;
        this.bic = bic;
    }

    public String getName() {
        return name;
    }

    public String getBic() {
        return bic;
    }

    private MapBankInfo(Parcel in) {
        name = in.readString();
        bic = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(bic);
    }

    public static final Parcelable.Creator<MapBankInfo> CREATOR = new Parcelable.Creator<MapBankInfo>() {
        @Override
        public MapBankInfo createFromParcel(Parcel source) {
            return new MapBankInfo(source);
        }

        @Override
        public MapBankInfo[] newArray(int size) {
            return new MapBankInfo[size];
        }
    };
}
