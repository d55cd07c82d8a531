/*
 * Groups services under a name and passes them between components as a Parcelable. The constructor
 * keeps the list it is given, and addService appends to that same list.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SubCategory implements Parcelable {

    private String name;
    private List<Service> serviceList;

    public SubCategory(String name, List<Service> serviceList) {
        this.name = name;
        this.serviceList = serviceList;
    }

    public String getName() {
        return name;
    }

    public List<Service> getServiceList() {
        return serviceList;
    }

    /**
     * Null services are ignored, and a null list is created on the first add, so a SubCategory
     * built with a null list can still collect services.
     */
    public void addService(Service service) {
        if (service == null) {
            return;
        }
        if (serviceList == null) {
            serviceList = new ArrayList<>();
        }
        serviceList.add(service);
    }

    private SubCategory(Parcel in) {
        name = in.readString();
        // Read in the order writeToParcel writes them: the name, then the services.
        serviceList = in.createTypedArrayList(Service.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedList(serviceList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SubCategory> CREATOR = new Creator<SubCategory>() {
        @Override
        public SubCategory createFromParcel(Parcel in) {
            return new SubCategory(in);
        }

        @Override
        public SubCategory[] newArray(int size) {
            return new SubCategory[size];
        }
    };
}
