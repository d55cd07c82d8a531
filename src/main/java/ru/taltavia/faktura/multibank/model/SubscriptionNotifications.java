/*
 * Models notification settings grouped by service, read from a JSON object: a last-update time, an
 * SMS flag, and services that each hold their subscriptions. The outer constructor builds each
 * service through the nested class's private constructor. That constructor builds Subscription
 * objects and keeps only those with a non-zero id. Services act as expandable groups whose
 * children are the subscriptions, and hasSubscriptions checks whether any group has children. Both
 * levels are Parcelable and read their fields in the order they write them.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.ui.inner.expandablerecyclerview.models.ExpandableGroup;

public class SubscriptionNotifications implements Parcelable {
    private String lastUpdateTimeMsk;
    private boolean notificationBySMS;
    private List<SubscriptionNotificationService> services;

    public SubscriptionNotifications(JSONObject json) {
        // With a null object, every field keeps its default, so services stays null and
        // hasSubscriptions returns false.
        if (json == null) return;
        lastUpdateTimeMsk = JsonParser.getNullableString(json, "lastUpdateTimeMsk");
        notificationBySMS = json.optBoolean("notificationBySMS");

        JSONArray jsonServicesArray = json.optJSONArray("services");

        // A missing array gives an empty, non-null services list.
        int count = jsonServicesArray == null ? 0 : jsonServicesArray.length();
        services = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            JSONObject jsonService = jsonServicesArray.optJSONObject(i);
            // Non-object entries are skipped, but every object becomes a service even when its id
            // is 0, because this path uses the constructor rather than parse.
            SubscriptionNotificationService service = jsonService == null
                    ? null
                    : new SubscriptionNotificationService(jsonService);
            if (service != null) {
                services.add(service);
            }
        }
    }

    protected SubscriptionNotifications(Parcel in) {
        lastUpdateTimeMsk = in.readString();
        // The flag is one byte written as 1 or 0, and any non-zero byte reads back as true.
        notificationBySMS = in.readByte() != 0;
        services = in.createTypedArrayList(SubscriptionNotificationService.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lastUpdateTimeMsk);
        dest.writeByte((byte) (notificationBySMS ? 1 : 0));
        dest.writeTypedList(services);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SubscriptionNotifications> CREATOR = new Creator<SubscriptionNotifications>() {
        @Override
        public SubscriptionNotifications createFromParcel(Parcel in) {
            return new SubscriptionNotifications(in);
        }

        @Override
        public SubscriptionNotifications[] newArray(int size) {
            return new SubscriptionNotifications[size];
        }
    };

    /**
     * One service with its subscriptions, used as an expandable group whose children are those
     * subscriptions.
     */
    public static class SubscriptionNotificationService implements Parcelable, ExpandableGroup {
        private long serviceId;
        private String serviceCode;
        private String serviceName;
        private List<Subscription> subscriptions;

        /**
         * Expects a non-null object; both callers check for null before calling.
         */
        private SubscriptionNotificationService(JSONObject json) {
            serviceId = json.optLong("serviceId", 0);
            serviceCode = JsonParser.getNullableString(json, "serviceCode");
            serviceName = JsonParser.getNullableString(json, "serviceName");

            JSONArray jsonSubscriptions = json.optJSONArray("subscriptions");

            int count = jsonSubscriptions == null ? 0 : jsonSubscriptions.length();
            subscriptions = new ArrayList<>(count);

            for (int i = 0; i < count; i++) {
                JSONObject jsonSubscription = jsonSubscriptions.optJSONObject(i);
                Subscription subscription = jsonSubscription == null ? null : new Subscription(jsonSubscription);
                // Subscriptions whose id is missing or 0 are dropped; for example, ids 5, 0 and 7
                // keep two entries.
                if (subscription != null && subscription.getSubscriptionId() != 0) {
                    subscriptions.add(subscription);
                }
            }
        }

        /**
         * The group's child count is the number of kept subscriptions, or 0 when the list is null.
         */
        @Override
        public int getChildCount() {
            return subscriptions == null ? 0 : subscriptions.size();
        }

        public String getServiceCode() {
            return serviceCode;
        }

        public String getServiceName() {
            return serviceName;
        }

        public List<Subscription> getSubscriptions() {
            return subscriptions;
        }

        /**
         * Unlike the outer constructor's path, this returns null for a null object or for a
         * service whose id is missing or 0.
         */
        public static SubscriptionNotificationService parse(JSONObject json) {
            if (json == null) return null;
            SubscriptionNotificationService service = new SubscriptionNotificationService(json);
            if (service.serviceId == 0) return null;
            return service;
        }

        protected SubscriptionNotificationService(Parcel in) {
            serviceId = in.readLong();
            serviceCode = in.readString();
            serviceName = in.readString();
            // Read in the order writeToParcel writes them: the id, the code, the name, then the
            // subscriptions.
            subscriptions = in.createTypedArrayList(Subscription.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(serviceId);
            dest.writeString(serviceCode);
            dest.writeString(serviceName);
            dest.writeTypedList(subscriptions);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<SubscriptionNotificationService> CREATOR = new Creator<SubscriptionNotificationService>() {
            @Override
            public SubscriptionNotificationService createFromParcel(Parcel in) {
                return new SubscriptionNotificationService(in);
            }

            @Override
            public SubscriptionNotificationService[] newArray(int size) {
                return new SubscriptionNotificationService[size];
            }
        };
    }

    public String getLastUpdateTimeMsk() {
        return lastUpdateTimeMsk;
    }

    public boolean isNotificationBySMS() {
        return notificationBySMS;
    }

    /**
     * Changes only this object's flag, which a later writeToParcel then carries.
     */
    public void setNotificationBySMS(boolean notificationBySMS) {
        this.notificationBySMS = notificationBySMS;
    }

    public List<SubscriptionNotificationService> getServices() {
        return services;
    }

    /**
     * True as soon as one service has at least one subscription; false for a null or empty list or
     * when no service has any.
     */
    public boolean hasSubscriptions() {
        if (services == null) return false;
        for (SubscriptionNotificationService service : services) {
            if (service.getChildCount() > 0) {
                return true;
            }
        }
        return false;
    }
}
