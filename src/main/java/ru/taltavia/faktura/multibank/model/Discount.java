/*
 * Holds a discount category's id, display name and optional PfmIcon, and passes it between
 * components as a Parcelable. ALL is a shared entry with id -1 whose name comes from a string
 * resource. The icon getters fall back when no icon is set: a background color resource, or a null
 * icon name.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class Discount implements Parcelable {

    public static final Discount ALL;

    private long id;
    private String name;
    private PfmIcon icon;

    static {
        // Runs when the class is first loaded, so FakturaApp.getContext() must already return a
        // usable context by then.
        ALL = new Discount(-1,
                FakturaApp.getContext().getString(R.string.discount_all), null);
    }

    private Discount(Parcel in) {
        id = in.readLong();
        name = in.readString();
        // The PfmIcon class loader lets the nested parcelable be rebuilt.
        icon = in.readParcelable(PfmIcon.class.getClassLoader());
    }

    public Discount(long id, String name, PfmIcon icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeParcelable(icon, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Discount> CREATOR = new Creator<Discount>() {
        @Override
        public Discount createFromParcel(Parcel in) {
            return new Discount(in);
        }

        @Override
        public Discount[] newArray(int size) {
            return new Discount[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIconBg(){
        // A null icon and a zero background color both fall back to the others_bg color.
        int bg = (icon == null) ? 0 : icon.getBackgroundColor();
        if (bg == 0) bg = UiUtils.getColor(R.color.others_bg);

        return bg;
    }

    public String getIconName(){
        // Returns null when no icon is set, so callers must handle a missing name.
        return (icon == null) ? null : icon.getIcon();
    }
}
