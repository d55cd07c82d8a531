/*
 * Holds one subscription taken from a JSON object: its id, subscriber name, accrued amount, and
 * subscriber id and type. The JSON constructor reads each field, using a default of 0 or null when
 * a field is absent. The object travels between components as a Parcelable with the fields in a
 * fixed order.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class Subscription implements Parcelable {
    private long subscriptionId;
    private String abonentName;
    private BigDecimal accruedAmount;
    private String abonentId;
    private String abonentTypeId;

    public Subscription(JSONObject json) {
        // A missing id becomes 0, and SubscriptionNotificationService drops subscriptions with
        // that id.
        subscriptionId = json.optLong("subscriptionId", 0);
        abonentName = JsonParser.getNullableString(json, "abonentName");
        // The amount stays a BigDecimal and is parcelled with writeSerializable, since Parcel has
        // no BigDecimal writer.
        accruedAmount = JsonParser.getNullableBigDecimal(json, "accruedAmount");
        abonentId = JsonParser.getNullableString(json, "abonentId");
        abonentTypeId = JsonParser.getNullableString(json, "abonentTypeId");
    }

    public long getSubscriptionId() {
        return subscriptionId;
    }

    public BigDecimal getAccruedAmount() {
        return accruedAmount;
    }

    public String getAbonentName() {
        return abonentName;
    }

    /**
     * Joins the type and the id with one space; for example, type "A" and id "12" give "A 12", and
     * a null part appears as the text null.
     */
    public String formatAbonent() {
        return abonentTypeId + " " + abonentId;
    }

    /**
     * Fields are read in the order writeToParcel writes them, with the amount read as a serialized
     * object.
     */
    protected Subscription(Parcel in) {
        subscriptionId = in.readLong();
        abonentName = in.readString();
        accruedAmount = (BigDecimal) in.readSerializable();
        abonentId = in.readString();
        abonentTypeId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(subscriptionId);
        dest.writeString(abonentName);
        dest.writeSerializable(accruedAmount);
        dest.writeString(abonentId);
        dest.writeString(abonentTypeId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Subscription> CREATOR = new Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel in) {
            return new Subscription(in);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };
}
