/*
 * Builds a user's identity, session and contact fields from a JSON object through parse, and
 * passes them between Android components as a Parcelable. Each parse also copies the phone into
 * the static USER_PHONE, so the last parsed user sets that shared value. The write and read sides
 * of the Parcel must handle the fields in the same order.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class User implements Parcelable {
    private String userId;
    private String userRegNumber;
    private String sessionUuid;
    private String name;
    private String firstName;
    private boolean isMW;
    private String phone;

    public static String USER_PHONE;

    public static User parse(JSONObject juser) {
        User user = new User();
        // A null object gives a User with null strings and isMW false, and leaves USER_PHONE
        // unchanged.
        if (juser == null) {
            return user;
        }

        user.userId = JsonParser.getNullableString(juser, "userId", null);
        user.userRegNumber = JsonParser.getNullableString(juser, "regNumber", null);
        user.sessionUuid = JsonParser.getNullableString(juser, "sessionUuid", null);
        user.name = JsonParser.getNullableString(juser, "name");
        user.firstName = JsonParser.getNullableString(juser, "firstName");
        // optBoolean gives false when the key is missing, and optString gives an empty string. So
        // phone is never null after parsing a non-null object.
        user.isMW = juser.optBoolean("isMW");
        user.phone = juser.optString("phone");
        USER_PHONE = user.phone;
        return user;
    }

    private User() {
    }

    public String getUserId() {
        return userId;
    }

    public String getUserRegNumber() {
        return userRegNumber;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public boolean isMW() {
        return isMW;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(userRegNumber);
        dest.writeString(sessionUuid);
        dest.writeString(name);
        dest.writeString(firstName);
        dest.writeByte((byte) (this.isMW ? 1 : 0));
        dest.writeString((phone));
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing either side alone
     * would shift every later value into the wrong field.
     */
    private User(Parcel in) {
        userId = in.readString();
        userRegNumber = in.readString();
        sessionUuid = in.readString();
        name = in.readString();
        firstName = in.readString();
        isMW = in.readByte() == 1;
        phone = in.readString();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
