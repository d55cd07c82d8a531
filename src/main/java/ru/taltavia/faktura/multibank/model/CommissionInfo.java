/*
 * Wraps an optional commission amount read from JSON and renders it as user-facing text: either
 * the formatted amount in RUB or a message that no commission is charged. It can also travel
 * through a Parcel.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.FakturaApp;

import static ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser.getNullableDouble;
import static ru.taltavia.faktura.multibank.model.Currency.RUB;
import static ru.taltavia.faktura.multibank.util.NumberUtils.formatSum;

public class CommissionInfo implements Parcelable {

    public final static Parcelable.Creator<CommissionInfo> CREATOR = new Parcelable.Creator<CommissionInfo>() {
        @Override
        public CommissionInfo createFromParcel(final Parcel in) {
            return new CommissionInfo(in);
        }

        @Override
        public CommissionInfo[] newArray(final int size) {
            return new CommissionInfo[size];
        }
    };
    /**
     * Null when the JSON was null or had no commission value.
     */
    private Double commission;

    public CommissionInfo(final JSONObject json) {
        if (json != null) {
            commission = getNullableDouble(json, "commission");
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Zero is treated like absence, so 0.0 shows the not-charged message. A value of 12.5
        // shows commission_value filled with formatSum(12.5), a space and RUB formatted by
        // SumTextView.formatCurrency. Both branches need FakturaApp.getContext() to be available.
        if (commission != null && commission != 0) {
            return FakturaApp.getContext().getString(
                    R.string.commission_value, formatSum(commission) + " "
                            + SumTextView.formatCurrency(RUB, false));
        }
        return FakturaApp.getContext().getString(R.string.pay_commission_is_not_charged);
    }

    // Parcelable part
    protected CommissionInfo(final Parcel in) {
        // A leading byte of 0 restores null; otherwise the double follows, mirroring
        // writeToParcel.
        if (in.readByte() == 0) {
            commission = null;
        } else {
            commission = in.readDouble();
        }
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        if (commission == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(commission);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
