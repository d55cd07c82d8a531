/*
 * Models a credit product read from a server JSON object and passed between Android components as
 * a Parcelable, and also serves as a combobox item. Building goes through the static parse method,
 * which returns null for a null object and otherwise calls a private constructor that reads each
 * key with optional or nullable helpers. Nested periods are parsed one by one and kept only when
 * they carry a duration or a type. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them, with a presence byte before each nullable number. The nested Period
 * class supplies its own id, label, equality and parcel form, and the period-type enum maps type
 * strings to string-array resources used for labels.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.StringUtils;

public class CreditProduct implements Parcelable, ComboboxAdapter.IItem {

    /**
     * Always non-null after JSON parsing, because the constructor turns the numeric "id" into
     * text; a missing or non-numeric value gives "0".
     */
    private String id;
    private Long pprId;
    private String name;
    private String description;
    private String pprPeriod;
    /**
     * Stays null, not empty, when the JSON has no "periods" array or every entry is dropped by
     * Period.parse, so readers must check for null.
     */
    private List<Period> periods;
    private Double pprAmount;
    private Double minAmount;
    private Double maxAmount;
    private Currency currency;
    private boolean offerInsurance;
    private String insuranceText;
    private String actionName;
    private boolean withoutForm;

    private boolean showContactPhone;
    private String contactPhoneDescription;

    /**
     * Null in, null out, so a missing nested object in a larger response maps to a null product
     * rather than a product built from defaults.
     */
    public static CreditProduct parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        } else {
            return new CreditProduct(jsonObject);
        }
    }

    @Override
      public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    public Long getPprId() {
        return pprId;
    }

    public String getDescription() {
        return description;
    }

    public String getPprPeriod() {
        return pprPeriod;
    }

    public List<Period> getPeriods() {
        return periods;
    }

    public Double getPprAmount() {
        return pprAmount;
    }

    public Double getMinAmount() {
        return minAmount;
    }

    public Double getMaxAmount() {
        return maxAmount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public boolean isOfferInsurance() {
        return offerInsurance;
    }

    public String getInsuranceText() {
        return insuranceText;
    }

    public String getActionName() {
        return actionName;
    }

    public boolean isWithoutForm() {
        return withoutForm;
    }

    private CreditProduct(JSONObject jsonObject) {
        // optLong yields 0 when the key is absent, so the id becomes "0" in that case; appending
        // "" converts the long to its decimal text.
        id = jsonObject.optLong("id") + "";
        pprId = JsonParser.getNullableLong(jsonObject, "pprId");
        name = JsonParser.getNullableString(jsonObject, "name");
        description = JsonParser.getNullableString(jsonObject, "description");
        pprPeriod = JsonParser.getNullableString(jsonObject, "pprPeriod");

        // A missing array is treated as size 0; each entry passes through Period.parse, and
        // addPeriod skips the nulls it returns for absent or empty entries.
        final JSONArray periodsJson = jsonObject.optJSONArray("periods");
        final int size = periodsJson == null ? 0 : periodsJson.length();
        for (int i = 0; i < size; i++) {
            addPeriod(Period.parse(periodsJson.optJSONObject(i)));
        }

        pprAmount = JsonParser.getNullableDouble(jsonObject, "pprAmount");
        minAmount = JsonParser.getNullableDouble(jsonObject, "minAmount");
        maxAmount = JsonParser.getNullableDouble(jsonObject, "maxAmount");
        currency = Currency.parseAllowNull(jsonObject.optJSONObject("currency"));
        offerInsurance = jsonObject.optBoolean("offerInsurance");
        insuranceText = JsonParser.getNullableString(jsonObject, "insuranceText");
        actionName = JsonParser.getNullableString(jsonObject, "actionName");
        // False is passed as the fallback, so the flag is only set when the JSON says so.
        withoutForm = JsonParser.getBoolean(jsonObject, "withoutForm", false);

        showContactPhone = JsonParser.getBoolean(jsonObject,"showContactPhone",false);
        contactPhoneDescription = JsonParser.getNullableString(jsonObject, "contactPhoneDescription");
    }

    /**
     * Creates the list on the first non-null period only, which is what keeps periods null when
     * nothing usable was parsed.
     */
    private void addPeriod(Period period) {
        if (period != null) {
            if (periods == null) {
                periods = new ArrayList<>();
            }
            periods.add(period);
        }
    }

    public boolean isShowContactPhone() {
        return showContactPhone;
    }

    public String getContactPhoneDescription() {
        return contactPhoneDescription;
    }

    /**
     * Must mirror writeToParcel field for field; each nullable number is preceded by a flag byte,
     * 0 meaning null and anything else meaning a value follows.
     */
    protected CreditProduct(Parcel in) {
        id = in.readString();
        if (in.readByte() == 0) {
            pprId = null;
        } else {
            pprId = in.readLong();
        }
        name = in.readString();
        description = in.readString();
        pprPeriod = in.readString();
        periods = in.createTypedArrayList(Period.CREATOR);
        if (in.readByte() == 0) {
            pprAmount = null;
        } else {
            pprAmount = in.readDouble();
        }
        if (in.readByte() == 0) {
            minAmount = null;
        } else {
            minAmount = in.readDouble();
        }
        if (in.readByte() == 0) {
            maxAmount = null;
        } else {
            maxAmount = in.readDouble();
        }
        currency = in.readParcelable(Currency.class.getClassLoader());
        offerInsurance = in.readByte() != 0;
        insuranceText = in.readString();
        actionName = in.readString();
        // Compared with 1 because writeToParcel writes exactly 1 or 0 for these flags.
        withoutForm = in.readByte() == 1;
        showContactPhone = in.readByte() == 1;
        contactPhoneDescription = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each nullable Long or Double is written as a flag byte and then the value only when
        // present, for example pprId 42 becomes byte 1 then long 42, while null becomes a lone
        // byte 0; adding or moving a field here requires the same change in the Parcel
        // constructor.
        dest.writeString(id);
        if (pprId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(pprId);
        }
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(pprPeriod);
        dest.writeTypedList(periods);
        if (pprAmount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(pprAmount);
        }
        if (minAmount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(minAmount);
        }
        if (maxAmount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(maxAmount);
        }
        // Written with its class name; the reader restores it with Currency's class loader.
        dest.writeParcelable(currency, flags);
        dest.writeByte((byte) (offerInsurance ? 1 : 0));
        dest.writeString(insuranceText);
        dest.writeString(actionName);
        dest.writeByte((byte) (withoutForm ? 1 : 0));
        dest.writeByte((byte) (showContactPhone ? 1 : 0));
        dest.writeString(contactPhoneDescription);
    }

    /**
     * Used by Android to rebuild products, and by the Parcel constructor's callers, from the byte
     * layout described above.
     */
    public static final Creator<CreditProduct> CREATOR = new Creator<CreditProduct>() {
        @Override
        public CreditProduct createFromParcel(Parcel in) {
            return new CreditProduct(in);
        }

        @Override
        public CreditProduct[] newArray(int size) {
            return new CreditProduct[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Products carry no address, so the combobox gets null here.
     */
    @Override
    public String getAddress() {
        return null;
    }

    /**
     * One loan term: a duration and its unit, either of which may be null.
     */
    public static class Period implements Parcelable, ComboboxAdapter.IItem{

        private Double duration;

        private CreditProductPeriodType type;

        /**
         * Returns null for a null object or when neither field could be read. For example,
         * {"duration":12} is kept with a null type, while {"type":"WEEK"} alone is dropped because
         * the enum lookup gives null.
         */
        public static Period parse(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            } else {
                final Period period = new Period(jsonObject);
                if (period.getDuration() == null && period.getType() == null) {
                    return null;
                } else {
                    return period;
                }
            }
        }

        public Period(Double duration, CreditProductPeriodType type) {
            this.duration = duration;
            this.type = type;
        }

        private Period(JSONObject jsonObject) {
            duration = JsonParser.getNullableDouble(jsonObject, "duration");
            type = CreditProductPeriodType.of(JsonParser.getNullableString(jsonObject, "type"));
        }

        /**
         * Concatenates Double.toString of the duration and the enum name, so 12.0 with MONTH gives
         * "12.0MONTH", a null duration with YEAR gives "YEAR", and both null give "".
         */
        @Override
        public String getId() {
            StringBuilder builder = new StringBuilder();
            builder.append(duration == null ? "" : duration.toString());
            builder.append(type == null ? "" : type.name());
            return builder.toString();
        }

        /**
         * Formats the duration with NumberUtils and, when both parts are present, appends a unit
         * word that StringUtils picks from the type's string array by quantity; this reads
         * resources through FakturaApp's context, so that context must be available.
         */
        @Override
        public String getName() {
            String durationStr = duration == null ? "" : NumberUtils.formatNumber(getDuration());
            // Either part missing yields only the formatted duration, or "" when the duration is
            // null.
            if (type == null || duration == null) {
                return durationStr;
            } else {
                return durationStr + " " + StringUtils.getNameByQuantity(getDuration().doubleValue(), FakturaApp.getContext().getResources().getStringArray(type.res));
            }
        }

        @Override
        public String getAddress() {
            return null;
        }

        public Double getDuration() {
            return duration;
        }

        public CreditProductPeriodType getType() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Period period = (Period) o;

            // Duration equality is delegated to NumberUtils.equalsD, while the type is compared by
            // reference, which is enough for enum constants.
            return (NumberUtils.equalsD(duration, period.duration)) && type == period.type;

        }

        /**
         * Starts at 17 and folds in only the non-null parts, so a period with both parts null
         * hashes to 17.
         */
        @Override
        public int hashCode() {
            int result = 17;
            if (duration != null) {
                result = 31 * result + duration.hashCode();
            }
            if (type != null) {
                result = 31 * result + type.hashCode();
            }
            return result;
        }

        protected Period(Parcel in) {
            if (in.readByte() == 0) {
                duration = null;
            } else {
                duration = in.readDouble();
            }
            // The type travels as its enum name and is restored through of, so null stays null.
            type = CreditProductPeriodType.of(in.readString());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (duration == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeDouble(duration);
            }
            // Writes the constant name, or a null string when there is no type, matching the
            // lookup in the Parcel constructor.
            dest.writeString(type == null ? null : type.name());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Period> CREATOR = new Creator<Period>() {
            @Override
            public Period createFromParcel(Parcel in) {
                return new Period(in);
            }

            @Override
            public Period[] newArray(int size) {
                return new Period[size];
            }
        };
    }

    /**
     * Each constant holds the id of a string-array resource that Period.getName uses to pick the
     * unit word for a quantity.
     */
    public enum CreditProductPeriodType {

        DAY(R.array.days),
        MONTH(R.array.mos),
        YEAR(R.array.years);

        /**
         * Package-private so Period.getName can read it directly.
         */
        int res;

        CreditProductPeriodType(int res) {
            this.res = res;
        }

        /**
         * Case-sensitive match against constant names that returns null instead of throwing:
         * "MONTH" gives MONTH, while "month", an unknown name or null gives null.
         */
        public static CreditProductPeriodType of(String value) {
            if (value == null) {
                return null;
            }
            for (CreditProductPeriodType item : values()) {
                if (value.equals(item.name())) {
                    return item;
                }
            }

            return null;
        }
    }
}
