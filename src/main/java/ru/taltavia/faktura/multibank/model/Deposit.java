/*
 * Models a deposit product: it is parsed from server JSON, stored and passed between Android
 * components as a Parcelable, and read through the Product interface by product lists. parse fills
 * the scalar fields, builds the long and short hints from the number and open date, and adds one
 * contract account per usable array element, each given the bank's BIC. The currency-indexed
 * methods pick an entry from contractAccounts by position. A non-empty closeDate marks the deposit
 * as closed, which suppresses sums, the payout date and the default icon.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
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
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.ui.AccountInfoHelper;
import ru.taltavia.faktura.multibank.util.StringUtils;

/**
 * Вклад
 *
 */

public class Deposit implements Product {
    private long id;
    private long bankId;
    private String productName;
    private String ownerName;
    private String hint;
    private String shortHint;
    private String closeDate;
    private String lastUpdateDate;
    private boolean closeEnabled;
    private boolean hidden;
    private DepositContractTerms term;
    /**
     * Starts empty and is never reassigned, so parse and the Parcel constructor fill this same
     * list.
     */
    private ArrayList<DepositContractAccount> contractAccounts = new ArrayList<>();

    private Deposit() {
    }

    public static Deposit parse(JSONObject json) throws JSONException {
        Deposit deposit = new Deposit();
        // The id and bankId are read as required longs, while the other strings may be null.
        deposit.id = JsonParser.getNotNullableLong(json, "id");
        deposit.bankId = JsonParser.getNotNullableLong(json, "bankId");
        deposit.productName = JsonParser.getNullableString(json, "productName");
        deposit.ownerName = JsonParser.getNullableString(json, "ownerName");
        String number = JsonParser.getNullableString(json, "number");
        String openDate = JsonParser.getNullableString(json, "openDateS");
        deposit.hint = StringUtils.generateHint(number, openDate, false);
        deposit.shortHint = StringUtils.generateHint(number, openDate, true);
        deposit.closeDate = JsonParser.getNullableString(json, "closeDateS");
        deposit.lastUpdateDate = JsonParser.getNullableString(json, "lastUpdateDateS");
        deposit.closeEnabled = JsonParser.getBoolean(json, "closeEnabled");
        deposit.hidden = JsonParser.getBoolean(json, "hidden");
        deposit.term = DepositContractTerms.parse(json.optJSONObject("term"));
        JSONArray contractAccounts = json.optJSONArray("contractAccounts");
        // Without an accounts array the deposit is returned with an empty account list.
        if (contractAccounts == null) return deposit;
        // The bank's BIC is looked up once and passed to every account. If the bank is unknown,
        // null is passed instead.
        BankInfo bankInfo = BanksHelper.getBankInfo(deposit.bankId);
        // The getter returns the live list, so the additions below go straight into the deposit.
        List<DepositContractAccount> accounts = deposit.getContractAccounts();
        for (int i = 0; i < contractAccounts.length(); i++) {
            DepositContractAccount contractAccount = DepositContractAccount.parse(
                    contractAccounts.optJSONObject(i), bankInfo == null ? null : bankInfo.getBic());
            // Elements that yield no account are skipped, so list positions do not follow JSON
            // array indexes.
            if (contractAccount != null) {
                accounts.add(contractAccount);
            }
        }
        return deposit;
    }

