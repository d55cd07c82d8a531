/*
 * Parses a JSON object's "devices" and "otpPhones" arrays into a list of notification devices and
 * a list of phone strings, and carries the result between Android components as a Parcelable.
 * Instances come from parse or from a parcel; while parsing, every entry goes through addDevice or
 * addOtpPhone, which skip empty input and keep the current-device flag up to date. Each list stays
 * null until its first entry is added, so every accessor checks for null. The parcel constructor
 * must read the fields in the same order writeToParcel writes them: flag byte, device list, then
 * phone list.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple list of devices which user can add as devices for receiving push notifications.
 * Or phones for sending otps.
 */
public class DevicesList implements Parcelable {

    /**
     * Becomes true once any added device reports isCurrent; it is set only while parsing and
     * restored from a parcel, never recomputed.
     */
    private boolean containsThisDevice;

    private ArrayList<NotificationDevice> devices;
    private ArrayList<String> otpPhones;

    public static DevicesList parse(JSONObject json) throws JSONException {
        // A null JSON gives a null result rather than an empty list, so callers must check it.
        if (json == null) return null;

        return new DevicesList(json);
    }

    private DevicesList(JSONObject json) throws JSONException {
        JSONArray array = json.optJSONArray("devices");
        int size = (array == null) ? 0 : array.length();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                // Any null that NotificationDevice.parse returns is dropped by addDevice, so the
                // list can end up shorter than the JSON array.
                addDevice(NotificationDevice.parse(array.optJSONObject(i)));
            }
        }

        array = json.optJSONArray("otpPhones");
        size = (array == null) ? 0 : array.length();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                // getString can throw JSONException, which aborts the constructor and propagates
                // out of parse.
                addOtpPhone(array.getString(i));
            }
        }
    }

    private void addDevice(NotificationDevice device) {
        if (device == null) return;

        if (devices == null) {
            devices = new ArrayList<>();
        }
        devices.add(device);
        // The OR keeps the flag true once set: devices [current, not current] leave it true.
        containsThisDevice = containsThisDevice || device.isCurrent();
    }

    private void addOtpPhone(String phone) {
        // Null and empty phone strings are ignored.
        if (phone == null || phone.isEmpty()) return;

        if (otpPhones == null) {
            otpPhones = new ArrayList<>();
        }
        otpPhones.add(phone);
    }


    /* ********************* Parcelable implementation ************************* */

    private DevicesList(Parcel in) {
        // The byte written as 1 means true; any other value reads as false.
        containsThisDevice = in.readByte() == 1;
        devices = in.createTypedArrayList(NotificationDevice.CREATOR);
        otpPhones = in.createStringArrayList();
    }

    public static final Creator<DevicesList> CREATOR = new Creator<DevicesList>() {
        @Override
        public DevicesList createFromParcel(Parcel in) {
            return new DevicesList(in);
        }

        @Override
        public DevicesList[] newArray(int size) {
            return new DevicesList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(containsThisDevice ? (byte) 1 : (byte) 0);
        dest.writeTypedList(devices);
        dest.writeStringList(otpPhones);
    }


    /* ************************** PUBLIC API ************************************* */

    public int getSize() {
        // All OTP phones together count as one entry: 3 devices and 2 phones give a size of 4.
        return getDevicesSize() + ((hasOtpPhones()) ? 1 : 0);
    }

    public int getDevicesSize() {
        return (devices == null) ? 0 : devices.size();
    }

    public boolean hasOtpPhones() {
        return otpPhones != null && !otpPhones.isEmpty();
    }

    public boolean hasDevices() {
        return devices != null && !devices.isEmpty();
    }

    public boolean hasActivePushDevices() {
        if (devices == null || devices.isEmpty()) return false;

        for (NotificationDevice device : devices) {
            if (device.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the internal list itself, which may be null; changes made by the caller affect this
     * object.
     */
    public ArrayList<NotificationDevice> getDevices() {
        return devices;
    }

    public NotificationDevice getDevice(int position) {
        // A negative or out-of-range position returns null instead of throwing.
        return devices == null || devices.isEmpty() ||
                position < 0 || position >= devices.size() ? null : devices.get(position);
    }

    public NotificationDevice getDeviceByRef(String mdseRef) {
        if (mdseRef != null && devices != null && !devices.isEmpty()) {
            for (NotificationDevice device : devices) {
                // Calling equals on mdseRef lets devices whose ref is null pass without error.
                if (mdseRef.equals(device.getMdseRef())){
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Joins the phones with newlines, so ["a","b"] gives "a\nb"; it returns null when there are
     * none.
     */
    public String getOtpPhonesName() {
        if (otpPhones == null || otpPhones.isEmpty()) return null;

        StringBuilder result = new StringBuilder();
        for (String phone : otpPhones) {
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append(phone);
        }
        return result.toString();
    }

    //Whether this device is included in this list.
    public boolean isContainsThisDevice() {
        return containsThisDevice;
    }
}
