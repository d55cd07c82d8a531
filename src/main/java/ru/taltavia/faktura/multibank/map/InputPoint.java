/*
 * Represents one point shown on the map and in lists. It inherits mapPosition and screenPosition
 * from BasePoint and adds an id, texts, a numeric marker type and a distance. One constructor
 * takes a numeric discount and fixes the type at 0. The other takes the type as a string and
 * converts it through MarkerCluster, keeping the discount text as given. Points sort by distance,
 * work time is attached later through setWorkTime, and the whole state makes a round trip through
 * a Parcel.
 */
package ru.taltavia.faktura.multibank.map;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import ru.taltavia.faktura.multibank.util.NumberUtils;

public class InputPoint extends BasePoint implements Parcelable, Comparable<InputPoint> {

    private String id;
    private int type;
    private String name, discount, address, info;
    /**
     * -1 marks a distance that has not been computed yet. With ascending sorting, unmeasured
     * points come before measured ones, for example -1 before 0.5.
     */
    private double distance = -1;

    private WorkTime workTime;
    private boolean workTimeLoaded;

    /**
     * Must mirror the write order in writeToParcel field for field. Nested parcelables need their
     * own class loaders to be rebuilt.
     */
    protected InputPoint(Parcel in) {
        id = in.readString();
        name = in.readString();
        address = in.readString();
        type = in.readInt();
        info = in.readString();
        discount = in.readString();
        distance = in.readDouble();
        mapPosition = in.readParcelable(LatLng.class.getClassLoader());
        screenPosition = in.readParcelable(Point.class.getClassLoader());
        workTime = in.readParcelable(WorkTime.class.getClassLoader());
        // The flag travels as a byte, so only the value 1 reads back as true.
        workTimeLoaded = in.readByte() == 1;
    }

    public static final Creator<InputPoint> CREATOR = new Creator<InputPoint>() {
        @Override
        public InputPoint createFromParcel(Parcel in) {
            return new InputPoint(in);
        }

        @Override
        public InputPoint[] newArray(int size) {
            return new InputPoint[size];
        }
    };

    public InputPoint(String id,
                      LatLng mapPosition,
                      String name,
                      String address,
                      String info,
                      double discount) {
        this.id = id;
        this.mapPosition = mapPosition;
        this.name = name;
        this.address = address;

        this.info = info;
        // Points built from a numeric discount always get marker type 0.
        this.type = 0;

        // A discount of 0 or below leaves the discount text null, so getDiscount returns null for,
        // say, 0.0.
        if (discount > 0) {
            this.discount = NumberUtils.formatDiscount(discount);
        }
    }


    public InputPoint(String id,
                      LatLng mapPosition,
                      String name,
                      String address,
                      String type,
                      String info,
                      String discount) {
        this.id = id;
        this.mapPosition = mapPosition;
        this.name = name;
        this.address = address;

        // The marker type arrives as a string and is stored as the int code that
        // MarkerCluster.getType returns.
        this.type = MarkerCluster.getType(type);
        this.info = info;
        this.discount = discount;
    }

    @Override
    public int compareTo(InputPoint another) {
        // Orders points in ascending order of distance. Double.compare places NaN after every
        // other value instead of breaking the ordering.
        return Double.compare(this.getDistance(), another.getDistance());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getInfo() {
        return info;
    }

    public String getDiscount() {
        return discount;
    }

    public void setWorkTime(WorkTime workTime) {
        // The flag is set even when workTime is null. This separates "loaded, but no work time"
        // from "not loaded yet", which isWorkTimeLoaded reports.
        this.workTimeLoaded = true;
        this.workTime = workTime;
    }

    public boolean isWorkTimeLoaded() {
        return workTimeLoaded;
    }

    public WorkTime getWorkTime() {
        return workTime;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeInt(type);
        dest.writeString(info);
        dest.writeString(discount);
        dest.writeDouble(distance);
        dest.writeParcelable(mapPosition, flags);
        dest.writeParcelable(screenPosition, flags);
        dest.writeParcelable(workTime, flags);
        // The boolean is written as 1 or 0 to match the byte comparison in the Parcel constructor.
        dest.writeByte((byte) (workTimeLoaded ? 1 : 0));
    }
}
