/*
 * Represents a phone-based PaymentItem in one of two modes, picked by the factories
 * paymentCellular and transferByPhone. The mode decides both the label from getTypeName and the
 * form fragment from getFormFragment, which receives the stored phone number. The display name is
 * composed once in the constructor and parceled as is.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.fragment.ServicePaymentFragment;
import ru.taltavia.faktura.multibank.ui.fragment.TransferByPhoneFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class PaymentContact implements PaymentItem {

    /**
     * The factories set only these two values; getTypeName and getFormFragment test for
     * TYPE_TRANSFER_BY_PHONE and treat anything else as cellular payment.
     */
    private static final int TYPE_PAYMENT_CELLULAR = 0;
    private static final int TYPE_TRANSFER_BY_PHONE = 1;
    public static final Parcelable.Creator<PaymentContact> CREATOR = new Parcelable.Creator<PaymentContact>() {
        @Override
        public PaymentContact createFromParcel(Parcel in) {
            return new PaymentContact(in);
        }

        @Override
        public PaymentContact[] newArray(int size) {
            return new PaymentContact[size];
        }
    };
    private int type;
    private String name;
    private String phoneNumber;

    public static PaymentContact paymentCellular(String contactName, String phoneNumber) {
        return new PaymentContact(TYPE_PAYMENT_CELLULAR, contactName, phoneNumber);
    }

    public static PaymentContact transferByPhone(String contactName, String phoneNumber) {
        return new PaymentContact(TYPE_TRANSFER_BY_PHONE, contactName, phoneNumber);
    }

    private PaymentContact(int type, String contactName, String phoneNumber) {
        this.type = type;
        // Appends the number when present: "Home" and "123" give "Home: 123", while an empty or
        // null number leaves just "Home".
        this.name = !TextUtils.isEmpty(phoneNumber) ? contactName + ": " + phoneNumber : contactName;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String getId() {
        // Always null for this type of item.
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTypeName() {
        // Reads the string through the application context from FakturaApp, not through a caller
        // context.
        Context context = FakturaApp.getContext();
        return context.getString(type == TYPE_TRANSFER_BY_PHONE ? R.string.transfer_to_other_by_phone
                : R.string.pay_phone);
    }

    @Override
    public Fragment getFormFragment() {
        Fragment f;
        if (type == TYPE_TRANSFER_BY_PHONE) {
            f = TransferByPhoneFragment.newInstance(phoneNumber);
        } else {
            f = ServicePaymentFragment.newInstanceWithPhone(FakturaApp.getContext(), phoneNumber);
        }
        return f;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.name);
        dest.writeString(this.phoneNumber);
    }

    /**
     * Restores the already composed name, so the constructor's formatting is not repeated.
     */
    private PaymentContact(Parcel in) {
        this.type = in.readInt();
        this.name = in.readString();
        this.phoneNumber = in.readString();
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface TypeMode {
    }
}
