/*
 * Holds one currency transfer form: payer, payee, payee bank, an optional intermediary bank,
 * commission settings, four purpose lines, display flags and a list of currencies. An instance is
 * built either by parse from a server JSON object or by CREATOR from a Parcel, and is read only
 * through getters afterwards. writeToParcel and the Parcel constructor must handle the same fields
 * in the same order, because Parcel values are read back by position, not by name. A key missing
 * from the JSON leaves a boolean false and a reference field at whatever the parse helpers return
 * for absence.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.Currency;

public class CurrencyTransferForm implements Parcelable {

    /**
     * Which variant of the commission block the form uses. Lookups match constant names exactly,
     * so the strings from JSON and from a Parcel must spell a constant name, with the same case.
     */
    public enum CommissionBlock {
        ALL_VISIBLE,
        WITHOUT_ACC,
        WITHOUT_WHO_PAY;

        /**
         * Unlike valueOf, this never throws: it returns null for a null, empty or unknown name.
         * For example, "WITHOUT_ACC" gives WITHOUT_ACC, but "without_acc" gives null because
         * equals is case-sensitive.
         */
        public static CommissionBlock getType(String name) {
            if (TextUtils.isEmpty(name)) return null;
            for (CommissionBlock type : values()) {
                if (name.equals(type.toString())) return type;
            }
            return null;
        }

        /**
         * Builds the options for who pays the commission. With withoutPayer false the list is
         * PAYER, PAYEE, BOTH in that order; with true it holds only PAYEE. The initial capacity of
         * 3 is the largest size the list can reach.
         */
        public static List<SelectItem> getWhoPayTypes(boolean withoutPayer) {
            List<SelectItem> list = new ArrayList<>(3);
            if (!withoutPayer) {
                list.add(new SelectItem("PAYER", R.string.cur_our));
            }
            list.add(new SelectItem("PAYEE", R.string.cur_ben));
            if (!withoutPayer) {
                list.add(new SelectItem("BOTH", R.string.cur_sha));
            }

            return list;
        }
    }

    public String getPayerName() {
        return payerName;
    }

    public SelectItem getPayerCountry() {
        return payerCountry;
    }

    public String getPayerCity() {
        return payerCity;
    }

    public String getPayerStreet() {
        return payerStreet;
    }

    public boolean isCanEditPayerAddress() {
        return canEditPayerAddress;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public String getPayeeAccountNumber() {
        return payeeAccountNumber;
    }

    public SelectItem getPayeeCountry() {
        return payeeCountry;
    }

    public String getPayeeCity() {
        return payeeCity;
    }

    public String getPayeeStreet() {
        return payeeStreet;
    }

    public boolean isPayeeNonResident() { return payeeNonResident; }

    public boolean isPayeeNonResidentVisible() { return payeeNonResidentVisible; }

    public SelectItem getPayeeBankName() {
        return payeeBankName;
    }

    public SelectItem getPayeeBankBicOrSwift() {
        return payeeBankBicOrSwift;
    }

    public String getPayeeBankCorAccountNumber() {
        return payeeBankCorAccountNumber;
    }

    public String getPayeeBankClearingCode() {
        return payeeBankClearingCode;
    }

    public SelectItem getPayeeBankCountry() {
        return payeeBankCountry;
    }

    public String getPayeeBankCity() {
        return payeeBankCity;
    }

    public String getPayeeBankStreet() {
        return payeeBankStreet;
    }

    public boolean isHasMiddleBank() {
        return hasMiddleBank;
    }

    public SelectItem getMiddleBankName() {
        return middleBankName;
    }

    public SelectItem getMiddleBankBicOrSwift() {
        return middleBankBicOrSwift;
    }

    public String getMiddleBankCorAccountNumber() {
        return middleBankCorAccountNumber;
    }

    public String getMiddleBankClearingCode() {
        return middleBankClearingCode;
    }

    public SelectItem getMiddleBankCountry() {
        return middleBankCountry;
    }

    public String getMiddleBankCity() {
        return middleBankCity;
    }

    public String getMiddleBankStreet() {
        return middleBankStreet;
    }

    public String getCommissionMode() {
        return commissionMode;
    }

    public String getCommissionFrom() {
        return commissionFrom;
    }

    public CommissionBlock getCommissionBlock() { return commissionBlock; }

    public boolean isAttachFileVisible() {
        return attachFileVisible;
    }

    public String getPurpose0() {
        return purpose0;
    }

    public String getPurpose1() {
        return purpose1;
    }

    public String getPurpose2() {
        return purpose2;
    }

    public String getPurpose3() {
        return purpose3;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public boolean isAdditionalBankInfoVisible() {
        return additionalBankInfoVisible;
    }

    public boolean isEngOnly() {
        return engOnly;
    }

    public boolean isTranslate() {
        return translate;
    }

    public boolean isRawPayerAddress() {
        return rawPayerAddress;
    }

    public String getPayerAddressInRaw() {
        return payerAddressInRaw;
    }

    public List<Currency> getInterestCurrencies() {
        return interestCurrencies;
    }

    /**
     * Country fields come from nested JSON objects, bank name and BIC fields from plain strings;
     * all of them are SelectItem so they can back selection rows.
     */
    private String payerName;
    private SelectItem payerCountry;
    private String payerCity;
    private String payerStreet;
    private boolean canEditPayerAddress;
    private String payeeName;
    private String payeeAccountNumber;
    private SelectItem payeeCountry;
    private String payeeCity;
    private String payeeStreet;
    private boolean payeeNonResident;
    private boolean payeeNonResidentVisible;
    private SelectItem payeeBankName;
    private SelectItem payeeBankBicOrSwift;
    private String payeeBankCorAccountNumber;
    private String payeeBankClearingCode;
    private SelectItem payeeBankCountry;
    private String payeeBankCity;
    private String payeeBankStreet;
    private boolean hasMiddleBank;
    private SelectItem middleBankName;
    private SelectItem middleBankBicOrSwift;
    private String middleBankCorAccountNumber;
    private String middleBankClearingCode;
    private SelectItem middleBankCountry;
    private String middleBankCity;
    private String middleBankStreet;
    private String commissionMode;
    private String commissionFrom;
    private CommissionBlock commissionBlock;
    private boolean attachFileVisible;
    private String purpose0;
    private String purpose1;
    private String purpose2;
    private String purpose3;
    private String additionalInfo;
    private boolean additionalBankInfoVisible;
    private boolean engOnly;
    private boolean translate;
    private boolean rawPayerAddress;
    private String payerAddressInRaw;
    /**
     * parse sets this to a list, possibly empty, unless the JSON object itself is null.
     */
    private List<Currency> interestCurrencies;


    /**
     * Returns a fresh form for every call. On a null object it returns at once, so every reference
     * field, interestCurrencies included, stays null and every flag false. An object without the
     * interestCurrencies key instead gets an empty list.
     */
    public static CurrencyTransferForm parse(JSONObject obj) {
        CurrencyTransferForm form = new CurrencyTransferForm();
        if (obj == null) return form;

        form.payerName = JsonParser.getNullableString(obj, "payerName");
        // optJSONObject yields null when the key is absent or its value is not a JSON object, and
        // that null is what the SelectItem factory receives.
        form.payerCountry = SelectItem.parseForSpinnerRowValue(obj.optJSONObject("payerCountry"));
        form.payerCity = JsonParser.getNullableString(obj, "payerCity");
        form.payerStreet = JsonParser.getNullableString(obj, "payerStreet");
        form.canEditPayerAddress = obj.optBoolean("canEditPayerAddress");
        form.payeeName = JsonParser.getNullableString(obj, "payeeName");
        form.payeeAccountNumber = JsonParser.getNullableString(obj, "payeeAccountNumber");
        form.payeeCountry = SelectItem.parseForSpinnerRowValue(obj.optJSONObject("payeeCountry"));
        form.payeeCity = JsonParser.getNullableString(obj, "payeeCity");
        form.payeeStreet = JsonParser.getNullableString(obj, "payeeStreet");
        form.payeeNonResident = obj.optBoolean("payeeNonResident");
        form.payeeNonResidentVisible = obj.optBoolean("payeeNonResidentVisible");
        // The server sends bank name and BIC or SWIFT as bare strings, so they are wrapped as
        // name-only items.
        form.payeeBankName = SelectItem.fromOnlyNameNullable(JsonParser.getNullableString(obj, "payeeBankName"));
        form.payeeBankBicOrSwift = SelectItem.fromOnlyNameNullable(JsonParser.getNullableString(obj, "payeeBankBicOrSwift"));
        form.payeeBankCorAccountNumber = JsonParser.getNullableString(obj, "payeeBankCorAccountNumber");
        form.payeeBankClearingCode = JsonParser.getNullableString(obj, "payeeBankClearingCode");
        form.payeeBankCountry = SelectItem.parseForSpinnerRowValue(obj.optJSONObject("payeeBankCountry"));
        form.payeeBankCity = JsonParser.getNullableString(obj, "payeeBankCity");
        form.payeeBankStreet = JsonParser.getNullableString(obj, "payeeBankStreet");
        form.hasMiddleBank = obj.optBoolean("hasMiddleBank");
        form.middleBankName = SelectItem.fromOnlyNameNullable(JsonParser.getNullableString(obj, "middleBankName"));
        form.middleBankBicOrSwift = SelectItem.fromOnlyNameNullable(JsonParser.getNullableString(obj, "middleBankBicOrSwift"));
        form.middleBankCorAccountNumber = JsonParser.getNullableString(obj, "middleBankCorAccountNumber");
        form.middleBankClearingCode = JsonParser.getNullableString(obj, "middleBankClearingCode");
        form.middleBankCountry = SelectItem.parseForSpinnerRowValue(obj.optJSONObject("middleBankCountry"));
        form.middleBankCity = JsonParser.getNullableString(obj, "middleBankCity");
        form.middleBankStreet = JsonParser.getNullableString(obj, "middleBankStreet");
        form.commissionMode = JsonParser.getNullableString(obj, "commissionMode");
        form.commissionFrom = JsonParser.getNullableString(obj, "commissionFrom");
        // An unknown or missing block name leaves commissionBlock null rather than failing the
        // whole parse.
        form.commissionBlock = CommissionBlock.getType(JsonParser.getNullableString(obj, "commissionBlock"));
        form.attachFileVisible = obj.optBoolean("attachFileVisible");
        form.purpose0 = JsonParser.getNullableString(obj, "purpose0");
        form.purpose1 = JsonParser.getNullableString(obj, "purpose1");
        form.purpose2 = JsonParser.getNullableString(obj, "purpose2");
        form.purpose3 = JsonParser.getNullableString(obj, "purpose3");
        form.additionalInfo = JsonParser.getNullableString(obj, "additionalInfo");
        form.additionalBankInfoVisible = obj.optBoolean("additionalBankInfoVisible");
        form.engOnly = obj.optBoolean("engOnly");
        form.translate = obj.optBoolean("translate");
        form.rawPayerAddress = obj.optBoolean("rawPayerAddress");
        form.payerAddressInRaw = JsonParser.getNullableString(obj, "payerAddressInRaw");
        // populate interest currencies, skipping entries that fail to parse
        JSONArray currenciesJson = obj.optJSONArray("interestCurrencies");
        // A missing array counts as size 0, so the loop is skipped and the form still gets an
        // empty, non-null list.
        int size = currenciesJson == null ? 0 : currenciesJson.length();
        // The capacity is only a hint. For example, three array elements of which one is not an
        // object leave two currencies in the list.
        form.interestCurrencies = new ArrayList<>(size);
        Currency currency;
        for (int i = 0; i < size; i++) {
            // optJSONObject returns null for an element that is not an object, and that null is
            // passed on to parseAllowNull.
            currency = Currency.parseAllowNull(currenciesJson.optJSONObject(i));
            if (currency != null) form.interestCurrencies.add(currency);
        }

        return form;
    }

    /**
     * Private, so outside code can create instances only through parse or CREATOR.
     */
    private CurrencyTransferForm() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field has to be added at
     * the same position in both methods, or every value after it is read into the wrong field.
     */
    protected CurrencyTransferForm(Parcel in) {
        payerName = in.readString();
        // Passing SelectItem's class loader lets the Parcel instantiate the item. A null written
        // by writeParcelable reads back as null.
        payerCountry = in.readParcelable(SelectItem.class.getClassLoader());
        payerCity = in.readString();
        payerStreet = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false, so any nonzero byte reads as
        // true.
        canEditPayerAddress = in.readByte() != 0;
        payeeName = in.readString();
        payeeAccountNumber = in.readString();
        payeeCountry = in.readParcelable(SelectItem.class.getClassLoader());
        payeeCity = in.readString();
        payeeStreet = in.readString();
        payeeNonResident = in.readByte() != 0;
        payeeNonResidentVisible = in.readByte() != 0;
        payeeBankName = in.readParcelable(SelectItem.class.getClassLoader());
        payeeBankBicOrSwift = in.readParcelable(SelectItem.class.getClassLoader());
        payeeBankCorAccountNumber = in.readString();
        payeeBankClearingCode = in.readString();
        payeeBankCountry = in.readParcelable(SelectItem.class.getClassLoader());
        payeeBankCity = in.readString();
        payeeBankStreet = in.readString();
        hasMiddleBank = in.readByte() != 0;
        middleBankName = in.readParcelable(SelectItem.class.getClassLoader());
        middleBankBicOrSwift = in.readParcelable(SelectItem.class.getClassLoader());
        middleBankCorAccountNumber = in.readString();
        middleBankClearingCode = in.readString();
        middleBankCountry = in.readParcelable(SelectItem.class.getClassLoader());
        middleBankCity = in.readString();
        middleBankStreet = in.readString();
        commissionMode = in.readString();
        commissionFrom = in.readString();
        // The enum travels as its name string and is mapped back through getType, so a null block
        // round-trips as null.
        commissionBlock = CommissionBlock.getType(in.readString());
        attachFileVisible = in.readByte() != 0;
        purpose0 = in.readString();
        purpose1 = in.readString();
        purpose2 = in.readString();
        purpose3 = in.readString();
        additionalInfo = in.readString();
        additionalBankInfoVisible = in.readByte() != 0;
        engOnly = in.readByte() != 0;
        translate = in.readByte() != 0;
        rawPayerAddress = in.readByte() != 0;
        payerAddressInRaw = in.readString();
        // Rebuilds the currency list with Currency's own creator, matching writeTypedList in
        // writeToParcel.
        interestCurrencies = in.createTypedArrayList(Currency.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(payerName);
        dest.writeParcelable(payerCountry, flags);
        dest.writeString(payerCity);
        dest.writeString(payerStreet);
        dest.writeByte((byte) (canEditPayerAddress ? 1 : 0));
        dest.writeString(payeeName);
        dest.writeString(payeeAccountNumber);
        dest.writeParcelable(payeeCountry, flags);
        dest.writeString(payeeCity);
        dest.writeString(payeeStreet);
        dest.writeByte((byte) (payeeNonResident ? 1 : 0));
        dest.writeByte((byte) (payeeNonResidentVisible ? 1 : 0));
        dest.writeParcelable(payeeBankName, flags);
        dest.writeParcelable(payeeBankBicOrSwift, flags);
        dest.writeString(payeeBankCorAccountNumber);
        dest.writeString(payeeBankClearingCode);
        dest.writeParcelable(payeeBankCountry, flags);
        dest.writeString(payeeBankCity);
        dest.writeString(payeeBankStreet);
        dest.writeByte((byte) (hasMiddleBank ? 1 : 0));
        dest.writeParcelable(middleBankName, flags);
        dest.writeParcelable(middleBankBicOrSwift, flags);
        dest.writeString(middleBankCorAccountNumber);
        dest.writeString(middleBankClearingCode);
        dest.writeParcelable(middleBankCountry, flags);
        dest.writeString(middleBankCity);
        dest.writeString(middleBankStreet);
        dest.writeString(commissionMode);
        dest.writeString(commissionFrom);
        // Writes name() rather than the constant itself, so the constructor can restore it with
        // getType; null is written explicitly to keep the field's position in the stream.
        dest.writeString(commissionBlock == null ? null : commissionBlock.name());
        dest.writeByte((byte) (attachFileVisible ? 1 : 0));
        dest.writeString(purpose0);
        dest.writeString(purpose1);
        dest.writeString(purpose2);
        dest.writeString(purpose3);
        dest.writeString(additionalInfo);
        dest.writeByte((byte) (additionalBankInfoVisible ? 1 : 0));
        dest.writeByte((byte) (engOnly ? 1 : 0));
        dest.writeByte((byte) (translate ? 1 : 0));
        dest.writeByte((byte) (rawPayerAddress ? 1 : 0));
        dest.writeString(payerAddressInRaw);
        // Writes the element count followed by each currency, which createTypedArrayList reads
        // back.
        dest.writeTypedList(interestCurrencies);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by the Parcelable contract. Android finds this static field by name to recreate
     * forms and arrays of forms.
     */
    public static final Parcelable.Creator<CurrencyTransferForm> CREATOR = new Parcelable.Creator<CurrencyTransferForm>() {
        @Override
        public CurrencyTransferForm createFromParcel(Parcel in) {
            return new CurrencyTransferForm(in);
        }

        @Override
        public CurrencyTransferForm[] newArray(int size) {
            return new CurrencyTransferForm[size];
        }
    };
}
