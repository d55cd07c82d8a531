/*
 * Describes one service found by a search: its identifiers, provider and account text, debt and
 * order sums, and an icon. parse fills the fields from JSON using nullable getters, so missing
 * numbers stay null instead of becoming zero. The select flag is not in the JSON. It starts false,
 * is changed through setSelect and survives parceling, which lets FoundServiceList pick out the
 * chosen entries.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class FoundService implements Parcelable {
    private Long serviceId;
    private Long instanceId;
    private String name;
    private String providerName;
    private String defaultTemplateName;
    private String accName;
    private String accNumber;
    private Double debtSum;
    private Double orderSum;
    private PfmIcon icon;

    /**
     * Selection state is kept on the object itself; parse never sets it.
     */
    private boolean select;

    /**
     * Returns null for a null object instead of an empty instance, so code that builds lists from
     * it must skip nulls. Each key is read on its own, and the icon object is passed to
     * PfmIcon.parse even when the key is missing.
     */
    public static FoundService parse(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        FoundService service = new FoundService();
        service.serviceId = JsonParser.getNullableLong(json, "serviceId");
        service.instanceId = JsonParser.getNullableLong(json, "instanceId");
        service.name = JsonParser.getNullableString(json, "name");
        service.providerName = JsonParser.getNullableString(json, "providerName");
        service.defaultTemplateName = JsonParser.getNullableString(json, "defaultTemplateName");
        service.accName = JsonParser.getNullableString(json, "accName");
        service.accNumber = JsonParser.getNullableString(json, "accNumber");
        service.debtSum = JsonParser.getNullableDouble(json, "debtSum");
        service.orderSum = JsonParser.getNullableDouble(json, "orderSum");
        service.icon = PfmIcon.parse(json.optJSONObject("icon"));
        return service;
    }

    /**
     * Private, so instances come only from parse or from a Parcel.
     */
    private FoundService() {
    }

    /**
     * Boxed numbers use readValue, so a null written by writeValue comes back as null rather than
     * 0. A null class loader is enough for these platform types. The read order must match
     * writeToParcel field for field.
     */
    protected FoundService(Parcel in) {
        serviceId = (Long) in.readValue(null);
        instanceId = (Long) in.readValue(null);
        name = in.readString();
        providerName = in.readString();
        defaultTemplateName = in.readString();
        accName = in.readString();
        accNumber = in.readString();
        debtSum = (Double) in.readValue(null);
        orderSum = (Double) in.readValue(null);
        icon = in.readParcelable(PfmIcon.class.getClassLoader());
        // Only a byte equal to 1 counts as selected, matching the 1 or 0 that writeToParcel
        // writes.
        select = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(serviceId);
        dest.writeValue(instanceId);
        dest.writeString(name);
        dest.writeString(providerName);
        dest.writeString(defaultTemplateName);
        dest.writeString(accName);
        dest.writeString(accNumber);
        dest.writeValue(debtSum);
        dest.writeValue(orderSum);
        dest.writeParcelable(icon, flags);
        dest.writeByte(select ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FoundService> CREATOR = new Creator<FoundService>() {
        @Override
        public FoundService createFromParcel(Parcel in) {
            return new FoundService(in);
        }

        @Override
        public FoundService[] newArray(int size) {
            return new FoundService[size];
        }
    };

    public String getName() {
        return name;
    }

    /**
     * Uses the number alone when the account name is null or empty. Otherwise it joins name and
     * number with one space, so name "Salary" and number "4081" give "Salary 4081".
     */
    public String getAccount() {
        return TextUtils.isEmpty(accName) ? accNumber : accName + " " + accNumber;
    }

    public String getProviderName() {
        return providerName;
    }

    public Double getDebtSum() {
        return debtSum;
    }

    public Double getOrderSum() {
        return orderSum;
    }

    public PfmIcon getIcon() {
        return icon;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public Long getServiceId() {
        return serviceId;
    }

    public Long getInstanceId() {
        return instanceId;
    }

    public String getDefaultTemplateName() {
        return defaultTemplateName;
    }

    public String getAccNumber() {
        return accNumber;
    }
}
