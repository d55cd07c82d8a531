/*
 * Models card restrictions parsed from a server JSON response: parseToList reads the "securities"
 * array and wraps each entry as a CardSecurity holding a CardPermission, a LimitCategory, or both.
 * The top-level "transSchemesAvailable" flag is copied into every CardPermission of that response
 * as its enabled state. Entries are kept only if they have a permission, or a category with at
 * least one limit whose period code was recognised. CardSecurity, CardPermission, LimitCategory
 * and Limit are Parcelable, and each one's Parcel constructor reads its fields in the same fixed
 * order that its writeToParcel writes them.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

/**
 * Ограничения по картам
 */

@SuppressWarnings("unused")
public class CardSecurity implements Parcelable {
    /**
     * Set only when the JSON entry has a "permission" object; a non-null permission alone is
     * enough for isValid to keep the entry.
     */
    private CardPermission permission;
    private LimitCategory limitCategory;

    /**
     * Null json or a missing "securities" array gives an empty list, never null. Non-object
     * elements and invalid entries are dropped silently, so the list can be shorter than the
     * array; e.g. three entries where one holds only a category with no recognised limits yield
     * two items.
     */
    public static ArrayList<CardSecurity> parseToList(JSONObject json) {
        // Read once and handed to every permission built from this response; absent key or null
        // json means false.
        boolean transSchemesAvailable = json != null
                && json.optBoolean("transSchemesAvailable");
        JSONArray jsonSecurities = (json == null ? null : json.optJSONArray("securities"));
        int size = (jsonSecurities == null) ? 0 : jsonSecurities.length();
        ArrayList<CardSecurity> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            JSONObject jsonSecurity = (jsonSecurities == null ? null : jsonSecurities.optJSONObject(i));
            CardSecurity security = (jsonSecurity == null ? null : new CardSecurity(jsonSecurity, transSchemesAvailable));
            if (security != null && security.isValid()) {
                list.add(security);
            }
        }
        return list;
    }

    /**
     * Both parts are optional; a missing key leaves that field null, and isValid decides
     * afterwards whether the object is usable.
     */
    private CardSecurity(JSONObject data, boolean transSchemesAvailable) {
        JSONObject jsonCardPermission = data.optJSONObject("permission");
        if (jsonCardPermission != null) {
            permission = new CardPermission(jsonCardPermission, transSchemesAvailable);
        }
        JSONObject jsonLimitCategory = data.optJSONObject("category");
        if (jsonLimitCategory != null) {
            limitCategory = new LimitCategory(jsonLimitCategory);
        }
    }

    /**
     * A permission counts regardless of its content, while a category must hold at least one limit
     * whose period parsed.
     */
    private boolean isValid() {
        return permission != null
                || (limitCategory != null && limitCategory.isValid());
    }

    /**
     * Prefers the permission id and falls back to the category code; for objects from parseToList,
     * isValid guarantees one of the two parts is non-null.
     */
    public String getId() {
        return (permission != null ? permission.getId() : limitCategory.getCode());
    }

    public CardPermission getPermission() {
        return permission;
    }

    public LimitCategory getLimitCategory() {
        return limitCategory;
    }

    //region Parcelable


    protected CardSecurity(Parcel in) {
        // Order must match writeToParcel: permission first, then category.
        permission = in.readParcelable(CardPermission.class.getClassLoader());
        limitCategory = in.readParcelable(LimitCategory.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(permission, flags);
        dest.writeParcelable(limitCategory, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CardSecurity> CREATOR = new Creator<CardSecurity>() {
        @Override
        public CardSecurity createFromParcel(Parcel in) {
            return new CardSecurity(in);
        }

        @Override
        public CardSecurity[] newArray(int size) {
            return new CardSecurity[size];
        }
    };


    /**
     * Permission entry for a card: "active" is the per-card switch that setActive can change
     * locally, while "enabled" comes from the response-wide flag and has no setter.
     */
    public static class CardPermission implements Parcelable {
        private String id;
        private String name;
        private boolean active;
        private boolean enabled;

        private CardPermission(JSONObject data, boolean enabled) {
            this.id = JsonParser.getNullableString(data, "id");
            this.name = JsonParser.getNullableString(data, "name");
            this.active = JsonParser.getBoolean(data, "active");
            this.enabled = enabled;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public boolean isEnabled() {
            return enabled;
        }


        /**
         * Each boolean travels as one byte, 1 for true; the order id, name, active, enabled must
         * match writeToParcel.
         */
        protected CardPermission(Parcel in) {
            id = in.readString();
            name = in.readString();
            active = in.readByte() == 1;
            enabled = in.readByte() == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeByte((byte) (active ? 1 : 0));
            dest.writeByte((byte) (enabled ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<CardPermission> CREATOR = new Creator<CardPermission>() {
            @Override
            public CardPermission createFromParcel(Parcel in) {
                return new CardPermission(in);
            }

            @Override
            public CardPermission[] newArray(int size) {
                return new CardPermission[size];
            }
        };
    }

    /**
     * Groups limits under a category code and name taken from the "category" object.
     */
    public static class LimitCategory implements Parcelable {
        private String code;
        private String name;
        private List<Limit> limits;

        /**
         * A "limits" element is kept only if its Limit has a recognised period; a missing array
         * yields an empty list, which makes the category invalid.
         */
        private LimitCategory(JSONObject data) {
            code = JsonParser.getNullableString(data, "code");
            name = JsonParser.getNullableString(data, "name");
            JSONArray jsonLimits = data.optJSONArray("limits");
            int size = (jsonLimits == null) ? 0 : jsonLimits.length();
            limits = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                Limit limit = new Limit(jsonLimits.optJSONObject(i));
                if (limit.isValid()) {
                    limits.add(limit);
                }
            }
        }

        public boolean isValid() {
            return limits != null && !limits.isEmpty();
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public List<Limit> getLimits() {
            return limits;
        }

        /**
         * createTypedArrayList rebuilds each Limit through Limit.CREATOR, pairing with
         * writeTypedList in writeToParcel.
         */
        protected LimitCategory(Parcel in) {
            code = in.readString();
            name = in.readString();
            limits = in.createTypedArrayList(Limit.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeString(name);
            dest.writeTypedList(limits);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<LimitCategory> CREATOR = new Creator<LimitCategory>() {
            @Override
            public LimitCategory createFromParcel(Parcel in) {
                return new LimitCategory(in);
            }

            @Override
            public LimitCategory[] newArray(int size) {
                return new LimitCategory[size];
            }
        };
    }

    /**
     * One spending limit; the three amounts are nullable Doubles so an absent value stays distinct
     * from zero.
     */
    public static class Limit implements Parcelable {
        private String code;
        private Period period;
        private boolean canInputAmount;
        private Double currentValue;
        private Double setLimitValue;
        private Double maxLimitValue;
        private Currency currency;

        public Limit(JSONObject data) {
            code = JsonParser.getNullableString(data, "code");
            // An empty or unknown "periodCode" gives a null period, which makes isValid false so
            // LimitCategory drops the limit.
            period = Period.getPeriod(JsonParser.getNullableString(data, "periodCode"));
            canInputAmount = data.optBoolean("canInputAmount");
            currentValue = JsonParser.getNullableDouble(data, "currentValue");
            setLimitValue = JsonParser.getNullableDouble(data, "setLimitValue");
            maxLimitValue = JsonParser.getNullableDouble(data, "maxLimitValue");
            currency = Currency.parseAllowNull(data.optJSONObject("currency"));
        }

        public boolean isValid() {
            return period != null;
        }

        public String getCode() {
            return code;
        }

        /**
         * название периода (например, 'МАЙ')
         * @param context контекст для вытаскивания названия месяца
         * @return название периода
         */
        public String getPeriod(Context context) {
            // Dereferences period, so it is only safe to call on limits that passed isValid.
            return period.getName(context);
        }

        /**
         * Returns the constant name, e.g. "CMonth", which Period.getPeriod turns back into the
         * same constant.
         */
        public String getPeriodCode() {
            return period.name();
        }

        /**
         * признак доступности модификации лимита клиентом для данной операции
         * @return true, если модификация лимита клиентом доступна, в противном случае false
         */
        public boolean isCanInputAmount() {
            return canInputAmount;
        }

        public Double getCurrentValue() {
            return currentValue;
        }

        public Double getSetLimitValue() {
            return setLimitValue;
        }

        public void setLimitValue(Double setLimitValue) {
            this.setLimitValue = setLimitValue;
        }

        public Double getMaxLimitValue() {
            return maxLimitValue;
        }

        public Currency getCurrency() {
            return currency;
        }

        /**
         * Each nullable Double is preceded by a presence byte: 0 means null, anything else means a
         * double follows. The period is restored from its name string, and a null name maps back
         * to null.
         */
        protected Limit(Parcel in) {
            code = in.readString();
            period = Period.getPeriod(in.readString());
            canInputAmount = in.readByte() != 0;
            if (in.readByte() == 0) currentValue = null;
            else currentValue = in.readDouble();
            if (in.readByte() == 0) setLimitValue = null;
            else setLimitValue = in.readDouble();
            if (in.readByte() == 0) maxLimitValue = null;
            else maxLimitValue = in.readDouble();
            currency = in.readParcelable(Currency.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            // A null period is written as a null string; the reader's getPeriod returns null for
            // it, so the round trip keeps null.
            dest.writeString(period == null ? null : period.name());
            dest.writeByte((byte) (canInputAmount ? 1 : 0));
            if (currentValue == null) dest.writeByte((byte) 0);
            else {
                dest.writeByte((byte) 1);
                dest.writeDouble(currentValue);
            }
            if (setLimitValue == null) dest.writeByte((byte) 0);
            else {
                dest.writeByte((byte) 1);
                dest.writeDouble(setLimitValue);

            }
            if (maxLimitValue == null) dest.writeByte((byte) 0);
            else {
                dest.writeByte((byte) 1);
                dest.writeDouble(maxLimitValue);
            }
            // Currency goes last, so the Parcel constructor reads it after the three amounts.
            dest.writeParcelable(currency, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Limit> CREATOR = new Creator<Limit>() {
            @Override
            public Limit createFromParcel(Parcel in) {
                return new Limit(in);
            }

            @Override
            public Limit[] newArray(int size) {
                return new Limit[size];
            }
        };
    }

    /**
     * Limit period as sent by the server; getPeriod matches text case-insensitively against
     * constant names, e.g. "cday" gives CDay.
     */
    public enum Period {
        CDay,
        CMonth;

        /**
         * CDay shows the "today" string; CMonth takes the entry at the month index (0 for January
         * to 11 for December) from the months_in array, e.g. in May MONTH is 4, so the fifth
         * entry.
         */
        public String getName(Context context) {
            return this == CDay ? context.getString(R.string.limit_today)
                    : context.getResources().obtainTypedArray(R.array.months_in).getString(MONTH);
        }

        /**
         * Returns a string resource id, not text; the caller resolves it.
         */
        public int getFullName() {
            return this == CDay ? R.string.limit_today_full
                    : R.string.limit_month_full;
        }

        /**
         * Captured once when the enum class initialises, so getName keeps showing that month for
         * the rest of the process.
         */
        private static final int MONTH;

        static {
            MONTH = Calendar.getInstance().get(Calendar.MONTH);
        }

        /**
         * Null or empty input returns null, as does text matching no constant.
         */
        public static Period getPeriod(String period) {
            if (TextUtils.isEmpty(period)) {
                return null;
            }
            for (Period p : values()) {
                if (period.equalsIgnoreCase(p.toString())) {
                    return p;
                }
            }
            return null;
        }
    }
    //endregion
}
