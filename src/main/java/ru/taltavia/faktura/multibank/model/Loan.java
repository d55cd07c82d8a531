/*
 * Builds a loan product from a server JSON object and exposes it to list and detail screens
 * through the Product contract and plain getters. parse reads the scalar fields and the nested
 * currency, debt, next payment and recipient. It then flattens the loan-card entries into strings,
 * copies the action flags and finally derives hasInfo from what was filled in. Several list
 * methods treat a non-empty closeDate as the closed state and then hide sums and payment dates.
 * Instances also move between Android components as a Parcelable, so writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.StringUtils;

public class Loan implements Product {

    private long id;
    private String productName;
    private String displayNumber;
    /**
     * Fallback display name built in parse from the display number and open date; getProductName
     * returns it whenever productName is null or empty.
     */
    private String hint;
    private String openDate;
    private String loaner;
    private Currency currency;
    private LoanDebt outstandingDebt;
    private LoanPayment nextPayment;
    private String loanPurpose;
    private String maturityDate;
    private Double amount;
    private Double annuity;
    private Double interestRate;
    private Double interestRateCash;
    private Double interestRateNonCash;
    private String graceComment;
    private Double graceRate;
    private Double fullAmount;
    private String closeDate;
    private String comment;
    /**
     * Tree of name/value entries from the JSON "infos" array; it stays null, not empty, when that
     * array is missing or has no elements.
     */
    private ArrayList<LoanCode> codes;
    private String repayPaymentPurpose;
    private String lastUpdateDate;
    private Recipient recipient;
    /**
     * Card labels collected from "loanCards". It is null when the array is absent or empty, but
     * can be an empty list if every entry gave an empty label.
     */
    private ArrayList<String> loanCards;
    private boolean hasSchedule;
    /**
     * Derived at the end of parse rather than read from JSON; it keeps its false default when
     * parse receives a null object.
     */
    private boolean hasInfo;
    private boolean hidden;
    private boolean canPay;
    private boolean canEarlyRepayment;
    private boolean canEarlyFullRepayment;


    @SuppressWarnings("unused")
    public static Loan parse(JSONObject jsonObj) {
        // A null object yields a loan with every field at its default: id 0, references null and
        // all flags false, including hasInfo.
        Loan result = new Loan();
        if (jsonObj == null) {
            return result;
        }
        result.id = JsonParser.getNotNullableLong(jsonObj, "id");
        result.productName = JsonParser.getNullableString(jsonObj, "productName");
        result.displayNumber = JsonParser.getNullableString(jsonObj, "displayNumber");
        result.openDate = JsonParser.getNullableString(jsonObj, "openDateS");
        // Must follow the reads of displayNumber and openDate, since the hint is generated from
        // both.
        result.hint = StringUtils.generateHint(result.displayNumber, result.getOpenDate(), false);

        result.loaner = JsonParser.getNullableString(jsonObj, "loaner");
        result.currency = Currency.parse(jsonObj.optJSONObject("currency"));
        result.outstandingDebt = LoanDebt.parse(jsonObj.optJSONObject("outstandingDebt"));
        result.nextPayment = LoanPayment.parse(jsonObj.optJSONObject("nextPayment"));
        result.loanPurpose = JsonParser.getNullableString(jsonObj, "loanPurpose");
        result.maturityDate = JsonParser.getNullableString(jsonObj, "maturityDateS");
        result.amount = JsonParser.getNullableDouble(jsonObj, "amount");
        result.annuity = JsonParser.getNullableDouble(jsonObj, "annuity");
        result.interestRate = JsonParser.getNullableDouble(jsonObj, "interestRate");
        result.interestRateCash = JsonParser.getNullableDouble(jsonObj, "interestRateCash");
        result.interestRateNonCash = JsonParser.getNullableDouble(jsonObj, "interestRateNonCash");
        result.graceComment = JsonParser.getNullableString(jsonObj, "graceComment");
        result.graceRate = JsonParser.getNullableDouble(jsonObj, "graceRate");
        result.fullAmount = JsonParser.getNullableDouble(jsonObj, "fullAmount");
        result.closeDate = JsonParser.getNullableString(jsonObj, "closeDateS");
        result.comment = JsonParser.getNullableString(jsonObj, "comment");
        result.repayPaymentPurpose = JsonParser.getNullableString(jsonObj, "repayPaymentPurpose");
        // The recipient is built from the whole loan object, not from a nested key.
        result.recipient = Recipient.parseForLoan(jsonObj);
        result.lastUpdateDate = JsonParser.getNullableString(jsonObj, "lastUpdateDate");
        JSONArray infos = jsonObj.optJSONArray("infos");
        int infosSize = (infos == null) ? 0 : infos.length();
        if (infosSize > 0) {
            // Each element goes through LoanCode.parse. An element that is not an object makes
            // optJSONObject return null, which LoanCode.parse turns into an empty entry instead of
            // skipping it, so positions match the array.
            result.codes = new ArrayList<>(infosSize);
            for (int i = 0; i < infosSize; i++) {
                result.codes.add(LoanCode.parse(infos.optJSONObject(i)));
            }
        }
        JSONArray loanCards = jsonObj.optJSONArray("loanCards");
        int loanCardsSize = (loanCards == null) ? 0 : loanCards.length();
        if (loanCardsSize > 0) {
            result.loanCards = new ArrayList<>(loanCardsSize);
            for (int i = 0; i < loanCardsSize; i++) {
                JSONObject loanCard = loanCards.optJSONObject(i);
                // The label comes from StringUtils.nvlString over the card's "name" and "pan"
                // values. Entries whose label ends up empty are dropped, so the list can be
                // shorter than the array.
                String loanCardNum = StringUtils.nvlString(
                        JsonParser.getNullableString(loanCard, "name"),
                        JsonParser.getNullableString(loanCard, "pan"));
                if (!TextUtils.isEmpty(loanCardNum)) {
                    result.loanCards.add(loanCardNum);
                }
            }
        }

        result.hasSchedule = JsonParser.getBoolean(jsonObj, "hasSchedule");
        result.hidden = JsonParser.getBoolean(jsonObj, "hidden");
        JSONObject loanAct = jsonObj.optJSONObject("actions");
        // Without an "actions" object, canPay and both early-repayment flags keep their false
        // default.
        if (loanAct != null) {
            result.canPay = JsonParser.getBoolean(loanAct, "canPay");
            result.canEarlyRepayment = JsonParser.getBoolean(loanAct, "canEarlyRepayment");
            result.canEarlyFullRepayment = JsonParser.getBoolean(loanAct, "canEarlyFullRepayment");
        }
        // Runs last because it reads closeDate, amount, interestRate, openDate, nextPayment and
        // outstandingDebt, which must already be set. An open loan has info if it has a next
        // payment or a debt. A closed loan has info if it has an amount, a rate, an open date or a
        // next payment with a non-empty grace period. For example, a closed loan with only amount
        // 50000 gets true, and an open loan with neither nextPayment nor outstandingDebt gets
        // false.
        final LoanPayment nextPayment = result.getNextPayment();
        if ((!result.isClose() && nextPayment == null && result.getOutstandingDebt() == null) ||
                (result.isClose() && result.getAmount() == null && result.getInterestRate() == null && result.getOpenDate() == null &&
                 (nextPayment == null || TextUtils.isEmpty(nextPayment.getGracePeriod())))) {
            result.hasInfo = false;
        } else {
            result.hasInfo = true;
        }

        return result;
    }

    /**
     * Private, so instances come only from parse or from a Parcel through CREATOR.
     */
    private Loan() {
    }


    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getProductId() {
        // Prefixes the numeric id as a string key; id 42 gives "LN_42".
        return "LN_" + id;
    }

    @Override
    public int getProductType() {
        return 3;
    }

    @Override
    public boolean isShowInHiddenProducts() {
        // Visibility in the hidden-products list follows the same hidden flag that isHidden
        // returns and setHidden changes.
        return hidden;
    }

    @Override
    public boolean isShowAtFinancesPage() {
        return true;
    }

    public boolean hasName() {
        return productName != null && !productName.isEmpty();
    }

    @Override
    public String getProductName() {
        // Falls back to hint when no custom name is set, so setName(null) or setName("") brings
        // the generated hint back.
        return (productName == null || productName.isEmpty()) ? hint : productName;
    }

    @Override
    public void setName(String name) {
        this.productName = name;
    }

    @Override
    public boolean canRename() {
        return true;
    }

    @Override
    public boolean canDelete() {
        return false;
    }

    @Override
    public boolean canChangeVisibility() {
        return true;
    }

    @Override
    public int getIcon() {
        // Closed loans (non-empty closeDate) get the closed-product icon; open ones return 0.
        return TextUtils.isEmpty(closeDate) ? 0 : R.drawable.ic_product_closed;
    }

    @Override
    public boolean isClose() {
        return !TextUtils.isEmpty(closeDate);
    }

    @Override
    public String getCloseDate() {
        return closeDate;
    }

    @Override
    public Double getListSum(int listType) {
        // Open loans show the amount of their outstanding debt. Closed loans and loans without a
        // debt object return null.
        return TextUtils.isEmpty(closeDate) && outstandingDebt != null ? outstandingDebt.getAmount() : null;
    }

    @Override
    public Currency getCurrency(int listType) {
        return currency;
    }

    @Override
    public Double getNextListSum(int listType) {
        return TextUtils.isEmpty(closeDate) && nextPayment != null ? nextPayment.getAmount() : null;
    }

    @Override
    public String getNextDate(Context context, Double nextListSum) {
        // Closed loans and loans without a next payment show no date line.
        if (!TextUtils.isEmpty(closeDate) || nextPayment == null) {
            return null;
        }
        if (!TextUtils.isEmpty(nextPayment.getDate())) {
            // A known payment date is inserted into the loans_for_payment string. Otherwise the
            // title-only string is used, and only when the caller passes a non-null next sum.
            return context.getString(R.string.loans_for_payment, nextPayment.getDate());
        }
        if (nextListSum != null) {
            return context.getString(R.string.loans_for_payment_title);
        }
        return null;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getDisplayNumber() {
        // Prefixes the numero sign, so "12345" becomes "№12345"; a null or empty number returns
        // null.
        return TextUtils.isEmpty(displayNumber) ? null : "\u2116" + displayNumber;
    }

    @SuppressWarnings("unused")
    public String getHint() {
        return hint;
    }


    public Currency getCurrency() {
        return currency;
    }

    public String getLoaner() {
        return loaner;
    }

    public LoanDebt getOutstandingDebt() {
        return outstandingDebt;
    }

    public LoanPayment getNextPayment() {
        return nextPayment;
    }

    public String getLoanPurpose() {
        return loanPurpose;
    }

    public String getOpenDate() {
        return openDate;
    }

    @SuppressWarnings("unused")
    public String getMaturityDate() {
        return maturityDate;
    }

    @SuppressWarnings("unused")
    public Double getAmount() {
        return amount;
    }

    public Double getAnnuity() {
        return annuity;
    }

    @SuppressWarnings("unused")
    public Double getInterestRate() {
        return interestRate;
    }

    @SuppressWarnings("unused")
    public Double getInterestRateCash() {
        return interestRateCash;
    }

    @SuppressWarnings("unused")
    public Double getInterestRateNonCash() {
        return interestRateNonCash;
    }

    public String getGraceComment() {
        return graceComment;
    }

    @SuppressWarnings("unused")
    public Double getGraceRate() {
        return graceRate;
    }

    @SuppressWarnings("unused")
    public String getComment() {
        return comment;
    }

    public String getRepayPaymentPurpose() {
        return repayPaymentPurpose;
    }

    public boolean hasSchedule() {
        return hasSchedule;
    }

    public boolean hasInfo() {
        return hasInfo;
    }

    public boolean canPay() {
        return canPay;
    }

    public boolean showEarlyRepayment() {
        // True when either early-repayment action is allowed; for example, canEarlyRepayment false
        // with canEarlyFullRepayment true still gives true.
        return canEarlyRepayment || canEarlyFullRepayment;
    }

    public boolean canEarlyRepayment() {
        return canEarlyRepayment;
    }

    public boolean canEarlyFullRepayment() {
        return canEarlyFullRepayment;
    }

    public ArrayList<String> getLoanCards() {
        return loanCards;
    }

    public Recipient getRecipient() {
        return recipient;
    }

    @SuppressWarnings("unused")
    public Double getFullAmount() {
        return fullAmount;
    }

    @SuppressWarnings("unused")
    public ArrayList<LoanCode> getCodes() {
        return codes;
    }

    public String getLastUpdateDate() {
        return lastUpdateDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly. A Parcel carries no field
        // names, so adding, removing or moving a field on only one side shifts every later read.
        dest.writeLong(this.id);
        dest.writeString(this.productName);
        dest.writeString(this.displayNumber);
        dest.writeString(this.openDate);
        dest.writeString(this.hint);
        dest.writeString(this.loaner);
        dest.writeParcelable(this.currency, flags);
        dest.writeParcelable(this.outstandingDebt, flags);
        dest.writeParcelable(this.nextPayment, flags);
        dest.writeString(this.loanPurpose);
        dest.writeString(this.maturityDate);
        // writeValue is used for the Double fields so that null survives the round trip, which a
        // primitive writeDouble could not carry.
        dest.writeValue(this.amount);
        dest.writeValue(this.annuity);
        dest.writeValue(this.interestRate);
        dest.writeValue(this.interestRateCash);
        dest.writeValue(this.interestRateNonCash);
        dest.writeString(this.graceComment);
        dest.writeValue(this.graceRate);
        dest.writeValue(this.fullAmount);
        dest.writeString(this.closeDate);
        dest.writeString(this.comment);
        dest.writeString(this.repayPaymentPurpose);
        dest.writeString(this.lastUpdateDate);
        dest.writeParcelable(this.recipient, flags);
        dest.writeTypedList(this.codes);
        dest.writeStringList(this.loanCards);
        // Booleans are written as single bytes, 1 for true and 0 for false, and read back with ==
        // 1.
        dest.writeByte(this.hasSchedule ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hidden ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasInfo ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canPay ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canEarlyRepayment ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canEarlyFullRepayment ? (byte) 1 : (byte) 0);
    }

    protected Loan(Parcel in) {
        this.id = in.readLong();
        this.productName = in.readString();
        this.displayNumber = in.readString();
        this.openDate = in.readString();
        this.hint = in.readString();
        this.loaner = in.readString();
        // Each nested Parcelable is read with its own class loader so that its CREATOR can be
        // found.
        this.currency = in.readParcelable(Currency.class.getClassLoader());
        this.outstandingDebt = in.readParcelable(LoanDebt.class.getClassLoader());
        this.nextPayment = in.readParcelable(LoanPayment.class.getClassLoader());
        this.loanPurpose = in.readString();
        this.maturityDate = in.readString();
        this.amount = (Double) in.readValue(null);
        this.annuity = (Double) in.readValue(null);
        this.interestRate = (Double) in.readValue(null);
        this.interestRateCash = (Double) in.readValue(null);
        this.interestRateNonCash = (Double) in.readValue(null);
        this.graceComment = in.readString();
        this.graceRate = (Double) in.readValue(null);
        this.fullAmount = (Double) in.readValue(null);
        this.closeDate = in.readString();
        this.comment = in.readString();
        this.repayPaymentPurpose = in.readString();
        this.lastUpdateDate = in.readString();
        this.recipient = in.readParcelable(Recipient.class.getClassLoader());
        // Uses LoanCode.CREATOR to rebuild the nested entries written by writeTypedList.
        this.codes = in.createTypedArrayList(LoanCode.CREATOR);
        this.loanCards = in.createStringArrayList();
        this.hasSchedule = in.readByte() == 1;
        this.hidden = in.readByte() == 1;
        this.hasInfo = in.readByte() == 1;
        this.canPay = in.readByte() == 1;
        this.canEarlyRepayment = in.readByte() == 1;
        this.canEarlyFullRepayment = in.readByte() == 1;
    }

    /**
     * Android uses this to recreate Loan instances from a Parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<Loan> CREATOR = new Parcelable.Creator<Loan>() {
        @Override
        public Loan createFromParcel(Parcel source) {
            return new Loan(source);
        }

        @Override
        public Loan[] newArray(int size) {
            return new Loan[size];
        }
    };
}
