/*
 * Holds the permissions the server grants for one template (rename, change SMS code, change
 * schedule, delete) and the template's current auto-payment. The data is parsed from the
 * template's "settings" JSON object and is parcelable. Template uses it to decide isEditable, and
 * TemplateServiceSettings reads and replaces its autoPay. It also exposes three of the flags to
 * TemplateSettingsControl.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.model.forms.TemplateSettingsControl;

public class TemplateSettings implements Parcelable, TemplateSettingsControl.EnabledSettings {
    private boolean canChangeName;
    private boolean canChangeSmsCode;
    private boolean canChangeSchedule;
    private AutoPay autoPay;
    private boolean canDelete;

    /**
     * Returns null for a missing settings object, which is why Template.settings may be null.
     */
    public static TemplateSettings parse(JSONObject jsettings) {
        if (jsettings == null) {
            return null;
        }
        return new TemplateSettings(jsettings);
    }

    private TemplateSettings(JSONObject jsettings) {
        // optBoolean yields false for a missing or non-boolean key, so any permission the server
        // leaves out counts as denied.
        canChangeName = jsettings.optBoolean("canChangeName");
        canChangeSmsCode = jsettings.optBoolean("canChangeSmsCode");
        canChangeSchedule = jsettings.optBoolean("canChangeSchedule");
        // optJSONObject passes null to AutoPay.parse when the key is missing.
        autoPay = AutoPay.parse(jsettings.optJSONObject("autoPay"));
        canDelete = jsettings.optBoolean("canDelete");
    }

    /**
     * True if at least one permission is granted, delete included; the autoPay value plays no
     * part.
     */
    public boolean isEditable() {
        return canChangeName || canChangeSmsCode || canChangeSchedule || canDelete;
    }

    @Override
    public boolean isCanChangeName() {
        return canChangeName;
    }

    @Override
    public boolean isCanChangeSmsCode() {
        return canChangeSmsCode;
    }

    @Override
    public boolean isCanChangeSchedule() {
        return canChangeSchedule;
    }

    public AutoPay getAutoPay() {
        return autoPay;
    }

    /**
     * TemplateServiceSettings.mergeWithTemplate calls this to store an edited auto-payment.
     */
    public void setAutoPay(AutoPay autoPay) {
        this.autoPay = autoPay;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each boolean is one byte, nonzero meaning true. The read order must match writeToParcel,
     * with autoPay between the schedule and delete flags.
     */
    protected TemplateSettings(Parcel in) {
        canChangeName = in.readByte() != 0;
        canChangeSmsCode = in.readByte() != 0;
        canChangeSchedule = in.readByte() != 0;
        autoPay = in.readParcelable(AutoPay.class.getClassLoader());
        canDelete = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (canChangeName ? 1 : 0));
        dest.writeByte((byte) (canChangeSmsCode ? 1 : 0));
        dest.writeByte((byte) (canChangeSchedule ? 1 : 0));
        dest.writeParcelable(autoPay, flags);
        dest.writeByte((byte) (canDelete ? 1 : 0));
    }

    public static final Creator<TemplateSettings> CREATOR = new Creator<TemplateSettings>() {
        @Override
        public TemplateSettings createFromParcel(Parcel in) {
            return new TemplateSettings(in);
        }

        @Override
        public TemplateSettings[] newArray(int size) {
            return new TemplateSettings[size];
        }
    };
}
