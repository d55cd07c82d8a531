/*
 * Holds the values of one payment order form. A private constructor fills every field from a
 * JSONObject and can only be reached through parse. A second private constructor rebuilds the same
 * fields from a Parcel through CREATOR. writeToParcel and that Parcel constructor share one fixed
 * field order, so both must change together. No method here alters a field after construction;
 * callers read values through getters, and a few of them (sum, nds, toCurrency, paymentPeriod)
 * convert or format on the way out.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.util.TimeUtils;

public class OrderForm implements Parcelable {

    /**
     * Android uses this to rebuild instances delivered in a Parcel; both methods only delegate, so
     * all field logic lives in the Parcel constructor.
     */
    public static final Creator<OrderForm> CREATOR = new Creator<OrderForm>() {
        @Override
        public OrderForm createFromParcel(Parcel in) {
            return new OrderForm(in);
        }

        @Override
        public OrderForm[] newArray(int size) {
            return new OrderForm[size];
        }
    };

    /**
     * Nullable: stays null when the JSON has no sum, and getSumS then returns null too.
     */
    private Double sum;
    private Currency currency;
    private String from;
    private String to;
    private String toAccNumber;
    private String toName;
    private String toTSCName;
    private BankSelectItem toBank;
    private SelectItem toKbk104;
    private SelectItem toOktmo105;
    private DpCountryAndCity toCountry;
    private DpCountryAndCity toCity;
    private Currency toCurrency;
    private String toPhoneNumber;
    private String toMessage;
    private String toKpp;
    private String toInn;
    private String toUip;
    private String panmask;
    private String purpose;
    /**
     * Kept as a boxed Long so an absent value stays null; it is exposed only as text through
     * getNdsValueId.
     */
    private Long nds;
    private boolean insideBank;
    private boolean readOnlySum;
    private boolean readOnlyPurpose;
    private String purposeCode;
    private Double amountOfRecovery;
    private Commission commission;
    /**
     * Stays null when the JSON array is missing or empty; it can still be an empty list when no
     * entry parses.
     */
    private ArrayList<DepositContractAccount> depositContractAccounts;
    private Loan loan;
    private boolean houseAndUtility;
    private String paymentCode;
    private String serviceCode;
    private String unifiedAccountNumber;
    private String executorDocNumber;
    private String executorAccountNumber;
    /**
     * Stored as received; getPaymentPeriod returns it passed through TimeUtils.formatGisDate.
     */
    private String paymentPeriod;
    private String additionalComment;

    /**
     * Reads each key on its own, so a missing key affects only that field. Nested objects come
     * from optJSONObject, which yields null for an absent or non-object value, and are handed to
     * each type's parse.
     */
    private OrderForm(JSONObject o) {
        sum = JsonParser.getNullableDouble(o, "sum");
        currency = Currency.parse(o.optJSONObject("currency"));
        from = JsonParser.getNullableString(o, "from");
        to = JsonParser.getNullableString(o, "to");
        toAccNumber = JsonParser.getNullableString(o, "toAccNumber");
        toName = JsonParser.getNullableString(o, "toName");
        toTSCName = JsonParser.getNullableString(o, "toTSCName");
        toBank = BankSelectItem.parse(o.optJSONObject("toBank"));
        toPhoneNumber = JsonParser.getNullableString(o, "toPhoneNumber");
        toMessage = JsonParser.getNullableString(o, "toMessage");
        toKpp = JsonParser.getNullableString(o, "toKpp");
        toInn = JsonParser.getNullableString(o, "toInn");
        toUip = JsonParser.getNullableString(o, "toUip");
        panmask = JsonParser.getNullableString(o, "panmask");
        purpose = JsonParser.getNullableString(o, "purpose");
        nds = JsonParser.getNullableLong(o, "nds");
        insideBank = JsonParser.getBoolean(o, "insideBank");
        readOnlySum = JsonParser.getBoolean(o, "readOnlySum");
        readOnlyPurpose = JsonParser.getBoolean(o, "readOnlyPurpose");
        toKbk104 = SelectItem.parseForSpinnerRowValue(o.optJSONObject("toKbk104"));
        toOktmo105 = SelectItem.parseForSpinnerRowValue(o.optJSONObject("toOktmo105"));
        toCountry = DpCountryAndCity.parse(o.optJSONObject("toCountry"));
        toCity = DpCountryAndCity.parse(o.optJSONObject("toCity"));
        toCurrency = Currency.parseAllowNull(o.optJSONObject("toCurrency"));
        purposeCode = JsonParser.getNullableString(o, "purposeCode");
        amountOfRecovery = JsonParser.getNullableDouble(o, "amountOfRecovery");
        commission = Commission.parse(o.optJSONObject("commission"));
        // optJSONArray gives null for a missing key, and the length guard then keeps the list
        // null, as it does for an empty array.
        JSONArray dca = o.optJSONArray("depositContractAccounts");
        int dcaLength = dca == null ? 0 : dca.length();
        if (dcaLength > 0) {
            depositContractAccounts = new ArrayList<>(dcaLength);
            DepositContractAccount account;
            for (int i = 0; i < dcaLength; i++) {
                // Entries whose parse returns null are dropped, so the list can be shorter than
                // the JSON array: three entries with one unparsable give a list of two.
                if ((account = DepositContractAccount.parse(dca.optJSONObject(i), null)) != null) {
                    depositContractAccounts.add(account);
                }
            }
        }
        // Loan.parse is only called with a present object; without one, loan keeps its default
        // null.
        JSONObject loanJSON = o.optJSONObject("loan");
        if (loanJSON != null) {
            loan = Loan.parse(loanJSON);
        }
        houseAndUtility = JsonParser.getBoolean(o, "houseAndUtility");
        paymentCode = JsonParser.getNullableString(o, "paymentCode");
        serviceCode = JsonParser.getNullableString(o, "serviceCode");
        unifiedAccountNumber = JsonParser.getNullableString(o, "unifiedAccountNumber");
        executorDocNumber = JsonParser.getNullableString(o, "executorDocNumber");
        executorAccountNumber = JsonParser.getNullableString(o, "executorAccountNumber");
        paymentPeriod = JsonParser.getNullableString(o, "paymentPeriod");
        additionalComment = JsonParser.getNullableString(o, "additionalComment");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Parcel has no field names, so
     * any mismatch shifts every later value into the wrong field.
     */
    private OrderForm(Parcel in) {
        sum = (Double) in.readValue(Double.class.getClassLoader());
        currency = in.readParcelable(Currency.class.getClassLoader());
        from = in.readString();
        to = in.readString();
        toAccNumber = in.readString();
        toName = in.readString();
        toTSCName = in.readString();
        toBank = in.readParcelable(BankSelectItem.class.getClassLoader());
        toPhoneNumber = in.readString();
        toMessage = in.readString();
        toKpp = in.readString();
        toInn = in.readString();
        toUip = in.readString();
        panmask = in.readString();
        purpose = in.readString();
        nds = (Long) in.readValue(Long.class.getClassLoader());
        // Booleans travel as one byte each, 1 for true and 0 for false.
        insideBank = in.readByte() != 0;
        readOnlySum = in.readByte() != 0;
        readOnlyPurpose = in.readByte() != 0;
        toKbk104 = in.readParcelable(SelectItem.class.getClassLoader());
        toOktmo105 = in.readParcelable(SelectItem.class.getClassLoader());
        toCountry = in.readParcelable(DpCountryAndCity.class.getClassLoader());
        toCity = in.readParcelable(DpCountryAndCity.class.getClassLoader());
        toCurrency = in.readParcelable(Currency.class.getClassLoader());
        purposeCode = in.readString();
        amountOfRecovery = (Double) in.readValue(Double.class.getClassLoader());
        commission = in.readParcelable(Commission.class.getClassLoader());
        // Yields null when writeTypedList was given a null list, so a null list from the JSON
        // stays null after the round trip.
        depositContractAccounts = in.createTypedArrayList(DepositContractAccount.CREATOR);
        loan = in.readParcelable(Loan.class.getClassLoader());
        houseAndUtility = in.readByte() != 0;
        paymentCode = in.readString();
        serviceCode = in.readString();
        unifiedAccountNumber = in.readString();
        executorDocNumber = in.readString();
        executorAccountNumber = in.readString();
        paymentPeriod = in.readString();
        additionalComment = in.readString();
    }

    /**
     * Returns null for null input instead of building an empty form, so callers must check the
     * result.
     */
    public static OrderForm parse(JSONObject o) {
        if (o == null) return null;
        return new OrderForm(o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used for the boxed numbers because it records null, which a primitive
        // writeDouble or writeLong could not.
        dest.writeValue(sum);
        dest.writeParcelable(currency, flags);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(toAccNumber);
        dest.writeString(toName);
        dest.writeString(toTSCName);
        dest.writeParcelable(toBank, flags);
        dest.writeString(toPhoneNumber);
        dest.writeString(toMessage);
        dest.writeString(toKpp);
        dest.writeString(toInn);
        dest.writeString(toUip);
        dest.writeString(panmask);
        dest.writeString(purpose);
        dest.writeValue(nds);
        dest.writeByte((byte) (insideBank ? 1 : 0));
        dest.writeByte((byte) (readOnlySum ? 1 : 0));
        dest.writeByte((byte) (readOnlyPurpose ? 1 : 0));
        dest.writeParcelable(toKbk104, flags);
        dest.writeParcelable(toOktmo105, flags);
        dest.writeParcelable(toCountry, flags);
        dest.writeParcelable(toCity, flags);
        dest.writeParcelable(toCurrency, flags);
        dest.writeString(purposeCode);
        dest.writeValue(amountOfRecovery);
        dest.writeParcelable(commission, flags);
        dest.writeTypedList(depositContractAccounts);
        dest.writeParcelable(loan, flags);
        dest.writeByte((byte) (houseAndUtility ? 1 : 0));
        dest.writeString(paymentCode);
        dest.writeString(serviceCode);
        dest.writeString(unifiedAccountNumber);
        dest.writeString(executorDocNumber);
        dest.writeString(executorAccountNumber);
        dest.writeString(paymentPeriod);
        dest.writeString(additionalComment);
    }

    public Double getSum() {
        return sum;
    }

    /**
     * String concatenation uses Double.toString, so a sum of 1500 comes back as "1500.0".
     */
    public String getSumS() {
        return sum == null ? null : "" + sum;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getToAccNumber() {
        return toAccNumber;
    }

    public String getToName() {
        return toName;
    }

    public String getToTSCName() {
        return toTSCName;
    }

    public BankSelectItem getToBank() {
        return toBank;
    }

    public SelectItem getToKbk104() {
        return toKbk104;
    }

    public SelectItem getToOktmo105() {
        return toOktmo105;
    }

    public DpCountryAndCity getToCountry() {
        return toCountry;
    }

    public DpCountryAndCity getToCity() {
        return toCity;
    }

    /**
     * Returns only the code of the destination currency, or null when toCurrency is absent.
     */
    public String getToCurrencyCode() {
        Currency currency = this.toCurrency;
        return currency == null ? null : currency.getCode();
    }

    public String getToPhoneNumber() {
        return toPhoneNumber;
    }

    public String getToMessage() {
        return toMessage;
    }

    public String getToKpp() {
        return toKpp;
    }

    public String getToInn() {
        return toInn;
    }

    public String getToUip() {
        return toUip;
    }

    public String getPanmask() {
        return panmask;
    }

    public String getPurpose() {
        return purpose;
    }

    /**
     * Turns the number into its decimal text, so 20 becomes "20", and keeps null as null.
     */
    public String getNdsValueId() {
        return nds == null ? null : "" + nds;
    }

    public ArrayList<DepositContractAccount> getDepositContractAccounts() {
        return depositContractAccounts;
    }

    public Loan getLoan() {
        return loan;
    }

    public boolean isInsideBank() {
        return insideBank;
    }

    public boolean isReadOnlySum() {
        return readOnlySum;
    }

    public boolean isReadOnlyPurpose() {
        return readOnlyPurpose;
    }

    public boolean isHouseAndUtility() {
        return houseAndUtility;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getUnifiedAccountNumber() {
        return unifiedAccountNumber;
    }

    public String getExecutorDocNumber() {
        return executorDocNumber;
    }

    public String getExecutorAccountNumber() {
        return executorAccountNumber;
    }

    /**
     * Unlike the other getters, returns the stored text after TimeUtils.formatGisDate has
     * formatted it, not the raw value.
     */
    public String getPaymentPeriod() {
        return TimeUtils.formatGisDate(paymentPeriod);
    }

    public String getPurposeCode() {
        return purposeCode;
    }

    public Double getAmountOfRecovery() {
        return amountOfRecovery;
    }

    public Commission getCommission() {
        return commission;
    }

    public String getAdditionalComment() {
        return additionalComment;
    }
}
