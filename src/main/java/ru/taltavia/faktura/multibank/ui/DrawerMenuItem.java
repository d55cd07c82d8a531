/*
 * Describes one navigation drawer entry: a name value, a logo value, the fragment class it opens,
 * and whether it is shown only after login. It is Parcelable: it writes the fragment as its class
 * name and restores it with Class.forName. Its equality and hash code depend on the fragment class
 * alone, so two entries that open the same fragment compare equal.
 */
package ru.taltavia.faktura.multibank.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class DrawerMenuItem implements Parcelable {

    private int name;
    private int logo;
    private Class fragment;
    private boolean showOnlyAfterLogin;

    /**
     * Leaves showOnlyAfterLogin false, so the item is shown whether or not the user is logged in.
     */
    public DrawerMenuItem(int name, int logo, Class fragment) {
        this.name = name;
        this.logo = logo;
        this.fragment = fragment;
    }

    public DrawerMenuItem(int name, int logo, Class fragment, boolean showOnlyAfterLogin) {
        this.name = name;
        this.logo = logo;
        this.fragment = fragment;
        this.showOnlyAfterLogin = showOnlyAfterLogin;
    }

    public int getName() {
        return name;
    }

    public int getLogo() {
        return logo;
    }

    public Class getFragment() {
        return fragment;
    }

    public void setFragment(Class fragment) {
        this.fragment = fragment;
    }

    /**
     * The item is visible when the user is logged in, or at any time when it is not restricted to
     * logged-in users.
     */
    public boolean isShown(boolean isLogged, BankSettings settings) {
        return isLogged || !showOnlyAfterLogin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.name);
        dest.writeInt(this.logo);
        // The class name is written instead of the Class object; null is written for a missing
        // fragment so the reading side stays in step.
        if (fragment == null) {
            dest.writeString(null);
        } else {
            dest.writeString(fragment.getName());
        }
        // The boolean is stored as a byte, 1 for true, matching the == 1 check on read.
        dest.writeByte(showOnlyAfterLogin ? (byte) 1 : (byte) 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DrawerMenuItem that = (DrawerMenuItem) o;

        // name and logo are ignored, so two items are equal exactly when they reference the same
        // fragment class or both have none.
        return fragment != null ? fragment.equals(that.fragment) : that.fragment == null;

    }

    @Override
    public int hashCode() {
        return fragment != null ? fragment.hashCode() : 0;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other corrupts every field after the change.
     */
    private DrawerMenuItem(Parcel in) {
        this.name = in.readInt();
        this.logo = in.readInt();
        String fragmentName = in.readString();
        // A null or empty name leaves fragment null. An unknown class name is recorded and also
        // leaves it null, and reading then goes on to the flag byte.
        if (!TextUtils.isEmpty(fragmentName)) {
            try {
                fragment = Class.forName(fragmentName);
            } catch (ClassNotFoundException e) {
                FakturaApp.crashlytics.recordException(e);
                e.printStackTrace();
            }
        }
        showOnlyAfterLogin = in.readByte() == 1;
    }

    /**
     * Parcelable factory that rebuilds items from a Parcel through the private constructor.
     */
    public static final Creator<DrawerMenuItem> CREATOR = new Creator<DrawerMenuItem>() {
        @Override
        public DrawerMenuItem createFromParcel(Parcel source) {
            return new DrawerMenuItem(source);
        }

        @Override
        public DrawerMenuItem[] newArray(int size) {
            return new DrawerMenuItem[size];
        }
    };
}
