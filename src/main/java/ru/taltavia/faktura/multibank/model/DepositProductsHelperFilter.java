/*
 * Records the user's chosen deposit search criteria through chained setters that each return this,
 * and renders them as a short caption. The feature flags are Booleans that start null and can only
 * be set to true, so isEmpty and the parcel can tell "not chosen" apart from "chosen". Period and
 * capitalization are kept as DepositProductsFilter enums and turned into names for getters and the
 * parcel. equals and hashCode cover every field, so two filters built from the same choices
 * compare equal.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.NumberUtils;

public class DepositProductsHelperFilter implements Parcelable {

    private Currency currency;
    private Double amount;
    private DepositProductsFilter.Period period;
    private Boolean reinforcement;
    private Boolean withdraw;
    private Boolean prolongation;
    private DepositProductsFilter.Capitalization capitalization;
    private String filialBankId;
    private String capitalizationPeriodId;

    public DepositProductsHelperFilter() {
    }

    /**
     * A null context gives "". Otherwise the caption is "deposits", then either " on <sum>
     * <symbol>" when an amount is set or the currency's name when only a currency is set, then the
     * period label. For example, an amount of 10000 with a currency and ONE_MONTH gives deposits,
     * on, the sum formatted by NumberUtils.formatSum, the symbol, and the period_from_1_month
     * text.
     */
    public String toString(Context context) {
        if (context == null) return "";

        StringBuilder result = new StringBuilder();
        result.append(context.getString(R.string.deposits));
        if (amount != null) {
            result.append(" ").append(context.getString(R.string.on))
                    .append(" ").append(NumberUtils.formatSum(amount))
                    .append((currency == null) ? "" : (" " + currency.getCurrencySymbol()));
        } else if (currency != null) {
            result.append(" ").append(currency.getTransferMoneyName(context));
        }
        if (period != null) {
            // Always uses the "from" label from getValue, never the exact-term label.
            result.append(" ").append(context.getString(period.getValue()));
        }
        return result.toString();
    }

    public DepositProductsHelperFilter setCurrency(Currency currency) {
        this.currency = currency;
        return this;
    }

    public DepositProductsHelperFilter setAmount(Double amount) {
        this.amount = amount;
        return this;
    }

    /**
     * Takes a constant name; an empty or unknown name sets period to null, clearing any earlier
     * choice.
     */
    public DepositProductsHelperFilter setPeriod(String period) {
        this.period = DepositProductsFilter.Period.getPeriod(period);
        return this;
    }

    /**
     * false is a no-op, so once set to true this flag cannot go back to null or false through the
     * setter; only a new instance starts at null. The same holds for withdraw and prolongation.
     */
    public DepositProductsHelperFilter setReinforcement(boolean check) {
        if (!check) return this;
        this.reinforcement = true;
        return this;
    }

    public DepositProductsHelperFilter setWithdraw(boolean check) {
        if (!check) return this;
        this.withdraw = true;
        return this;
    }

    public DepositProductsHelperFilter setProlongation(boolean check) {
        if (!check) return this;
        this.prolongation = true;
        return this;
    }

    /**
     * Both flags true gives ANY; both false leaves the earlier capitalization unchanged rather
     * than clearing it.
     */
    public DepositProductsHelperFilter setCapitalization(boolean checkDeposit, boolean checkOtherAccount) {
        if (checkDeposit && checkOtherAccount) {
            capitalization = DepositProductsFilter.Capitalization.ANY;
        } else if (checkDeposit) {
            capitalization = DepositProductsFilter.Capitalization.DEPOSIT;
        } else if (checkOtherAccount) {
            capitalization = DepositProductsFilter.Capitalization.OTHER_ACCOUNT;
        }
        return this;
    }

    public DepositProductsHelperFilter setFilialId(String filialId) {
        this.filialBankId = filialId;
        return this;
    }

    public DepositProductsHelperFilter setCapitalizationPeriods(String capitalizationPeriodId) {
        this.capitalizationPeriodId = capitalizationPeriodId;
        return this;
    }

    /**
     * filialBankId and capitalizationPeriodId are not checked, so a filter with only a branch or a
     * capitalization period chosen still counts as empty.
     */
    public boolean isEmpty() {
        return amount == null &&
                currency == null &&
                period == null &&
                reinforcement == null &&
                withdraw == null &&
                prolongation == null &&
                capitalization == null;
    }

    /**
     * Reads in the same order writeToParcel writes. writeValue and readValue keep nulls, so the
     * tri-state Booleans and an unset amount survive the round trip.
     */
    private DepositProductsHelperFilter(Parcel in) {
        currency = in.readParcelable(Currency.class.getClassLoader());
        amount = (Double) in.readValue(null);
        period = DepositProductsFilter.Period.getPeriod(in.readString());
        reinforcement = (Boolean) in.readValue(null);
        withdraw = (Boolean) in.readValue(null);
        prolongation = (Boolean) in.readValue(null);
        capitalization = DepositProductsFilter.Capitalization.getCapitalization(in.readString());
        filialBankId = in.readString();
        capitalizationPeriodId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(currency, flags);
        dest.writeValue(amount);
        // The period is written by name() and read back through getPeriod's toString match; both
        // give the same string for this enum.
        dest.writeString((period == null) ? null : period.name());
        dest.writeValue(reinforcement);
        dest.writeValue(withdraw);
        dest.writeValue(prolongation);
        dest.writeString((capitalization == null) ? null : capitalization.toString());
        dest.writeString(filialBankId);
        dest.writeString(capitalizationPeriodId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DepositProductsHelperFilter> CREATOR = new Creator<DepositProductsHelperFilter>() {
        @Override
        public DepositProductsHelperFilter createFromParcel(Parcel in) {
            return new DepositProductsHelperFilter(in);
        }

        @Override
        public DepositProductsHelperFilter[] newArray(int size) {
            return new DepositProductsHelperFilter[size];
        }
    };

    public String getAmount() {
        // Concatenation uses Double.toString, so 10000 becomes "10000.0", not the formatted sum
        // shown in the caption.
        return (amount == null) ? null : ("" + amount);
    }

    public DepositProductsFilter.Capitalization getCapitalization() {
        return capitalization;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getCurrencyCode() {
        return (currency == null) ? null : currency.getCode();
    }

    public String getPeriod() {
        return (period == null) ? null : period.name();
    }

    public Boolean getProlongation() {
        return prolongation;
    }

    public Boolean getReinforcement() {
        return reinforcement;
    }

    public Boolean getWithdraw() {
        return withdraw;
    }

    public String getFilialBankId() {
        return filialBankId;
    }

    public String getCapitalizationPeriodId() {
        return capitalizationPeriodId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DepositProductsHelperFilter that = (DepositProductsHelperFilter) o;

        if (currency != null ? !currency.equals(that.currency) : that.currency != null) return false;
        if (amount != null ? !amount.equals(that.amount) : that.amount != null) return false;
        // Enum constants are singletons, so an identity check is enough here and for
        // capitalization.
        if (period != that.period) return false;
        if (reinforcement != null ? !reinforcement.equals(that.reinforcement) : that.reinforcement != null)
            return false;
        if (withdraw != null ? !withdraw.equals(that.withdraw) : that.withdraw != null) return false;
        if (prolongation != null ? !prolongation.equals(that.prolongation) : that.prolongation != null)
            return false;
        if (filialBankId != null ? !filialBankId.equals(that.filialBankId) : that.filialBankId != null)
            return false;
        if (capitalizationPeriodId != null ? !capitalizationPeriodId.equals(that.capitalizationPeriodId) : that.capitalizationPeriodId != null)
            return false;
        return capitalization == that.capitalization;
    }

    @Override
    public int hashCode() {
        // Combines the same nine fields that equals compares with the usual multiplier of 31, so
        // equal filters always hash alike; null fields add 0.
        int result = currency != null ? currency.hashCode() : 0;
        result = 31 * result + (amount != null ? amount.hashCode() : 0);
        result = 31 * result + (period != null ? period.hashCode() : 0);
        result = 31 * result + (reinforcement != null ? reinforcement.hashCode() : 0);
        result = 31 * result + (withdraw != null ? withdraw.hashCode() : 0);
        result = 31 * result + (prolongation != null ? prolongation.hashCode() : 0);
        result = 31 * result + (capitalization != null ? capitalization.hashCode() : 0);
        result = 31 * result + (filialBankId != null ? filialBankId.hashCode() : 0);
        result = 31 * result + (capitalizationPeriodId != null ? capitalizationPeriodId.hashCode() : 0);
        return result;
    }
}
