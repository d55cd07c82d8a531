/*
 * Models one cheque parsed from a server JSON object: a date, a status and three optional amounts,
 * with Parcelable support so it can travel between Android components. AdmitadCheque.parse builds
 * the cheque and calls Status.parse on the nested status object, which maps its code text to a
 * StatusCode through StatusCode.getStatus. StatusCode carries a drawable and a color resource that
 * StateView reads through IStateCode, while Status exposes a comment and a code through IState.
 * Parcel reading and writing must keep the same field order in both directions.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.ui.view.StateView;

public class AdmitadCheque implements Parcelable {
    private String date;
    private Status status;
    /**
     * Boxed so each amount can be null; writeToParcel records that with a flag byte before the
     * value.
     */
    private Double amount;
    private Double amountForRepayment;
    private Double amountRepayment;

    /**
     * Returns null for a null object, so callers must handle a missing cheque; AdmitadChequeList
     * drops such entries.
     */
    public static AdmitadCheque parse(JSONObject json) {
        if (json == null) return null;
        return new AdmitadCheque(json);
    }

    protected AdmitadCheque(JSONObject json) {
        date = JsonParser.getNullableString(json, "date");
        // optJSONObject yields null when the key is missing or is not an object, and Status.parse
        // then returns null, so status may be null.
        status = Status.parse(json.optJSONObject("status"));
        amount = JsonParser.getNullableDouble(json, "amount");
        amountForRepayment = JsonParser.getNullableDouble(json, "amountForRepayment");
        amountRepayment = JsonParser.getNullableDouble(json, "amountRepayment");
    }

    public String getDate() {
        return date;
    }

    public Status getStatus() {
        return status;
    }

    public Double getAmount() {
        return amount;
    }

    public Double getAmountForRepayment() {
        return amountForRepayment;
    }

    public Double getAmountRepayment() {
        return amountRepayment;
    }

    /**
     * Each constant pairs a status icon with a color resource; getStatus matches server codes
     * against the constant names.
     */
    public enum StatusCode implements StateView.IStateCode {
        SUCCESSES(R.drawable.ic_status_success_detail, R.color.credit_color),
        PROCESSED(R.drawable.ic_status_processing_detail, R.color.positive_sum),
        FAILED(R.drawable.ic_status_return_detail, R.color.debit_color);

        private int res;
        private int color;

        StatusCode(int res, int color) {
            this.res = res;
            this.color = color;
        }

        @Override
        public int getRes() {
            return res;
        }

        @Override
        public int getColor() {
            return color;
        }

        /**
         * Only the input is upper-cased before it is compared with each constant's name, so
         * "processed" gives PROCESSED. Null, empty or unknown codes give null rather than an
         * error.
         */
        public static StatusCode getStatus(String code) {
            if (TextUtils.isEmpty(code)) return null;
            for (StatusCode status : StatusCode.values()) {
                if (code.toUpperCase().equals(status.toString())) return status;
            }
            return null;
        }
    }

    public static class Status implements Parcelable, StateView.IState {
        private String comment;
        private StatusCode code;

        /**
         * Returns null for a null object; otherwise yields a Status whose code is null if the
         * server code is missing or unknown.
         */
        public static Status parse(JSONObject json) {
            if (json == null) return null;
            Status status = new Status();
            status.comment = JsonParser.getNullableString(json, "comment");
            status.code = StatusCode.getStatus(JsonParser.getNullableString(json, "code"));
            return status;
        }

        @Override
        public String getComment() {
            return comment;
        }

        @Override
        public StatusCode getStateCode() {
            return code;
        }

        private Status() {
        }

        /**
         * Reads the fields in the order writeToParcel writes them; the code comes back through
         * getStatus, which accepts the stored upper-case name.
         */
        protected Status(Parcel in) {
            comment = in.readString();
            code = StatusCode.getStatus(in.readString());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(comment);
            // Stores the constant name, or null for no code, which getStatus turns back into null
            // on reading.
            dest.writeString(code == null ? null : code.name());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Status> CREATOR = new Creator<Status>() {
            @Override
            public Status createFromParcel(Parcel in) {
                return new Status(in);
            }

            @Override
            public Status[] newArray(int size) {
                return new Status[size];
            }
        };

    }

    /**
     * Must read in exactly the order writeToParcel writes: date, status, then for each amount a
     * presence byte followed by the double only when that byte is 1.
     */
    protected AdmitadCheque(Parcel in) {
        date = in.readString();
        status = in.readParcelable(Status.class.getClassLoader());
        if (in.readByte() == 0) {
            amount = null;
        } else {
            amount = in.readDouble();
        }
        if (in.readByte() == 0) {
            amountForRepayment = null;
        } else {
            amountForRepayment = in.readDouble();
        }
        if (in.readByte() == 0) {
            amountRepayment = null;
        } else {
            amountRepayment = in.readDouble();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeParcelable(status, flags);
        // A lone 0 byte marks null, because a primitive double cannot carry null; e.g. an amount
        // of 250.5 is written as byte 1 then 250.5, while a null amount is a single 0 byte.
        if (amount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(amount);
        }
        if (amountForRepayment == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(amountForRepayment);
        }
        if (amountRepayment == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(amountRepayment);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdmitadCheque> CREATOR = new Creator<AdmitadCheque>() {
        @Override
        public AdmitadCheque createFromParcel(Parcel in) {
            return new AdmitadCheque(in);
        }

        @Override
        public AdmitadCheque[] newArray(int size) {
            return new AdmitadCheque[size];
        }
    };
}
