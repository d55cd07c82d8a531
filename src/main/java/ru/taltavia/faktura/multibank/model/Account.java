/*
 * Models one bank account that is built from a server JSON object, shown as a listed product, used
 * as a payment source and passed between Android components as a Parcelable. The account reaches
 * its cards only through its limits, so most card queries walk the limits and then each limit's
 * cards. The two flags that record which cards are visible or hidden are not parsed from JSON.
 * They are set by defineExistenceHiddenCards and later read by canChangeVisibility and
 * isShowInHiddenProducts. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them, and it points every restored card back at the rebuilt account.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.ui.AccountInfoHelper;
import ru.taltavia.faktura.multibank.ui.fragment.AccountPropsFragment;

public class Account implements Product, PayProduct, AccountPropsFragment.DetailInterface {

    private long id;
    private long bankId;
    private Long depositId;
    private String name;
    private String number;
    private Currency currency;
    private Loan loan;
    private String closeDate;
    private String openDate;//Дата открытия
    private String owner;//Владелец счета
    /**
     * Marks a fake account; isCRDorFake treats it the same as a CRD account.
     */
    private boolean isFake;
    private boolean show;
    private boolean hidden;
    /**
     * Together with the next field, this is derived from the cards by defineExistenceHiddenCards
     * rather than read from JSON, yet it is still written to and read from the Parcel.
     */
    private boolean hasShowedVisibleCards;
    private boolean hasShowedHiddenCards;
    private boolean showHouseAndUtilityExecutors;

    private Double showSum;//На главной
    private Double detailSum;//На детализации
    private String detailSumName;
    private Double availableWhenPay;//Доступно средств для переводов/автоплатежа
    private Double creditWhenPay;//Кредитный лимит
    /**
     * getPaySum returns this instead of availableWhenPay when the other account has the same
     * depositId.
     */
    private Double availableWhenDepositConversion;

    private List<AccountCode> codes;
    private List<Limit> limits;
    /**
     * Starts as a default object so that Permissions.parse has an existing instance to fill.
     */
    private Permissions permissions = new Permissions();
    private AccountSettings settings;
    private String qrCode;

    /**
     * Instances come only from parse, parseForDepositAccount or the Parcel constructor.
     */
    private Account() {
        // only for parsing
    }

    /**
     * Result of getActiveCards. firstActive is non-null only when exactly one active card was
     * found.
     */
    public static class ActiveCards {
        private final Card firstActive;
        private final int count;

        ActiveCards(Card firstActive, int count) {
            this.firstActive = firstActive;
            this.count = count;
        }

        public Card getFirstActive() {
            return firstActive;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * Returns null for a null object. Otherwise every field is filled, and limits, codes and the
     * flags always get a value.
     */
    public static Account parse(JSONObject json) {
        if (json == null) return null;

        Account account = new Account();

        account.id = JsonParser.getNotNullableLong(json, "id");
        account.bankId = JsonParser.getNotNullableLong(json, "bankId");
        account.depositId = JsonParser.getNullableLong(json, "depositId");
        account.name = JsonParser.getNullableString(json, "name");
        account.number = JsonParser.getNullableString(json, "number");

        account.currency = Currency.parse(json.optJSONObject("currency"));

        // loan stays null when the object has no "loan"; getNextListSum and getNextDate then
        // return null.
        JSONObject loanJson = json.optJSONObject("loan");
        if (loanJson != null) {
            account.loan = Loan.parse(loanJson);
        }

        // A non-empty close date makes isClose true and gives getIcon the closed-product drawable.
        account.closeDate = JsonParser.getNullableString(json, "closeDateS");
        // Open date and owner come only from the nested "details" object and stay null without it.
        JSONObject details = json.optJSONObject("details");
        if (details != null) {
            account.openDate = JsonParser.getNullableString(details, "openDate");
            account.owner = JsonParser.getNullableString(details, "ownerFio");
        }

        // optBoolean gives false for a missing key, so absent flags read as false.
        account.isFake = json.optBoolean("fake");
        account.show = json.optBoolean("show");
        account.hidden = json.optBoolean("hidden");

        account.showHouseAndUtilityExecutors = json.optBoolean("showHouseAndUtilityExecutors");

        account.showSum = JsonParser.getNullableDouble(json, "showSum");
        account.detailSum = JsonParser.getNullableDouble(json, "detailSum");
        account.detailSumName = JsonParser.getNullableString(json, "detailSumName");
        account.availableWhenPay = JsonParser.getNullableDouble(json, "availableWhenPay");
        account.creditWhenPay = JsonParser.getNullableDouble(json, "creditWhenPay");
        account.availableWhenDepositConversion = JsonParser.getNullableDouble(json, "availableWhenDepositConversion");

        JSONArray codesJson = json.optJSONArray("codes");
        account.codes = AccountCode.parseList(codesJson);

        JSONArray limitsJson = json.optJSONArray("limits");
        // limits always ends up as a non-null list, empty when the array is missing. Each Limit is
        // parsed with this account, and null results are skipped, so a three-entry array with one
        // unparseable item yields two limits.
        int length = limitsJson == null ? 0 : limitsJson.length();
        account.limits = new ArrayList<>(length);
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                Limit limit = Limit.parse(limitsJson.optJSONObject(i), account);
                if (limit == null) {
                    continue;
                }

                account.limits.add(limit);
            }
        }

        account.permissions = Permissions.parse(account.permissions, json.optJSONObject("permissions"));

        // The key is "setting". settings stays null without it, and addSettings runs after the
        // limits are built because it is given that list.
        JSONObject settingsJson = json.optJSONObject("setting");
        if (settingsJson != null) {
            account.settings = new AccountSettings();
            AccountSettings.addSettings(settingsJson, account.settings, account.limits);
        }

        account.qrCode = JsonParser.getNullableString(json, "qrCode");

        return account;
    }

    /**
     * Fills only id, name, number and currency. bankId is 0, and limits, loan and settings stay
     * null, so the card walks that check limits for null return early.
     */
    protected static Account parseForDepositAccount(JSONObject json) {
        Account account = new Account();

        account.id = JsonParser.getNotNullableLong(json, "id");
        account.name = JsonParser.getNullableString(json, "name");
        account.number = JsonParser.getNullableString(json, "number");

        account.currency = Currency.parse(json.optJSONObject("currency"));

        return account;
    }

    /**
     * Two accounts are equal when their ids match; no other field is compared.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Account && id == ((Account) o).id;
    }

    public boolean isCRD() {
        return isCRD(number);
    }

    /**
     * The characters at positions 17 to 19 must spell CRD, in any case. For example, a
     * 20-character number ending in "crd" matches, while a null or 19-character number does not.
     */
    public static boolean isCRD(String number) {
        return number != null && number.length() >= 20 && number.substring(17, 20).equalsIgnoreCase("CRD");
    }

    public boolean isCRDorFake() {
        return isFake || isCRD();
    }

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getBankId() {
        return bankId;
    }

    /**
     * For a CRD account this returns the number of the first card of the first limit rather than
     * the account number. That needs at least one limit holding at least one card.
     */
    @Override
    public String getNumber() {
        return isCRD() ? getFirstCardNumber() : number;
    }

    public List<Limit> getLimits() {
        return limits;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public AccountSettings getSettings() {
        return settings;
    }

    @Override
    public String getProductName() {
        return name;
    }

    @Override
    public String getProductId() {
        // Prefixes the id, so id 42 gives "AC_42".
        return "AC_" + id;
    }

    @Override
    public boolean isClose() {
        return !TextUtils.isEmpty(closeDate);
    }

    @Override
    public String getCloseDate() {
        return closeDate;
    }

    /**
     * opCur is ignored: the main-page sum showSum is returned whatever currency is asked for.
     */
    @Override
    public Double getListSum(int opCur) {
        return showSum;
    }

    @Override
    public Currency getCurrency(int opCur) {
        return currency;
    }

    public String getCurrencyCode() {
        return currency == null ? null : currency.getCode();
    }

    @Override
    public Double getNextListSum(int opCur) {
        // A next payment is reported only for an open account that has a loan; the loan computes
        // it.
        return TextUtils.isEmpty(closeDate) && loan != null ?
                loan.getNextListSum(opCur) :
                null;
    }

    @Override
    public String getNextDate(Context context, Double listSum) {
        return TextUtils.isEmpty(closeDate) && loan != null ?
                loan.getNextDate(context, listSum) :
                null;
    }

    @Override
    public int getProductType() {
        return 0;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public boolean isShowInHiddenProducts() {
        // An account also appears among hidden products when it is visible but
        // defineExistenceHiddenCards found hidden cards under it.
        return hidden || hasShowedHiddenCards;
    }

    /**
     * Hidden with hidden cards gives false. Hidden without hidden cards gives true. Visible gives
     * true only when no visible card was found. The result depends on defineExistenceHiddenCards
     * having run first.
     */
    @Override
    public boolean canChangeVisibility() {
        if (hidden && hasShowedHiddenCards) {
            return false;
        }
        return hidden || !hasShowedVisibleCards;
    }

    /**
     * Hiding also hides every card under every limit. Unhiding leaves each card's own hidden flag
     * unchanged.
     */
    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        if (hidden && limits != null) {
            for (Limit limit : limits) {
                for (Card card : limit.getCards()) {
                    card.setHidden(true);
                }
            }
        }
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean isShowAtFinancesPage() {
        return show;
    }

    @Override
    public int getIcon() {
        return TextUtils.isEmpty(closeDate) ? 0 : R.drawable.ic_product_closed;
    }

    /**
     * Returns null when there are no limits. The walk stops at the second active card and returns
     * count 2 with no first card, so count is only ever 0, 1 or 2; with no active cards the result
     * is count 0 and a null first card.
     */
    public ActiveCards getActiveCards() {
        if (limits == null || limits.isEmpty()) return null;

        int count = 0;
        Card first = null;
        for (Limit limit : limits) {
            for (Card card : limit.getCards()) {
                if (card.isActive()) {
                    count++;
                    if (count == 1) {
                        first = card;
                        continue;
                    }

                    return new ActiveCards(null, count);
                }
            }
        }

        return new ActiveCards(first, count);
    }

    /**
     * With showedActiveCard set, any card at all gives true. Otherwise the first active card gives
     * true, or, when showedCloseCard is set, the first card whose status is not CLOSE. With no
     * limits or no cards it gives false.
     */
    public boolean hasShowedCards(boolean showedActiveCard, boolean showedCloseCard) {
        if (limits == null || limits.isEmpty()) return false;

        for (Limit limit : limits) {
            for (Card card : limit.getCards()) {
                if (showedActiveCard || card.isActive() || showedCloseCard && card.getStatus() != Card.Status.CLOSE) {
                    return true;
                }
            }
        }

        return false;
    }

    public void defineExistenceHiddenCards(boolean isChoiceCards) {
        // Both flags are reset before the walk so that results from an earlier call do not
        // survive.
        this.hasShowedVisibleCards = false;
        this.hasShowedHiddenCards = false;
        if (limits == null) return;
        for (Limit limit : limits) {
            for (Card card : limit.getCards()) {
                // With isChoiceCards every card counts; otherwise closed cards are skipped. For
                // example, one closed hidden card sets hasShowedHiddenCards only when
                // isChoiceCards is true.
                if (isChoiceCards || !card.isClose()) {
                    if (!card.isHidden()) {
                        this.hasShowedVisibleCards = true;
                    } else {
                        this.hasShowedHiddenCards = true;
                    }
                }
            }
        }
    }

    /**
     * Returns the first card, in limit-then-card order, whose aux info code equals the argument,
     * or null when the argument is null or nothing matches.
     */
    public Card getCardByAuxInfo(String auxInfoCode) {
        if (auxInfoCode == null) return null;
        for (Limit limit : limits) {
            for (Card card : limit.getCards()) {
                if (auxInfoCode.equals(card.getAuxInfoCode())) {
                    return card;
                }
            }
        }
        return null;
    }

    /**
     * Takes the first card of the first limit; callers must make sure both exist.
     */
    private String getFirstCardNumber() {
        return limits.get(0).getCards().get(0).getNumber();
    }

    @Override
    public Account getAccount() {
        return this;
    }

    @Override
    public String getPayName() {
        return name;
    }

    /**
     * If this account has depositId 7 and the other product is an Account with depositId 7, the
     * deposit-conversion amount is returned. Any other case, including a null depositId, returns
     * availableWhenPay.
     */
    @Override
    public Double getPaySum(PayProduct product) {
        return depositId != null && product instanceof Account && depositId.equals(((Account) product).depositId)
                ? availableWhenDepositConversion
                : availableWhenPay;
    }

    @Override
    public Double getTotalSum() {
        // The total reported for payments is the credit limit, not the available amount.
        return creditWhenPay;
    }

    @Override
    public Currency getCurrency() {
        return currency;
    }

    @Override
    public int getPayType() {
        return ACCOUNT;
    }

    @Override
    public boolean equalIds(PayProduct product) {
        // Once the pay types match, the product is cast to Account, so every product of type
        // ACCOUNT must be an Account.
        return product != null && getPayType() == product.getPayType() && id == ((Account) product).id;
    }

    public Double getDetailSum() {
        return detailSum;
    }

    public String getDetailSumName() {
        return detailSumName;
    }

    public Loan getLoan() {
        return loan;
    }

    public List<AccountCode> getCodes() {
        return codes;
    }

    public String getOpenDate() {
        return openDate;
    }

    public String getOwner() {
        return owner;
    }

    @Override
    public String getDetails(Context context) {
        // Uses the raw account number, not getNumber, so a CRD account still shows its account
        // number here.
        return AccountInfoHelper.getAccountDetails(context, number, bankId, currency, owner);
    }

    public String getQrCode() {
        return qrCode;
    }

    public boolean isCloseEnabled() {
        // A null permissions object counts as closing not allowed.
        return permissions != null && permissions.isCloseEnabled();
    }

    public boolean isShowHouseAndUtilityExecutors() {
        return showHouseAndUtilityExecutors;
    }

    /**
     * True as soon as any card under any limit can be added to Android Pay; false when limits is
     * null or no card qualifies.
     */
    public boolean hasCardsAvailableForAndroidPay() {
        if (limits != null) {
            for (Limit limit : limits) {
                for (Card card : limit.getCards()) {
                    if (card.isCanAddToAndroidPay()) return true;
                }
            }
        }
        return false;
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
    public int getPayLogo() {
        return 0;
    }

    // Parcelling part
    protected Account(Parcel in) {
        // The fields must be read in exactly the order writeToParcel writes them. Nullable boxed
        // numbers go through readValue, and each boolean is one byte, where 1 means true.
        this.id = in.readLong();
        this.bankId = in.readLong();
        this.depositId = (Long) in.readValue(null);
        this.name = in.readString();
        this.number = in.readString();
        this.currency = in.readParcelable(Currency.class.getClassLoader());
        this.loan = in.readParcelable(Loan.class.getClassLoader());
        this.closeDate = in.readString();
        this.openDate = in.readString();
        this.owner = in.readString();
        this.isFake = in.readByte() == 1;
        this.show = in.readByte() == 1;
        this.hidden = in.readByte() == 1;
        this.hasShowedVisibleCards = in.readByte() == 1;
        this.hasShowedHiddenCards = in.readByte() == 1;
        this.showHouseAndUtilityExecutors = in.readByte() == 1;
        this.showSum = (Double) in.readValue(null);
        this.detailSum = (Double) in.readValue(null);
        this.detailSumName = in.readString();
        this.availableWhenPay = (Double) in.readValue(null);
        this.creditWhenPay = (Double) in.readValue(null);
        this.availableWhenDepositConversion = (Double) in.readValue(null);
        this.codes = in.createTypedArrayList(AccountCode.CREATOR);
        this.limits = in.createTypedArrayList(Limit.CREATOR);
        // Points each restored card at this new instance, so card-to-account links refer to the
        // rebuilt account.
        if (limits != null) {
            for (Limit limit : limits) {
                for (Card card : limit.getCards()) {
                    card.setAccount(Account.this);
                }
            }
        }
        this.permissions = in.readParcelable(Permissions.class.getClassLoader());
        this.settings = in.readParcelable(AccountSettings.class.getClassLoader());
        this.qrCode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here needs a matching read at the same position in the Parcel
        // constructor, or every later field will be read wrongly.
        dest.writeLong(this.id);
        dest.writeLong(this.bankId);
        dest.writeValue(this.depositId);
        dest.writeString(this.name);
        dest.writeString(this.number);
        dest.writeParcelable(this.currency, flags);
        dest.writeParcelable(this.loan, flags);
        dest.writeString(this.closeDate);
        dest.writeString(this.openDate);
        dest.writeString(this.owner);
        dest.writeByte((byte) (this.isFake ? 1 : 0));
        dest.writeByte((byte) (this.show ? 1 : 0));
        dest.writeByte((byte) (this.hidden ? 1 : 0));
        dest.writeByte((byte) (this.hasShowedVisibleCards ? 1 : 0));
        dest.writeByte((byte) (this.hasShowedHiddenCards ? 1 : 0));
        dest.writeByte((byte) (this.showHouseAndUtilityExecutors ? 1 : 0));
        dest.writeValue(this.showSum);
        dest.writeValue(this.detailSum);
        dest.writeString(this.detailSumName);
        dest.writeValue(this.availableWhenPay);
        dest.writeValue(this.creditWhenPay);
        dest.writeValue(this.availableWhenDepositConversion);
        dest.writeTypedList(this.codes);
        dest.writeTypedList(this.limits);
        dest.writeParcelable(this.permissions, flags);
        dest.writeParcelable(this.settings, flags);
        dest.writeString(this.qrCode);
    }

    /**
     * Android uses this to rebuild accounts, and arrays of accounts, from a Parcel through the
     * protected constructor.
     */
    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel source) {
            return new Account(source);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
