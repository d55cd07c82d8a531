/*
 * Holds the terms for opening a deposit in one currency, read from a JSON object, plus a link to
 * the user's current choices held in a DepositOpenServiceForm.Term. parse builds it from JSON; the
 * add helpers create each list lazily, so a list stays null when the JSON supplies nothing usable.
 * The getSelected methods and getEntryAmount only forward to the service term given through
 * setServiceTerm, and return null until it is set. The Parcel constructor reads fields in exactly
 * the order writeToParcel writes them.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.DepositProductTerm.Period;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.util.NumberUtils;

public class DepositOpenFormTerm implements Parcelable {

    private Currency currency;
    private Double minDepositAmount;
    private Currency minDepositCurrency;
    private Double maxDepositAmount;
    private Currency maxDepositCurrency;
    private Double rate;
    private List<Period> periods;
    private boolean canOpenWithoutFullAmount;
    private List<SelectItem> accountsForOpen;
    private Double exchangeAmount;
    private boolean canOpenPercentAccount;
    private List<SelectItem> accountsForPercent;
    private boolean canOpenReturnAccount;
    private List<SelectItem> accountsForReturn;

    /**
     * Filled only through setServiceTerm, never from JSON, and not written to the parcel, so an
     * instance rebuilt from a parcel starts with null here.
     */
    private DepositOpenServiceForm.Term serviceTerm;

    /**
     * Returns null for a null object, so callers can pass optJSONObject results straight in.
     */
    public static DepositOpenFormTerm parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new DepositOpenFormTerm(json);
    }

    private DepositOpenFormTerm(JSONObject json) {
        currency = Currency.parse(json.optJSONObject("currency"));
        minDepositAmount = JsonParser.getNullableDouble(json, "minDepositAmount");
        minDepositCurrency = Currency.parse(json.optJSONObject("minDepositCurrency"));
        maxDepositAmount = JsonParser.getNullableDouble(json, "maxDepositAmount");
        maxDepositCurrency = Currency.parse(json.optJSONObject("maxDepositCurrency"));
        rate = JsonParser.getNullableDouble(json, "rate");

        // Each entry of the "rates" array becomes a Period read with the "termBegin" and "termEnd"
        // keys; addPeriod drops entries that Period.parse returns null for, and a missing array
        // means zero iterations.
        JSONArray jsonPeriods = json.optJSONArray("rates");
        int jsonPeriodsLen = jsonPeriods == null ? 0 : jsonPeriods.length();
        for (int i = 0; i < jsonPeriodsLen; ++i) {
            addPeriod(Period.parse(jsonPeriods.optJSONObject(i), "termBegin", "termEnd"));
        }
        canOpenWithoutFullAmount = JsonParser.getBoolean(json, "canOpenWithoutFullAmount");

        // Accounts arrive as plain strings; optString gives an empty string for a missing entry,
        // which the add helper skips, and each kept string becomes a SelectItem carrying only an
        // id.
        JSONArray jsonAccountsForOpen = json.optJSONArray("accountsForOpen");
        int jsonAccountsForOpenLen = jsonAccountsForOpen == null ? 0 : jsonAccountsForOpen.length();
        for (int i = 0; i < jsonAccountsForOpenLen; ++i) {
            addAccountsForOpen(jsonAccountsForOpen.optString(i));
        }

        exchangeAmount = JsonParser.getNullableDouble(json, "exchangeAmount");
        canOpenPercentAccount = JsonParser.getBoolean(json, "canOpenPercentAccount");

        JSONArray jsonAccountsForPercent = json.optJSONArray("accountsForPercent");
        int jsonAccountsForPercentLen = jsonAccountsForPercent == null ? 0 :
                jsonAccountsForPercent.length();
        for (int i = 0; i < jsonAccountsForPercentLen; ++i) {
            addAccountsForPercent(jsonAccountsForPercent.optString(i));
        }

        canOpenReturnAccount = JsonParser.getBoolean(json, "canOpenReturnAccount");

        JSONArray jsonAccountsForReturn = json.optJSONArray("accountsForReturn");
        int jsonAccountsForReturnLen = jsonAccountsForReturn == null ? 0 :
                jsonAccountsForReturn.length();
        for (int i = 0; i < jsonAccountsForReturnLen; ++i) {
            addAccountsForReturn(jsonAccountsForReturn.optString(i));
        }
    }

    /**
     * Skips null periods and creates the list on first use, so periods stays null rather than
     * empty when no rate was parsed.
     */
    private void addPeriod(Period period) {
        if (period == null) {
            return;
        }
        if (periods == null) {
            periods = new ArrayList<>();
        }
        periods.add(period);
    }

    /**
     * Same lazy pattern as addPeriod; null or empty account strings are ignored.
     */
    private void addAccountsForOpen(String account) {
        if (TextUtils.isEmpty(account)) {
            return;
        }
        if (accountsForOpen == null) {
            accountsForOpen = new ArrayList<>();
        }
        accountsForOpen.add(SelectItem.fromOnlyId(account));
    }

    /**
     * Same lazy, empty-skipping rule, for the interest account list.
     */
    private void addAccountsForPercent(String account) {
        if (TextUtils.isEmpty(account)) {
            return;
        }
        if (accountsForPercent == null) {
            accountsForPercent = new ArrayList<>();
        }
        accountsForPercent.add(SelectItem.fromOnlyId(account));
    }

    /**
     * Same lazy, empty-skipping rule, for the return account list.
     */
    private void addAccountsForReturn(String account) {
        if (TextUtils.isEmpty(account)) {
            return;
        }
        if (accountsForReturn == null) {
            accountsForReturn = new ArrayList<>();
        }
        accountsForReturn.add(SelectItem.fromOnlyId(account));
    }

    void setServiceTerm(DepositOpenServiceForm.Term term) {
        this.serviceTerm = term;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getCurrencyCode() {
        return currency == null ? null : currency.getCode();
    }

    /**
     * True only when a currency is set, both limit currencies equal it, and both limits are
     * present and equal by NumberUtils.equals; e.g. RUB with min 1000 RUB and max 1000 RUB gives
     * true, while a max of 5000 RUB or a USD maximum gives false.
     */
    public boolean hasStaticDepositAmount() {
        return currency != null &&
                currency.equals(minDepositCurrency) &&
                currency.equals(maxDepositCurrency) &&
                minDepositAmount != null && maxDepositAmount != null &&
                NumberUtils.equals(minDepositAmount.doubleValue(), maxDepositAmount.doubleValue());
    }

    public Double getMinDepositAmount() {
        return minDepositAmount;
    }

    public Currency getMinDepositCurrency() {
        return minDepositCurrency;
    }

    public Double getMaxDepositAmount() {
        return maxDepositAmount;
    }

    public Currency getMaxDepositCurrency() {
        return maxDepositCurrency;
    }

    public Double getRate() {
        return rate;
    }

    public List<Period> getPeriods() {
        return periods;
    }

    public boolean isCanOpenWithoutFullAmount() {
        return canOpenWithoutFullAmount;
    }

    /**
     * May return null when the JSON had no usable accounts, so callers must check before
     * iterating.
     */
    public List<SelectItem> getAccountsForOpen() {
        return accountsForOpen;
    }

    public Double getExchangeAmount() {
        return exchangeAmount;
    }

    /**
     * exchangeAmount is the only JSON-derived value with a public setter, so it can be replaced
     * after parsing.
     */
    public void setExchangeAmount(Double exchangeAmount) {
        this.exchangeAmount = exchangeAmount;
    }

    /**
     * True when a new interest account may be opened or at least one existing account is offered;
     * e.g. a false flag with a null or empty list gives false.
     */
    public boolean hasAccountsForPercent() {
        return canOpenPercentAccount ||
                (accountsForPercent != null && !accountsForPercent.isEmpty());
    }

    public boolean isCanOpenPercentAccount() {
        return canOpenPercentAccount;
    }

    public List<SelectItem> getAccountsForPercent() {
        return accountsForPercent;
    }

    /**
     * Same rule as hasAccountsForPercent, applied to the return account.
     */
    public boolean hasAccountsForReturn() {
        return canOpenReturnAccount ||
                (accountsForReturn != null && !accountsForReturn.isEmpty());
    }

    public boolean isCanOpenReturnAccount() {
        return canOpenReturnAccount;
    }

    public List<SelectItem> getAccountsForReturn() {
        return accountsForReturn;
    }

    public DepositOpenServiceForm.Term getServiceTerm() {
        return serviceTerm;
    }

    /**
     * Each of these forwards to the service term and yields null while setServiceTerm has not been
     * called.
     */
    public Double getSelectedDepositAmount() {
        return serviceTerm == null ? null : serviceTerm.getAmount();
    }

    public String getSelectedAccountForOpen() {
        return serviceTerm == null ? null : serviceTerm.getAccountForOpen();
    }

    public Currency getSelectedAccountForOpenCurrency() {
        return serviceTerm == null ? null : serviceTerm.getAccountForOpenCurrency();
    }

    public String getSelectedAccountForPercent() {
        return serviceTerm == null ? null : serviceTerm.getAccountForPercent();
    }

    public String getSelectedAccountForReturn() {
        return serviceTerm == null ? null : serviceTerm.getAccountForReturn();
    }

    public Double getEntryAmount() {
        return serviceTerm == null ? null : serviceTerm.getEntryAmount();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Boxed Doubles go through writeValue so null survives; writeTypedList records a null list
        // as -1, which createTypedArrayList turns back into null.
        dest.writeParcelable(this.currency, flags);
        dest.writeValue(this.minDepositAmount);
        dest.writeParcelable(this.minDepositCurrency, flags);
        dest.writeValue(this.maxDepositAmount);
        dest.writeParcelable(this.maxDepositCurrency, flags);
        dest.writeValue(this.rate);
        dest.writeTypedList(this.periods);
        // Booleans are stored as one byte, 1 for true and 0 for false, and read back by comparing
        // with 1.
        dest.writeByte(canOpenWithoutFullAmount ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.accountsForOpen);
        dest.writeValue(this.exchangeAmount);
        dest.writeByte(canOpenPercentAccount ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.accountsForPercent);
        dest.writeByte(canOpenReturnAccount ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.accountsForReturn);
    }

    /**
     * Must read in the same order writeToParcel writes; swapping two reads would shift every later
     * value. readValue(null) is enough for Double because boxed primitives need no class loader.
     */
    private DepositOpenFormTerm(Parcel in) {
        this.currency = in.readParcelable(Currency.class.getClassLoader());
        this.minDepositAmount = (Double) in.readValue(null);
        this.minDepositCurrency = in.readParcelable(Currency.class.getClassLoader());
        this.maxDepositAmount = (Double) in.readValue(null);
        this.maxDepositCurrency = in.readParcelable(Currency.class.getClassLoader());
        this.rate = (Double) in.readValue(null);
        this.periods = in.createTypedArrayList(Period.CREATOR);
        this.canOpenWithoutFullAmount = in.readByte() == 1;
        this.accountsForOpen = in.createTypedArrayList(SelectItem.CREATOR);
        this.exchangeAmount = (Double) in.readValue(null);
        this.canOpenPercentAccount = in.readByte() == 1;
        this.accountsForPercent = in.createTypedArrayList(SelectItem.CREATOR);
        this.canOpenReturnAccount = in.readByte() == 1;
        this.accountsForReturn = in.createTypedArrayList(SelectItem.CREATOR);
    }

    public static final Creator<DepositOpenFormTerm> CREATOR = new Creator<DepositOpenFormTerm>() {
        @Override
        public DepositOpenFormTerm createFromParcel(Parcel source) {
            return new DepositOpenFormTerm(source);
        }

        @Override
        public DepositOpenFormTerm[] newArray(int size) {
            return new DepositOpenFormTerm[size];
        }
    };
}
