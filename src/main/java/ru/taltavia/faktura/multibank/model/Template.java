/*
 * Models a saved payment template: an Order built from server JSON plus its own id, name, icon,
 * color, SMS code, permission settings and two optional sums. parse builds the object and keeps it
 * only when the Order part recognised a form type. The JSON constructor turns raw strings into a
 * display color and a drawable id once, and the parcel constructor and writeToParcel carry those
 * resolved values. TemplateServiceSettings reads the name, SMS code and settings from here and
 * writes edits back through setName, setSmsCode and the settings' setAutoPay.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class Template extends Order implements PaymentItem {
    private long id;
    private String name;
    private String iconType;

    private String smsCode;
    private int color;
    private int iconId;

    private TemplateSettings settings;

    private Double debtSum;
    private Double orderSum;

    /**
     * Returns null for null JSON and also when the Order constructor left orderFormType null, so
     * callers get either a template with a form type or nothing.
     */
    public static Template parse(JSONObject jtemplate) {
        if (jtemplate == null)
            return null;

        Template template = new Template(jtemplate);
        return template.orderFormType != null ? template : null;
    }

    protected Template(JSONObject jTemplate) {
        super(jTemplate);
        id = jTemplate.optLong("id");
        name = JsonParser.getNullableString(jTemplate, "name");
        // iconType is stored after formatResourceName, so getTemplateIconType returns the
        // formatted value and iconId is resolved from that same value.
        iconType = UiUtils.formatResourceName(JsonParser.getNullableString(jTemplate, "iconType"));
        this.color = UiUtils.getColor(JsonParser.getNullableString(jTemplate, "color"), UiUtils.TEMPLATE_OTHERS_COLOR);
        this.iconId = UiUtils.getImage(iconType);
        this.smsCode = JsonParser.getNullableString(jTemplate, "smsCode");
        // settings stays null when the JSON has no "settings" object; isEditable and
        // getIconId-style callers of getSettings must allow for that.
        settings = TemplateSettings.parse(jTemplate.optJSONObject("settings"));
        // Both sums are boxed so an absent key stays null rather than becoming 0, and
        // writeValue/readValue keep that null across parceling.
        debtSum = JsonParser.getNullableDouble(jTemplate, "debtSum");
        orderSum = JsonParser.getNullableDouble(jTemplate, "orderSum");
    }

    /**
     * False when there are no settings; otherwise true if the settings grant any change or delete
     * permission.
     */
    public boolean isEditable() {
        return settings != null && settings.isEditable();
    }

    public TemplateSettings getSettings() {
        return settings;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public int getIconId() {
        // An iconId of 0 means no drawable was found for iconType, and the generic template_others
        // drawable is shown instead.
        return iconId == 0 ? R.drawable.template_others : iconId;
    }

    public int getColor() {
        return color;
    }

    @Override
    public String getId() {
        // Built by string concatenation, e.g. id 42 gives "42"; a missing JSON id is parsed as 0
        // and gives "0".
        return "" + id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getTemplateName() {
        return name;
    }

    @Override
    public String getTypeName() {
        // Uses the application-wide context, not a caller-supplied one.
        return FakturaApp.getContext().getString(R.string.template);
    }

    @Override
    public String getTemplateIconType() {
        return iconType;
    }

    @Override
    public Long getTemplateId() {
        // Autoboxes the primitive id, so the result is never null.
        return id;
    }

    public Double getDebtSum() {
        return debtSum;
    }

    public Double getOrderSum() {
        return orderSum;
    }

    /*
    Parcelable
     */

    protected Template(Parcel in) {
        // Must read exactly what writeToParcel writes: the Order part first, then these fields in
        // the same order; moving any one field shifts all later reads.
        super(in);
        id = in.readLong();
        name = in.readString();
        iconType = in.readString();
        color = in.readInt();
        iconId = in.readInt();
        smsCode = in.readString();
        settings = in.readParcelable(TemplateSettings.class.getClassLoader());
        debtSum = (Double) in.readValue(null);
        orderSum = (Double) in.readValue(null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(iconType);
        dest.writeInt(color);
        dest.writeInt(iconId);
        dest.writeString(smsCode);
        dest.writeParcelable(settings, flags);
        dest.writeValue(debtSum);
        dest.writeValue(orderSum);
    }

    @Override
    public long getPfmOperationId() {
        // Templates always report 0 as their operation id.
        return 0;
    }

    public static final Creator<Template> CREATOR = new Creator<Template>() {
        @Override
        public Template createFromParcel(Parcel in) {
            return new Template(in);
        }

        @Override
        public Template[] newArray(int size) {
            return new Template[size];
        }
    };


}
