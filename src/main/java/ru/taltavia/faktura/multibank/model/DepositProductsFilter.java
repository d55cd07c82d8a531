/*
 * Holds the deposit search options the server offers: currencies, periods, branches,
 * capitalization periods, three yes/no features and a capitalization mode. It is built from a JSON
 * object through parse, or rebuilt from a Parcel through CREATOR. Each list stays null until its
 * first non-null entry is added, so callers must expect null lists as well as empty ones. The
 * user's current choices are a separate DepositProductsHelperFilter, attached with the setter and
 * carried along when the object is parcelled. The nested Period and Capitalization enums turn
 * server strings into constants by exact name and give null for empty or unknown input.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class DepositProductsFilter implements Parcelable {

    /**
     * Never filled from JSON, only through setDepositProductsHelperFilter, but it is written to
     * the parcel so the user's choices survive parcelling.
     */
    private DepositProductsHelperFilter currentFilter;

    private List<Currency> currencies;
    private List<Period> periods;
    private boolean prolongation;
    private boolean reinforcement;
    private boolean withdraw;
    private Capitalization capitalization;
    private List<FilialBank> filialBank;
    /**
     * Holds FilialBank items parsed the same way as the branch list; getCapitalizationPeriods can
     * insert an extra leading item into this same list.
     */
    private List<FilialBank> capitalizationPeriods;

    /**
     * Null input gives null instead of an exception; a JSONException from a malformed array
     * element still propagates to the caller.
     */
    public static DepositProductsFilter parse(JSONObject json) throws JSONException {
        if (json == null) return null;

        return new DepositProductsFilter(json);
    }

    private DepositProductsFilter(JSONObject json) throws JSONException {
        // optJSONArray gives null when the key is absent or not an array, so the size becomes 0,
        // the loop is skipped and the list stays null.
        JSONArray currencyArray = json.optJSONArray("currencies");
        int currencySize = currencyArray == null ? 0 : currencyArray.length();
        for (int i = 0; i < currencySize; i++) {
            addCurrency(Currency.parse(currencyArray.getJSONObject(i)));
        }

        JSONArray periodArray = json.optJSONArray("periods");
        int periodSize = periodArray == null ? 0 : periodArray.length();
        for (int i = 0; i < periodSize; i++) {
            // Elements are read as strings and matched by constant name; an unknown name maps to
            // null and addPeriod drops it, so ["ONE_MONTH","TEN_YEARS"] yields [ONE_MONTH].
            addPeriod(Period.getPeriod(periodArray.getString(i)));
        }

        JSONArray filialsArray = json.optJSONArray("filials");
        int filialsSize = filialsArray == null ? 0 : filialsArray.length();
        for (int i = 0; i < filialsSize; i++) {
            addFilialBank(FilialBank.parse(filialsArray.getJSONObject(i)));
        }

        JSONArray capitalizationPeriodsArray = json.optJSONArray("capitalizationPeriods");
        int capitalizationPeriodsSize = capitalizationPeriodsArray == null ? 0 : capitalizationPeriodsArray.length();
        for (int i = 0; i < capitalizationPeriodsSize; i++) {
            addcapitalizationPeriods(FilialBank.parse(capitalizationPeriodsArray.getJSONObject(i)));
        }

        reinforcement = JsonParser.getBoolean(json, "reinforcement");
        withdraw = JsonParser.getBoolean(json, "withdraw");
        prolongation = JsonParser.getBoolean(json, "prolongation");
        // An absent or unrecognised capitalization string leaves the field null, and then both
        // hasCapitalization methods return false.
        capitalization = Capitalization.getCapitalization(JsonParser.getNullableString(json, "capitalization"));
    }

    private void addCurrency(Currency curr) {
        if (curr == null) return;
        if (currencies == null) {
            // The capacity of 5 is only a sizing hint; the list grows past it as needed.
            currencies = new ArrayList<>(5);
        }
        currencies.add(curr);
    }

    private void addPeriod(Period period) {
        if (period == null) return;
        if (periods == null) {
            periods = new ArrayList<>();
        }
        periods.add(period);
    }

    private void addFilialBank(FilialBank filialsItem) {
        if (filialsItem == null) return;
        if (this.filialBank == null) {
            filialBank = new ArrayList<>();
        }
        filialBank.add(filialsItem);
    }

    private void addcapitalizationPeriods(FilialBank cPeriodItem) {
        if (cPeriodItem == null) return;
        if (capitalizationPeriods == null) {
            capitalizationPeriods = new ArrayList<>();
        }
        capitalizationPeriods.add(cPeriodItem);
    }


    /**
     * Depends on the app-wide FakturaApp.isExpress flag, not on parsed data;
     * Period.toSpinnerList's isExactPeriod argument picks exactValue labels over value labels when
     * true.
     */
    public boolean isExactPeriod() {
        return FakturaApp.isExpress();
    }

    public void setDepositProductsHelperFilter(DepositProductsHelperFilter filterHelper) {
        currentFilter = filterHelper;
    }

    public DepositProductsHelperFilter getCurrentHelperFilter() {
        return currentFilter;
    }

    /**
     * Returns the stored list itself, or null when no currency was parsed.
     */
    public List<Currency> getCurrencies() {
        return currencies;
    }

    public List<Period> getPeriods() {
        return periods;
    }

    public boolean hasProlongation() {
        return prolongation;
    }

    public boolean hasReinforcement() {
        return reinforcement;
    }

    public boolean hasWithdraw() {
        return withdraw;
    }

    /**
     * ANY counts for both deposit and account capitalization; a null mode gives false here and in
     * hasCapitalizationOnAccount.
     */
    public boolean hasCapitalizationOnDeposit() {
        return capitalization == Capitalization.DEPOSIT ||
                capitalization == Capitalization.ANY;
    }

    public boolean hasCapitalizationOnAccount() {
        return capitalization == Capitalization.OTHER_ACCOUNT ||
                capitalization == Capitalization.ANY;
    }

    public List<FilialBank> getFilialBank() {
        return filialBank;
    }

    /**
     * Mutates the stored list: each call with a non-null summaryCalendar inserts one more item at
     * index 0. When no capitalization periods were parsed the list is null, nothing is inserted
     * and null is returned.
     */
    public List<FilialBank> getCapitalizationPeriods(String summaryCalendar) {
        if (summaryCalendar != null && capitalizationPeriods != null)
            capitalizationPeriods.add(0, new FilialBank(null, summaryCalendar));

        return capitalizationPeriods;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; a change to one side must be
     * mirrored on the other. A list written as null by writeTypedList comes back as null from
     * createTypedArrayList.
     */
    private DepositProductsFilter(Parcel in) {
        currencies = in.createTypedArrayList(Currency.CREATOR);
        // Periods travel as their names; fromStringList keeps any unmatched name as a null entry
        // rather than dropping it.
        periods = Period.fromStringList(in.createStringArrayList());
        reinforcement = in.readByte() == 1;
        withdraw = in.readByte() == 1;
        prolongation = in.readByte() == 1;
        capitalization = Capitalization.getCapitalization(in.readString());
        currentFilter = in.readParcelable(DepositProductsHelperFilter.class.getClassLoader());
        filialBank = in.createTypedArrayList(FilialBank.CREATOR);
        capitalizationPeriods = in.createTypedArrayList(FilialBank.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(currencies);
        dest.writeStringList(Period.toStringList(periods));
        dest.writeByte(reinforcement ? (byte) 1 : (byte) 0);
        dest.writeByte(withdraw ? (byte) 1 : (byte) 0);
        dest.writeByte(prolongation ? (byte) 1 : (byte) 0);
        // Capitalization does not override toString, so this writes the constant name, which
        // getCapitalization matches on the way back.
        dest.writeString(capitalization == null ? null : capitalization.toString());
        dest.writeParcelable(currentFilter, flags);
        dest.writeTypedList(filialBank);
        dest.writeTypedList(capitalizationPeriods);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DepositProductsFilter> CREATOR = new Creator<DepositProductsFilter>() {
        @Override
        public DepositProductsFilter createFromParcel(Parcel in) {
            return new DepositProductsFilter(in);
        }

        @Override
        public DepositProductsFilter[] newArray(int size) {
            return new DepositProductsFilter[size];
        }
    };

    /**
     * Each constant carries two string resources: value, the "from" label, and exactValue, the
     * exact-term label; ON_CALL uses the same resource for both. getPeriod matches on toString and
     * toStringList writes name(), which agree because toString is not overridden.
     */
    public enum Period {
        ON_CALL(R.string.period_on_call, R.string.period_on_call),
        ONE_MONTH(R.string.period_from_1_month, R.string.period_1_month),
        TWO_MONTHS(R.string.period_from_2_months, R.string.period_2_months),
        THREE_MONTH(R.string.period_from_3_months, R.string.period_3_months),
        SIX_MONTH(R.string.period_from_6_months, R.string.period_6_months),
        ONE_YEAR(R.string.period_from_12_months, R.string.period_12_months),
        ONE_YEAR_AND_HALF(R.string.period_from_18_months, R.string.period_18_months),
        TWO_YEARS(R.string.period_from_2_years, R.string.period_2_years),
        THREE_YEARS(R.string.period_from_3_years, R.string.period_3_years),
        FIVE_YEARS(R.string.period_from_5_years, R.string.period_5_years);

        private int value;
        private int exactValue;

        Period(int value, int exactValue) {
            this.value = value;
            this.exactValue = exactValue;
        }

        public static Period getPeriod(String name) {
            if (TextUtils.isEmpty(name)) return null;

            for (Period period : values()) {
                if (name.equals(period.toString())) {
                    return period;
                }
            }

            return null;
        }

        public int getValue() {
            return value;
        }

        public static List<String> toStringList(List<Period> periodList) {
            if (periodList == null) return null;

            List<String> result = new ArrayList<>(periodList.size());
            for (Period p : periodList) {
                result.add(p.name());
            }
            return result;
        }

        /**
         * Returns null for a null or empty list; otherwise it adds a prompt item first, so the
         * size is periods plus one. For [ONE_MONTH, ONE_YEAR] with isExactPeriod true the items
         * are the prompt, period_1_month and period_12_months, keyed by the constant names.
         */
        public static List<SelectItem> toSpinnerList(boolean isExactPeriod, List<Period> periodList) {
            if (periodList == null || periodList.isEmpty()) return null;

            List<SelectItem> result = new ArrayList<>(periodList.size() + 1);
            result.add(new SelectItem(R.string.choose_period_of_deposit));
            for (Period p : periodList) {
                result.add(new SelectItem(p.name(), (isExactPeriod) ? p.exactValue : p.value));
            }
            return result;
        }

        /**
         * Unlike the JSON path, unmatched strings become null entries, so the result keeps the
         * input's size.
         */
        public static List<Period> fromStringList(List<String> strings) {
            if (strings == null) return null;
            List<Period> result = new ArrayList<>(strings.size());
            for (String s : strings) {
                result.add(getPeriod(s));
            }
            return result;
        }
    }

    /**
     * ANY stands for both DEPOSIT and OTHER_ACCOUNT, matching the hasCapitalization checks and the
     * helper's setCapitalization mapping.
     */
    public enum Capitalization {
        DEPOSIT, OTHER_ACCOUNT, ANY;

        public static Capitalization getCapitalization(String name) {
            if (TextUtils.isEmpty(name)) return null;

            for (Capitalization type : values()) {
                if (name.equals(type.toString())) {
                    return type;
                }
            }

            return null;
        }
    }
}
