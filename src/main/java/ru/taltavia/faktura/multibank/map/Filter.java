/*
 * Holds the criteria a map screen filters points by, and carries them between Android components
 * as a Parcel. Most fields are plain strings with getters and setters. The category id can only be
 * set through the two-argument constructor, and the default constructor leaves everything null.
 * The work-time choice is an enum whose constants each carry a string resource id for their label.
 * Reading a Filter back from a Parcel depends on the field order matching the order used when
 * writing it.
 */
package ru.taltavia.faktura.multibank.map;

import android.os.Parcel;
import android.os.Parcelable;

import ru.taltavia.faktura.multibank.R;

public class Filter implements Parcelable {


    private String pageName;
    private String bic;
    private String type;
    private String services;
    private String currencies;
    private String categoryId;
    private WorkTime workTime;
    private long customTime;

    public Filter() {
    }

    public Filter(String pageName, String categoryId) {
        this.pageName = pageName;
        // There is no setter for categoryId, so this constructor is the only place it gets a
        // value.
        this.categoryId = categoryId;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getBic() {
        return bic;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getServices() {
        return services;
    }

    public void setServices(String services) {
        this.services = services;
    }

    public String getCurrencies() {
        return currencies;
    }

    public void setCurrencies(String currencies) {
        this.currencies = currencies;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public WorkTime getWorkTime() {
        return workTime;
    }

    public void setWorkTime(WorkTime workTime) {
        this.workTime = workTime;
    }

    public long getCustomTime() {
        return customTime;
    }

    public void setCustomTime(long customTime) {
        this.customTime = customTime;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering either method
     * shifts every later value into the wrong field.
     */
    protected Filter(Parcel in) {
        pageName = in.readString();
        bic = in.readString();
        type = in.readString();
        services = in.readString();
        currencies = in.readString();
        categoryId = in.readString();
        String tmpWorkTime = in.readString();
        // A null string means no work time was chosen. Otherwise the constant is looked up by
        // name, and valueOf throws IllegalArgumentException for a name that matches no constant.
        workTime = tmpWorkTime == null ? null : WorkTime.valueOf(tmpWorkTime);
        // customTime is always written and read, so an unset value comes back as 0.
        customTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pageName);
        dest.writeString(bic);
        dest.writeString(type);
        dest.writeString(services);
        dest.writeString(currencies);
        dest.writeString(categoryId);
        // The enum is stored by its constant name rather than its ordinal, so reordering the
        // constants does not change what an existing name decodes to.
        dest.writeString(workTime == null ? null : workTime.name());
        dest.writeLong(customTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR so the framework can rebuild Filter objects and arrays
     * from a Parcel.
     */
    public static final Creator<Filter> CREATOR = new Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel in) {
            return new Filter(in);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };

    public enum WorkTime {
        NOW(R.string.filter_work_now),
        WEEKEND(R.string.filter_work_on_the_weekend),
        ROUND_THE_CLOCK(R.string.filter_work_around_the_clock),
        CUSTOM_DATE(R.string.filter_work_choose_date);

        /**
         * Despite the name, this is a string resource id for the option's label, not the text
         * itself.
         */
        private int name;

        public int getName() {
            return name;
        }

        WorkTime(int name) {
            this.name = name;
        }
    }
}
