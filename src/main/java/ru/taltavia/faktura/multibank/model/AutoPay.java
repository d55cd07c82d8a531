/*
 * Describes an automatic payment schedule: whether it is on, begin and end dates as strings, a
 * period type and the days it runs on, plus the next planned payments. Instances come from JSON
 * through parse, from the default constructor followed by setters, from clone, or from a Parcel.
 * clone gives the copy its own day list, so editing the copy's days leaves the original unchanged.
 * equals and compare decide whether two schedules match, with compare treating a null schedule as
 * matching an inactive one. The JSON, setter and parcel paths all map period type text through
 * PeriodType.getPeriodType.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.utils.FakturaLog;

public class AutoPay implements Parcelable, Cloneable {
    private boolean active;
    private String periodBegin;
    private String periodEnd;
    private ArrayList<Integer> periodDays;
    private PeriodType periodType;

    private NextAutoPayments nextAutoPayments;

    public AutoPay() {
    }

    /**
     * Object.clone copies each field reference, so the day list is replaced with a fresh copy
     * while nextAutoPayments stays shared between original and copy. An empty day list becomes
     * null in the copy, and the exception branch logs and returns null.
     */
    @Override
    public AutoPay clone() {
        try {
            AutoPay autoPay = (AutoPay) super.clone();
            autoPay.periodDays = clonePeriodDays(autoPay.periodDays);
            return autoPay;
        } catch (CloneNotSupportedException e) {
            FakturaApp.crashlytics.recordException(e);
            FakturaLog.e(AutoPay.class.getSimpleName(), e.getMessage());
            return null;
        }
    }

    private ArrayList<Integer> clonePeriodDays(ArrayList<Integer> periodDays) {
        if (periodDays == null || periodDays.isEmpty()) return null;
        ArrayList<Integer> list = new ArrayList<>(periodDays.size());
        list.addAll(periodDays);
        return list;
    }

    public static AutoPay parse(JSONObject json) {
        if (json == null) return null;
        return new AutoPay(json);
    }

    /**
     * True for the same reference, including two nulls, and true when one side is null and the
     * other is inactive; e.g. compare(null, x) is true when x.active is false and false when it is
     * true. Otherwise it falls back to equals.
     */
    public static boolean compare(AutoPay auto1, AutoPay auto2) {
        return auto1 == auto2 ||
                (auto1 == null && !auto2.active) ||
                (auto2 == null && !auto1.active) ||
                (auto1 != null && auto1.equals(auto2));
    }

    /**
     * Compares active, both period strings, the period type by name and the day list;
     * nextAutoPayments plays no part. The day-list clause calls isEmpty only on a side that the
     * earlier checks have shown to be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AutoPay)) return false;
        AutoPay obj = (AutoPay) o;
        // a null day list and an empty one count as equal
        return active == obj.active &&
                StringUtils.compare(periodBegin, obj.periodBegin) &&
                StringUtils.compare(periodEnd, obj.periodEnd) &&
                StringUtils.compare(periodType == null ? null : periodType.name(),
                        obj.periodType == null ? null : obj.periodType.name()) &&
                (periodDays == obj.periodDays || !((periodDays != null || !obj.periodDays.isEmpty()) &&
                        (obj.periodDays != null || !periodDays.isEmpty())) ||
                        (periodDays != null && periodDays.equals(obj.periodDays)));
    }

    private AutoPay(JSONObject json) {
        // optBoolean gives false when the key is missing.
        active = json.optBoolean("active");
        periodBegin = JsonParser.getNullableString(json, "periodBegin");
        periodEnd = JsonParser.getNullableString(json, "periodEnd");

        JSONArray days = json.optJSONArray("periodDays");
        int length = days == null ? 0 : days.length();
        // Only elements held as Integer are kept, so strings and other values are skipped; e.g.
        // [5, "10", 20] yields [5, 20]. With no days kept, periodDays stays null rather than
        // empty.
        for (int i = 0; i < length; i++) {
            Object day = days.opt(i);
            if (day instanceof Integer)
                addPeriodDay(days.optInt(i));
        }
        // getPeriodType never returns null, so a missing or unknown type becomes NO.
        periodType = PeriodType.getPeriodType(JsonParser.getNullableString(json, "periodType"));
    }

    /**
     * Creates the list on the first day added, so a schedule without days keeps a null list.
     */
    private void addPeriodDay(int day) {
        if (periodDays == null)
            periodDays = new ArrayList<>();
        periodDays.add(day);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getPeriodBegin() {
        return periodBegin;
    }

    public void setPeriodBegin(String periodBegin) {
        this.periodBegin = periodBegin;
    }

    public String getPeriodEnd() {
        return periodEnd;
    }

    public void setPeriodEnd(String periodEnd) {
        this.periodEnd = periodEnd;
    }

    public ArrayList<Integer> getPeriodDays() {
        return periodDays;
    }

    public void setPeriodDays(ArrayList<Integer> periodDays) {
        this.periodDays = periodDays;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    /**
     * Takes the type's text rather than the enum and maps it through getPeriodType, so unknown
     * text is stored as NO.
     */
    public void setPeriodType(String periodType) {
        this.periodType = PeriodType.getPeriodType(periodType);
    }

    public NextAutoPayments getNextAutoPayments() {
        return nextAutoPayments;
    }

    public void setNextAutoPayments(NextAutoPayments nextAutoPayments) {
        this.nextAutoPayments = nextAutoPayments;
    }

    public enum PeriodType {
        NO,
        DAY,
        WEEK,
        MONTH;

        /**
         * Offers three choices in the order monthly, weekly, daily, leaving out NO; each item
         * pairs the constant's name with a string resource.
         */
        public static ArrayList<SelectItem> getPeriodTypes() {
            ArrayList<SelectItem> types = new ArrayList<>(3);
            types.add(new SelectItem(MONTH.name(), R.string.monthly));
            types.add(new SelectItem(WEEK.name(), R.string.weekly));
            types.add(new SelectItem(DAY.name(), R.string.daily));
            return types;
        }

        /**
         * Matching is exact and case-sensitive, unlike StatusCode.getStatus, so "month" gives NO,
         * as do null, empty and unknown text.
         */
        public static PeriodType getPeriodType(String periodType) {
            if (TextUtils.isEmpty(periodType)) return NO;
            for (PeriodType type : PeriodType.values()) {
                if (periodType.equals(type.toString())) return type;
            }
            return NO;
        }
    }

    /**
     * Reads in the order writeToParcel writes. The list is read only when the stored size is above
     * zero, so an empty list comes back as null, and a null periodType, which the default
     * constructor leaves, comes back as NO.
     */
    protected AutoPay(Parcel in) {
        active = in.readByte() != 0;
        periodBegin = in.readString();
        periodEnd = in.readString();
        int listSize = in.readInt();
        if (listSize > 0) {
            periodDays = new ArrayList<>(listSize);
            in.readList(periodDays, Integer.class.getClassLoader());
        }
        periodType = PeriodType.getPeriodType(in.readString());
        nextAutoPayments = in.readParcelable(NextAutoPayments.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeString(periodBegin);
        dest.writeString(periodEnd);
        // The size is written first so the reader knows whether list data follows; nothing more is
        // written for a null or empty list.
        int listSize = periodDays == null ? 0 : periodDays.size();
        dest.writeInt(listSize);
        if (listSize > 0) {
            dest.writeList(periodDays);
        }
        dest.writeString(periodType == null ? null : periodType.name());
        dest.writeParcelable(nextAutoPayments, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AutoPay> CREATOR = new Creator<AutoPay>() {
        @Override
        public AutoPay createFromParcel(Parcel in) {
            return new AutoPay(in);
        }

        @Override
        public AutoPay[] newArray(int size) {
            return new AutoPay[size];
        }
    };
}