    private Deposit(Parcel in) {
        id = in.readLong();
        bankId = in.readLong();
        productName = in.readString();
        ownerName = in.readString();
        hint = in.readString();
        shortHint = in.readString();
        closeDate = in.readString();
        lastUpdateDate = in.readString();
        closeEnabled = in.readByte() == 1;
        hidden = in.readByte() == 1;
        term = in.readParcelable(DepositContractTerms.class.getClassLoader());
        // Fills the list that was created at field initialization, rather than a new one.
        in.readTypedList(contractAccounts, DepositContractAccount.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(bankId);
        dest.writeString(productName);
        dest.writeString(ownerName);
        dest.writeString(hint);
        dest.writeString(shortHint);
        dest.writeString(closeDate);
        dest.writeString(lastUpdateDate);
        dest.writeByte((byte) (closeEnabled ? 1 : 0));
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeParcelable(term, flags);
        dest.writeTypedList(contractAccounts);
    }

    public static final Parcelable.Creator<Deposit> CREATOR = new Parcelable.Creator<Deposit>() {
        @Override
        public Deposit createFromParcel(Parcel in) {
            return new Deposit(in);
        }

        @Override
        public Deposit[] newArray(int size) {
            return new Deposit[size];
        }
    };

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getProductName() {
        return productName;
    }

    @Override
    public String getProductId() {
        // Prefixes the numeric id, so id 42 gives "DP_42".
        return "DP_" + id;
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
    public boolean isShowInHiddenProducts() {
        return hidden;
    }

    @Override
    public Double getListSum(int currencyPosition) {
        // Closed deposits report no sum. Otherwise, currencyPosition must be a valid index into
        // contractAccounts, or ArrayList.get throws.
        return TextUtils.isEmpty(closeDate) ? contractAccounts.get(currencyPosition).getCurrentAmount() : null;
    }

    @Override
    public Currency getCurrency(int currencyPosition) {
        return contractAccounts.get(currencyPosition).getCurrency();
    }

    @Override
    public Double getNextListSum(int currencyPosition) {
        return TextUtils.isEmpty(closeDate) ? contractAccounts.get(currencyPosition).getNextInterestAmount() : null;
    }

    @Override
    public String getNextDate(Context context, Double nextListSum) {
        // A payout line is built only when the deposit is open, a next sum exists and the terms
        // carry a non-empty next payout date.
        return TextUtils.isEmpty(closeDate) && nextListSum != null && !TextUtils.isEmpty(term.getNextInterestPayDate())
                ? context.getString(R.string.deposit_payout, term.getNextInterestPayDate())
                : null;
    }

    @Override
    public int getProductType() {
        return 4;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public boolean isShowAtFinancesPage() {
        return true;
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public boolean canDelete() {
        return false;
    }

    @Override
    public boolean canRename() {
        return true;
    }

    @Override
    public boolean canChangeVisibility() {
        return true;
    }

    @Override
    public void setName(String newName) {
        productName = newName;
    }

    @Override
    public int getIcon() {
        // Open deposits return 0. Closed ones return the closed-product drawable.
        return TextUtils.isEmpty(closeDate) ? 0 : R.drawable.ic_product_closed;
    }

    /**
     * Номер счета, дата открытия
     */
    public String getHint() {
        return hint;
    }

    /**
     * Номер счета, дата открытия
     */
    public String getShortHint() {
        return shortHint;
    }

    public String getLastUpdateDate() {
        return lastUpdateDate;
    }

    public boolean isCloseEnabled() {
        return closeEnabled;
    }

    public DepositContractTerms getTerm() {
        return term;
    }

    public ArrayList<DepositContractAccount> getContractAccounts() {
        return contractAccounts;
    }

    /**
     * Starts with a header line made of the deposit word, the product name and the short hint. It
     * then adds one details block per contract account that has an Account, using the deposit's
     * bankId and ownerName. Each part ends with a blank line.
     */
    public String getDetails(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append(context.getString(R.string.deposit)).append(" ").append(productName).append(" ")
                .append(shortHint).append("\n\n");
        for (DepositContractAccount contractAccount : contractAccounts) {
            Account account = contractAccount.getAccount();
            if (account != null) {
                builder.append(AccountInfoHelper.getAccountDetails(context, account.getNumber(),
                        bankId, account.getCurrency(), ownerName)).append("\n\n");
            }
        }
        return builder.toString();
    }

    public boolean isMultiCurrency() {
        // True only when there are at least two contract accounts.
        return contractAccounts != null && contractAccounts.size() > 1;
    }
}
