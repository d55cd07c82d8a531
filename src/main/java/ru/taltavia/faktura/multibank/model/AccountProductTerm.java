package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.util.NumberUtils;

/**
 * Условия продукта счёта в одной валюте
 */
public class AccountProductTerm implements Parcelable {

    private Currency currency;
    private Double minEntryAmount;
    private Currency minEntryCurrency;
    private Double maxEntryAmount;
    private Currency maxEntryCurrency;
    private Double minCreditAmount;
    private Currency minCreditCurrency;
    private Double maxCreditAmount;
    private Currency maxCreditCurrency;
    private Double minBalanceAmount;
    private Currency minBalanceCurrency;
    private Double minBalancePercent;
    private Boolean creditEnabled;
    private Boolean debitEnabled;
    private List<SelectItem> accountsForOpen;

    public static AccountProductTerm parse(JSONObject json) {
        return json == null ? null : new AccountProductTerm(json);
    }

    private AccountProductTerm(JSONObject json) {
        currency = Currency.parse(json.optJSONObject("currency"));
        minEntryAmount = JsonParser.getNullableDouble(json, "minEntryAmount");
        minEntryCurrency = Currency.parseAllowNull(json.optJSONObject("minEntryCurrency"));
        maxEntryAmount = JsonParser.getNullableDouble(json, "maxEntryAmount");
        maxEntryCurrency = Currency.parseAllowNull(json.optJSONObject("maxEntryCurrency"));
        minCreditAmount = JsonParser.getNullableDouble(json, "minCreditAmount");
        minCreditCurrency = Currency.parseAllowNull(json.optJSONObject("minCreditCurrency"));
        maxCreditAmount = JsonParser.getNullableDouble(json, "maxCreditAmount");
        maxCreditCurrency = Currency.parseAllowNull(json.optJSONObject("maxCreditCurrency"));
        minBalanceAmount = JsonParser.getNullableDouble(json, "minBalanceAmount");
        minBalanceCurrency = Currency.parseAllowNull(json.optJSONObject("minBalanceCurrency"));
        minBalancePercent = JsonParser.getNullableDouble(json, "minBalancePercent");
        creditEnabled = JsonParser.getNullableBoolean(json, "creditEnabled");
        debitEnabled = JsonParser.getNullableBoolean(json, "debitEnabled");

        JSONArray jsonAccounts = json.optJSONArray("accountsForOpen");
        int length = jsonAccounts == null ? 0 : jsonAccounts.length();
        for (int i = 0; i < length; i++) {
            String account = jsonAccounts.optString(i);
            if (!TextUtils.isEmpty(account)) {
                if (accountsForOpen == null) {
                    accountsForOpen = new ArrayList<>(length);
                }
                accountsForOpen.add(SelectItem.fromOnlyId(account));
            }
        }
    }

    public Currency getCurrency() {
        return currency;
    }

    /**
     * Сумма первоначального взноса фиксирована
     */
    public boolean hasStaticEntryAmount() {
        return currency != null &&
                currency.equals(minEntryCurrency) &&
                currency.equals(maxEntryCurrency) &&
                minEntryAmount != null && maxEntryAmount != null &&
                NumberUtils.equals(minEntryAmount.doubleValue(), maxEntryAmount.doubleValue());
    }

    public Double getMinEntryAmount() {
        return minEntryAmount;
    }

    public Currency getMinEntryCurrency() {
        return minEntryCurrency;
    }

    public Double getMaxEntryAmount() {
        return maxEntryAmount;
    }

    public Currency getMaxEntryCurrency() {
        return maxEntryCurrency;
    }

    public Double getMinCreditAmount() {
        return minCreditAmount;
    }

    public Currency getMinCreditCurrency() {
        return minCreditCurrency;
    }

    public Double getMaxCreditAmount() {
        return maxCreditAmount;
    }

    public Currency getMaxCreditCurrency() {
        return maxCreditCurrency;
    }

    public Double getMinBalanceAmount() {
        return minBalanceAmount;
    }

    public Currency getMinBalanceCurrency() {
        return minBalanceCurrency;
    }

    public Double getMinBalancePercent() {
        return minBalancePercent;
    }

    /**
     * Возможность пополнения счёта (null - не указано)
     */
    public Boolean isCreditEnabled() {
        return creditEnabled;
    }

    /**
     * Возможность списания со счёта (null - не указано)
     */
    public Boolean isDebitEnabled() {
        return debitEnabled;
    }

    /**
     * Счета, с которых можно пополнить открываемый счёт
     */
    public List<SelectItem> getAccountsForOpen() {
        return accountsForOpen;
    }

    private AccountProductTerm(Parcel in) {
        currency = in.readParcelable(Currency.class.getClassLoader());
        minEntryAmount = (Double) in.readValue(null);
        minEntryCurrency = in.readParcelable(Currency.class.getClassLoader());
        maxEntryAmount = (Double) in.readValue(null);
        maxEntryCurrency = in.readParcelable(Currency.class.getClassLoader());
        minCreditAmount = (Double) in.readValue(null);
        minCreditCurrency = in.readParcelable(Currency.class.getClassLoader());
        maxCreditAmount = (Double) in.readValue(null);
        maxCreditCurrency = in.readParcelable(Currency.class.getClassLoader());
        minBalanceAmount = (Double) in.readValue(null);
        minBalanceCurrency = in.readParcelable(Currency.class.getClassLoader());
        minBalancePercent = (Double) in.readValue(null);
        creditEnabled = (Boolean) in.readValue(null);
        debitEnabled = (Boolean) in.readValue(null);
        accountsForOpen = in.createTypedArrayList(SelectItem.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(currency, flags);
        dest.writeValue(minEntryAmount);
        dest.writeParcelable(minEntryCurrency, flags);
        dest.writeValue(maxEntryAmount);
        dest.writeParcelable(maxEntryCurrency, flags);
        dest.writeValue(minCreditAmount);
        dest.writeParcelable(minCreditCurrency, flags);
        dest.writeValue(maxCreditAmount);
        dest.writeParcelable(maxCreditCurrency, flags);
        dest.writeValue(minBalanceAmount);
        dest.writeParcelable(minBalanceCurrency, flags);
        dest.writeValue(minBalancePercent);
        dest.writeValue(creditEnabled);
        dest.writeValue(debitEnabled);
        dest.writeTypedList(accountsForOpen);
    }

    public static final Creator<AccountProductTerm> CREATOR = new Creator<AccountProductTerm>() {
        @Override
        public AccountProductTerm createFromParcel(Parcel source) {
            return new AccountProductTerm(source);
        }

        @Override
        public AccountProductTerm[] newArray(int size) {
            return new AccountProductTerm[size];
        }
    };
}
