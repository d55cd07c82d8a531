/*
 * Holds an editable copy of a template's name, SMS code and auto-payment, plus three Boolean flags
 * saying which of them changed. fromTemplate snapshots a Template, and the setters then change the
 * copy, creating an AutoPay on first use. needSendToRequest compares the copy with the template
 * and records each difference in the flags. mergeWithTemplate then writes only the flagged parts
 * back, so it must run after needSendToRequest. The flags are parceled along with the data, so a
 * restored object keeps them.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.util.StringUtils;

public class TemplateServiceSettings implements Parcelable {
    private long templateId;
    private String name;
    private String smsCode;
    private AutoPay autoPay;
    private Boolean changeName;
    private Boolean changeSmsCode;
    private Boolean changeAutoPay;

    /**
     * autoPay is the same object that the template's settings return, not a copy, so changes made
     * to it through this object are also visible through the template; it stays null when the
     * template has no settings.
     */
    public static TemplateServiceSettings fromTemplate(Template template) {
        TemplateServiceSettings srv = new TemplateServiceSettings();
        srv.templateId = template.getTemplateId();
        srv.name = template.getName();
        srv.smsCode = template.getSmsCode();
        TemplateSettings settings = template.getSettings();
        if(settings != null) {
            srv.autoPay = settings.getAutoPay();
        }
        return srv;
    }

    /**
     * Copies only templateId and a clone of autoPay. Name, SMS code and all change flags stay
     * null, so the copy carries just the auto-payment part.
     */
    public static TemplateServiceSettings cloneForAutoPay(TemplateServiceSettings src) {
        TemplateServiceSettings clone = new TemplateServiceSettings();
        clone.templateId = src.templateId;
        if(src.autoPay != null) {
            clone.autoPay = src.autoPay.clone();
        }
        return clone;
    }

    /**
     * Leaves every field null and templateId 0 until the fields are set.
     */
    public TemplateServiceSettings() {

    }

    /**
     * Precondition: the flags must already be set by needSendToRequest or restored from a parcel,
     * because each Boolean is unboxed here and a null flag throws NullPointerException. An
     * auto-payment change is skipped when the template has no settings.
     */
    public void mergeWithTemplate(Template template) {
        if(changeName) {
            template.setName(name);
        }
        if(changeSmsCode) {
            template.setSmsCode(smsCode);
        }
        if(changeAutoPay) {
            if(template.getSettings() != null) {
                template.getSettings().setAutoPay(autoPay);
            }
        }
    }

    /**
     * Sets the three flags as a side effect and returns true if any of them is set; each flag is
     * the negation of its comparison result. Example: if only the name was edited, changeName is
     * true, the other two are false, and the result is true. A template without settings is
     * compared as if its AutoPay were null.
     */
    public boolean needSendToRequest(Template template) {
        changeName = !StringUtils.compare(name, template.getName());
        changeSmsCode = !StringUtils.compare(smsCode, template.getSmsCode());
        TemplateSettings settings = template.getSettings();
        AutoPay autoPayOrig = settings == null ? null : settings.getAutoPay();
        changeAutoPay = !AutoPay.compare(autoPay, autoPayOrig);
        return changeName || changeSmsCode || changeAutoPay;
    }

    public long getTemplateId() {
        return templateId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public AutoPay getAutoPay() {
        return autoPay;
    }

    public void setAutoPay(AutoPay autoPay) {
        this.autoPay = autoPay;
    }

    /**
     * False when no AutoPay exists yet.
     */
    public boolean isAutoPayActive() {
        return autoPay != null && autoPay.isActive();
    }

    /**
     * The auto-payment setters each create an empty AutoPay on first use so a schedule can be
     * built one field at a time, while the getters just return null.
     */
    public void setAutoPayActive(boolean active) {
        if (autoPay == null) {
            autoPay = new AutoPay();
        }
        autoPay.setActive(active);
    }

    public String getAutoPayPeriodBegin() {
        return autoPay == null ? null : autoPay.getPeriodBegin();
    }

    public void setAutoPayPeriodBegin(String autoPayPeriodBegin) {
        if (autoPay == null) {
            autoPay = new AutoPay();
        }
        autoPay.setPeriodBegin(autoPayPeriodBegin);
    }

    public void setAutoPayPeriodEnd(String autoPayPeriodEnd) {
        if (autoPay == null) {
            autoPay = new AutoPay();
        }
        autoPay.setPeriodEnd(autoPayPeriodEnd);
    }

    public String getAutoPayPeriodEnd() {
        return autoPay == null ? null : autoPay.getPeriodEnd();
    }

    /**
     * Sets the period type and its day list together in one call.
     */
    public void setAutoPayPeriodType(String autoPayPeriodType, ArrayList<Integer> periodDays) {
        if (autoPay == null) {
            autoPay = new AutoPay();
        }
        autoPay.setPeriodType(autoPayPeriodType);
        autoPay.setPeriodDays(periodDays);
    }

    /**
     * Returns the enum constant name, or null when there is no AutoPay or it has no period type.
     */
    public String getAutoPayPeriodType() {
        AutoPay.PeriodType periodType = autoPay == null ? null : autoPay.getPeriodType();
        return periodType != null ? periodType.name() : null;
    }

    public ArrayList<Integer> getPeriodDays() {
        return autoPay == null ? null : autoPay.getPeriodDays();
    }

    public void setPeriodDays(ArrayList<Integer> periodDays) {
        if (autoPay == null) {
            autoPay = new AutoPay();
        }
        autoPay.setPeriodDays(periodDays);
    }

    public NextAutoPayments getNextAutoPayments() {
        return autoPay == null ? null : autoPay.getNextAutoPayments();
    }

    public void setNextAutoPayments(NextAutoPayments nextAutoPayments) {
        if (autoPay == null) {
            autoPay = new AutoPay();
        }
        autoPay.setNextAutoPayments(nextAutoPayments);
    }

    /**
     * Parcelable
     */

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order writeToParcel writes. The flags go through readValue, so flags that
     * were never set come back as null.
     */
    protected TemplateServiceSettings(Parcel in) {
        templateId = in.readLong();
        name = in.readString();
        smsCode = in.readString();
        autoPay = in.readParcelable(AutoPay.class.getClassLoader());
        changeName = (Boolean) in.readValue(Boolean.class.getClassLoader());
        changeSmsCode = (Boolean) in.readValue(Boolean.class.getClassLoader());
        changeAutoPay = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(templateId);
        dest.writeString(name);
        dest.writeString(smsCode);
        dest.writeParcelable(autoPay, flags);
        dest.writeValue(changeName);
        dest.writeValue(changeSmsCode);
        dest.writeValue(changeAutoPay);
    }

    @SuppressWarnings("unused")
    public static final Creator<TemplateServiceSettings> CREATOR = new Creator<TemplateServiceSettings>() {
        @Override
        public TemplateServiceSettings createFromParcel(Parcel in) {
            return new TemplateServiceSettings(in);
        }

        @Override
        public TemplateServiceSettings[] newArray(int size) {
            return new TemplateServiceSettings[size];
        }
    };
}
