package ru.taltavia.faktura.multibank.map;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * Место, найденное поиском Google Places
 */
public class PlaceObject extends BasePoint implements Parcelable {

    private String name;
    private String address;

    public PlaceObject(String name, String address, LatLng mapPosition) {
        this.name = name;
        this.address = address;
        this.mapPosition = mapPosition;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    private PlaceObject(Parcel in) {
        name = in.readString();
        address = in.readString();
        mapPosition = in.readParcelable(LatLng.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeParcelable(mapPosition, flags);
    }

    public static final Creator<PlaceObject> CREATOR = new Creator<PlaceObject>() {
        @Override
        public PlaceObject createFromParcel(Parcel in) {
            return new PlaceObject(in);
        }

        @Override
        public PlaceObject[] newArray(int size) {
            return new PlaceObject[size];
        }
    };
}
