// Stand-in for play-services-identity's UserAddress, which no registry here serves: the card holder's address
// handed to Google Pay, kept as a Parcelable.
package com.google.android.gms.identity.intents.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class UserAddress implements Parcelable {
    private String name, countryCode, postalCode, administrativeArea, locality, address1, address2, phoneNumber;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final UserAddress address = new UserAddress();

        public Builder setName(String name) { address.name = name; return this; }
        public Builder setCountryCode(String countryCode) { address.countryCode = countryCode; return this; }
        public Builder setPostalCode(String postalCode) { address.postalCode = postalCode; return this; }
        public Builder setAdministrativeArea(String area) { address.administrativeArea = area; return this; }
        public Builder setLocality(String locality) { address.locality = locality; return this; }
        public Builder setAddress1(String address1) { address.address1 = address1; return this; }
        public Builder setAddress2(String address2) { address.address2 = address2; return this; }
        public Builder setPhoneNumber(String phoneNumber) { address.phoneNumber = phoneNumber; return this; }

        public UserAddress build() { return address; }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{name, countryCode, postalCode, administrativeArea, locality, address1, address2, phoneNumber});
    }

    public static final Creator<UserAddress> CREATOR = new Creator<UserAddress>() {
        @Override
        public UserAddress createFromParcel(Parcel in) {
            String[] f = in.createStringArray();
            return newBuilder().setName(f[0]).setCountryCode(f[1]).setPostalCode(f[2]).setAdministrativeArea(f[3])
                    .setLocality(f[4]).setAddress1(f[5]).setAddress2(f[6]).setPhoneNumber(f[7]).build();
        }

        @Override
        public UserAddress[] newArray(int size) {
            return new UserAddress[size];
        }
    };
}
