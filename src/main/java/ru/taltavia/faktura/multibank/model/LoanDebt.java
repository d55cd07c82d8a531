/*
 * Holds the breakdown of a loan's outstanding debt as nullable Doubles: the total, principal,
 * interest, monthly interest, the overdue parts and the penalty. parse reads them from JSON and,
 * when the total is missing, derives it from five of the parts; Loan uses that total as its list
 * sum. The values round-trip through a Parcel in a fixed order.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.NumberUtils;

@SuppressWarnings("unused")
public class LoanDebt implements Parcelable {

    private Double amount;
    private Double interestAmount;
    private Double monthInterestAmount;
    private Double overduePrincipalAmount;
    private Double overdueInterestAmount;
    private Double penaltyAmount;
    private Double principalAmount;


    /**
     * Returns null rather than an empty object for missing JSON. This lets Loan treat an absent
     * debt as no debt, both in getListSum and in its hasInfo check.
     */
    protected static LoanDebt parse(JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        }
        LoanDebt result = new LoanDebt();
        result.amount = JsonParser.getNullableDouble(jsonObj, "amount");
        result.interestAmount = JsonParser.getNullableDouble(jsonObj, "interestAmount");
        result.monthInterestAmount = JsonParser.getNullableDouble(jsonObj, "monthInterestAmount");
        result.overduePrincipalAmount = JsonParser.getNullableDouble(jsonObj, "overduePrincipalAmount");
        result.overdueInterestAmount = JsonParser.getNullableDouble(jsonObj, "overdueInterestAmount");
        result.penaltyAmount = JsonParser.getNullableDouble(jsonObj, "penaltyAmount");
        result.principalAmount = JsonParser.getNullableDouble(jsonObj, "principalAmount");
        // Only a missing total is derived; a total sent by the server is kept even if it differs
        // from its parts. monthInterestAmount is not part of the sum. For example, principal 1000,
        // interest 50, overdue principal 200, overdue interest 5 and penalty 10 give 1265.
        if (result.amount == null) {
            // total debt is the sum of all known parts
            result.amount = NumberUtils.nvlAdd(NumberUtils.nvlAdd(NumberUtils.nvlAdd(NumberUtils.nvlAdd(
                    result.getPrincipalAmount(),
                    result.getInterestAmount()),
                    result.getOverduePrincipalAmount()),
                    result.getOverdueInterestAmount()),
                    result.getPenaltyAmount());
        }

        return result;
    }

    private LoanDebt() {
    }

    public Double getAmount() {
        return amount;
    }

    public Double getInterestAmount() {
        return interestAmount;
    }

    public Double getMonthInterestAmount() {
        return monthInterestAmount;
    }

    public Double getOverduePrincipalAmount() {
        return overduePrincipalAmount;
    }

    public Double getOverdueInterestAmount() {
        return overdueInterestAmount;
    }

    public Double getPenaltyAmount() {
        return penaltyAmount;
    }

    public Double getPrincipalAmount() {
        return principalAmount;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each Double is written with writeValue so that null stays null, in the same order the
        // Parcel constructor reads them.
        dest.writeValue(this.amount);
        dest.writeValue(this.interestAmount);
        dest.writeValue(this.monthInterestAmount);
        dest.writeValue(this.overduePrincipalAmount);
        dest.writeValue(this.overdueInterestAmount);
        dest.writeValue(this.penaltyAmount);
        dest.writeValue(this.principalAmount);
    }

    private LoanDebt(Parcel in) {
        this.amount = (Double) in.readValue(null);
        this.interestAmount = (Double) in.readValue(null);
        this.monthInterestAmount = (Double) in.readValue(null);
        this.overduePrincipalAmount = (Double) in.readValue(null);
        this.overdueInterestAmount = (Double) in.readValue(null);
        this.penaltyAmount = (Double) in.readValue(null);
        this.principalAmount = (Double) in.readValue(null);
    }

    public static final Parcelable.Creator<LoanDebt> CREATOR = new Parcelable.Creator<LoanDebt>() {
        @Override
        public LoanDebt createFromParcel(Parcel source) {
            return new LoanDebt(source);
        }

        @Override
        public LoanDebt[] newArray(int size) {
            return new LoanDebt[size];
        }
    };
}
