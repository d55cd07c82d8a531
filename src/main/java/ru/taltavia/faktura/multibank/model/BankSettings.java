/*
 * Holds a bank's feature switches and related settings for the app. Instances come from a server
 * JSON object through parse, or from an Android Parcel, and can be written back to a Parcel to
 * pass between components. When the JSON is null, parse returns an all-default instance; otherwise
 * the private JSON constructor reads each key with lenient opt lookups, so missing keys yield
 * defaults instead of exceptions. The Parcel constructor and writeToParcel must handle fields in
 * exactly the same order with the same encodings, because a Parcel carries no field names. The
 * JSON constructor does not read the push state or credit form mode; those come from their setters
 * or from a Parcel, and the push queries derive their answers from pushState alone.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

/**
 * Implements Parcelable so an instance can be flattened into a Parcel and rebuilt through CREATOR.
 * Most fields are boolean flags; the nested settings objects are written with writeParcelable, so
 * each of their types has to be Parcelable as well.
 */
public class BankSettings implements Parcelable {

    /**
     * Push notification state. UNAVAILABLE is also the fallback for empty or unknown text, so it
     * must remain one of the constants.
     */
    public enum PushState {
        UNAVAILABLE,
        NONE,
        REGISTERED,
        ENABLED;

        /**
         * Compares s with each constant's toString, which for this enum equals name(), so it
         * reverses the name() that writeToParcel writes. Null, empty or unrecognised text all give
         * UNAVAILABLE instead of the IllegalArgumentException that valueOf would throw; for
         * example "ENABLED" gives ENABLED, while "enabled" or null gives UNAVAILABLE.
         */
        public static PushState getPushState(String s) {
            if (TextUtils.isEmpty(s)) {
                return UNAVAILABLE;
            }
            for (PushState pushState : PushState.values()) {
                if (s.equals(pushState.toString())) {
                    return pushState;
                }
            }
            return UNAVAILABLE;
        }
    }

    /**
     * Credit form mode. As with PushState, UNAVAILABLE is also the fallback for text that matches
     * no constant.
     */
    public enum CreditFormMode {
        UNAVAILABLE,
        LOCAL,
        EXTERNAL;

        /**
         * Uses the same exact, case-sensitive name match as getPushState: "LOCAL" gives LOCAL,
         * while "Local", an empty string or null gives UNAVAILABLE.
         */
        public static CreditFormMode getCreditFormMode(String s) {
            if (TextUtils.isEmpty(s)) {
                return UNAVAILABLE;
            }
            for (CreditFormMode creditFormMode : CreditFormMode.values()) {
                if (s.equals(creditFormMode.toString())) {
                    return creditFormMode;
                }
            }
            return UNAVAILABLE;
        }
    }

    /**
     * Each boolean flag is false in a default instance, and also after JSON parsing when its key
     * is absent, because optBoolean falls back to false.
     */
    private boolean showTransfersToMyAcc;
    private boolean recalculateExchangeRates;
    private boolean showTransfers;
    private boolean account20only;
    private boolean showTransfersByPhone;
    private boolean showExchange;
    private boolean showExchangeSection;
    private boolean showCurrencyTransfer;
    private boolean allowBudgetPayment;
    private boolean transferDpEnabled;
    private boolean curTransferEnabled;
    private boolean curTransferExchangeEnabled;
    private boolean transferFpsEnabled;
    private boolean fpsSetDefBankEnabled;
    private boolean fpsSetDefAccEnabled;
    private boolean fsgEnabled;
    private boolean allowSearchServicesByAddress;
    private boolean showCourses;
    private boolean showCBRate;
    private boolean showFreeDocs;
    private boolean canCreateFreeDocs;
    private boolean showDeposits;
    private boolean showCredits;
    private boolean showDiscounts;
    private boolean showMessageHistory;
    /**
     * Null in a default instance and after JSON parsing; only setPushState,
     * registerForNotifications or the Parcel constructor assign it.
     */
    private PushState pushState;
    /**
     * Like pushState, assigned only by its setter or the Parcel constructor, so getCreditFormMode
     * can return null on a JSON-built instance.
     */
    private CreditFormMode creditFormMode;
    private boolean pfmEnabled;
    private boolean openDepositEnabled;
    private boolean closeDepositEnabled;
    private boolean openCreditEnabled;
    private boolean allowEarlyRepayment;
    private boolean openAccountEnabled;
    private boolean closeAccountEnabled;
    private boolean cardIssueEnabled;
    private boolean cardReissueEnabled;
    private boolean allowSearchRequisites;
    private boolean chatEnabled;
    private boolean allowSubscriptionNotifications;
    private boolean phoneAutoPayEnabled;
    private boolean showMaskedCardPayeeName;

    private boolean allowCardToCardTransfer;
    private boolean allowTransferWithoutCvv;

    /**
     * Nested blocks that may be null; the isEnable accessors check for null before calling
     * isEnabled on them.
     */
    private Card2CardSettings ownBankC2CSettings;
    private Card2CardSettings otherBankC2CSettings;
    private MpiSettings mpiSettings;

    private boolean onlyBalanceRequestOnLogin;
    private String smsCodePhoneNumber;
    /**
     * Boxed Longs, so an absent value can stay null; they are written with writeValue so that null
     * also survives a Parcel round trip.
     */
    private Long docTypeIdForPhoto;
    private Long vostFondServiceId;
    private String sweetCardUrl;
    /**
     * Created lazily by addLoyaltySettings. After JSON parsing it is either null or holds at least
     * one non-null entry, in array order.
     */
    private ArrayList<LoyaltySettings> loyaltySettings;
    private boolean cashWithdrawalByQrCode;
    private boolean qrPayEnabled;
    private boolean callBackOrderEnabled;
    private ReferrerHyperlink referrerHyperlink;
    private boolean showMaskedAccountName;
    private boolean searchAddressXmb;
    private boolean npdEnabled;
    private String allowDpCreditPay;
    private boolean allowClientDataDpCreditPay;
    private String dpCreditPayUrl;
    private String biometricInfoUrl;
    private boolean openIpotekaEnabled;
    private boolean purposeCodeEnabled;
    private boolean transferQrFpsEnabled;
    private boolean intrabankTransferByPhoneSettingDefAccEnabled;
    private boolean crossServiceOfferEnabled;

    /**
     * Both fields are parsed by CollectRequired.parse from the top-level object and carried
     * through the Parcel as nullable Parcelables.
     */
    private CollectRequired collectContactsRequired;
    private CollectRequired collectApplicationsRequired;

    private AdmitadCashBackSettings admitadCashBackSettings;

    /**
     * Parcelable requires this static field. Android uses it to rebuild instances through the
     * Parcel constructor and to allocate typed arrays of them.
     */
    public static final Creator<BankSettings> CREATOR = new Creator<BankSettings>() {
        @Override
        public BankSettings createFromParcel(Parcel in) {
            return new BankSettings(in);
        }

        @Override
        public BankSettings[] newArray(int size) {
            return new BankSettings[size];
        }
    };

    /**
     * Leaves every flag false and every reference null, including pushState. As a result
     * canManagePush, mayRegisterForNotifications and all isEnable checks return false. parse uses
     * it when it has no JSON.
     */
    public BankSettings() {
    }

    /**
     * Reads one server settings object. Several JSON keys differ from their field names; for
     * example recalculateExchangeRates comes from allowRecalculateExchangeRates. Renaming a field
     * therefore does not change the wire key, and changing a key string here changes what is read.
     */
    private BankSettings(JSONObject jsonObject) {
        showTransfersToMyAcc = jsonObject.optBoolean("showTransfersToMyAcc");
        recalculateExchangeRates = jsonObject.optBoolean("allowRecalculateExchangeRates");
        showTransfers = jsonObject.optBoolean("showTransfers");
        account20only = jsonObject.optBoolean("account20only");
        showTransfersByPhone = jsonObject.optBoolean("showTransfersByPhone");
        showExchange = jsonObject.optBoolean("showExchange");
        showExchangeSection = jsonObject.optBoolean("showExchangeSection");
        showCurrencyTransfer = jsonObject.optBoolean("showCurrencyTransfer");
        allowBudgetPayment = jsonObject.optBoolean("allowBudgetPayment");
        transferDpEnabled = jsonObject.optBoolean("transferDpEnabled");
        curTransferEnabled = jsonObject.optBoolean("curTransferEnabled");
        curTransferExchangeEnabled = jsonObject.optBoolean("curTransferExchangeEnabled");
        transferFpsEnabled = jsonObject.optBoolean("transferFpsEnabled");
        fpsSetDefBankEnabled = jsonObject.optBoolean("fpsSetDefBankEnabled");
        fpsSetDefAccEnabled = jsonObject.optBoolean("fpsSetDefAccEnabled");
        fsgEnabled = jsonObject.optBoolean("fsgEnabled");
        allowSearchServicesByAddress = jsonObject.optBoolean("allowSearchServicesByAddress");
        showCourses = jsonObject.optBoolean("showCourses");
        showCBRate = jsonObject.optBoolean("showCBRate");
        showFreeDocs = jsonObject.optBoolean("showFreeDocs");
        canCreateFreeDocs = jsonObject.optBoolean("canCreateFreeDocs");
        showDeposits = jsonObject.optBoolean("showDeposits");
        showCredits = jsonObject.optBoolean("showCredits");
        showDiscounts = jsonObject.optBoolean("showDiscounts");
        showMessageHistory = jsonObject.optBoolean("showMessageHistory");
        pfmEnabled = jsonObject.optBoolean("pfmEnabled");
        openDepositEnabled = jsonObject.optBoolean("openDepositEnabled");
        closeDepositEnabled = jsonObject.optBoolean("closeDepositEnabled");
        openCreditEnabled = jsonObject.optBoolean("openCreditEnabled");
        allowEarlyRepayment = jsonObject.optBoolean("allowEarlyRepayment");
        openAccountEnabled = jsonObject.optBoolean("openAccountEnabled");
        closeAccountEnabled = jsonObject.optBoolean("closeAccountEnabled");
        cardIssueEnabled = jsonObject.optBoolean("cardIssueEnabled");
        cardReissueEnabled = jsonObject.optBoolean("cardReissueEnabled");
        allowSearchRequisites = jsonObject.optBoolean("allowSearchRequisites");
        chatEnabled = jsonObject.optBoolean("chatEnabled");
        allowSubscriptionNotifications = jsonObject.optBoolean("allowSubscriptionNotifications");
        phoneAutoPayEnabled = jsonObject.optBoolean("phoneAutoPayEnabled");
        showMaskedCardPayeeName = jsonObject.optBoolean("showMaskedCardPayeeName", false);
        allowCardToCardTransfer = jsonObject.optBoolean("allowCardToCardTransfer");
        allowTransferWithoutCvv = jsonObject.optBoolean("allowTransferWithoutCvv");
        // optJSONObject returns null for a missing key or a value that is not an object, so the
        // nested parse methods receive null in those cases. The boolean argument passed to the two
        // calls is true for the own-bank block and false for the other-bank block.
        ownBankC2CSettings = Card2CardSettings.parse(jsonObject.optJSONObject("ownBankC2CSettings"), true);
        otherBankC2CSettings = Card2CardSettings.parse(jsonObject.optJSONObject("otherBankC2CSettings"), false);
        mpiSettings = MpiSettings.parse(jsonObject.optJSONObject("mpiSettings"));
        onlyBalanceRequestOnLogin = jsonObject.optBoolean("onlyBalanceRequestOnLogin");
        // These values go through the project's JsonParser helpers instead of the opt methods, so
        // what a missing key produces depends on those helpers.
        smsCodePhoneNumber = JsonParser.getNullableString(jsonObject, "smsCodePhoneNumber");
        docTypeIdForPhoto = JsonParser.getNullableLong(jsonObject, "docTypeIdForPhoto");
        vostFondServiceId = JsonParser.getNullableLong(jsonObject, "vostFondServiceId");
        sweetCardUrl = JsonParser.getNullableString(jsonObject, "sweetCardUrl");
        sweetCardUrl = JsonParser.getNullableString(jsonObject, "sweetCardUrl");

        // optJSONArray returns null when the key is missing or not an array. The count below
        // treats that as zero entries, so the loop is skipped.
        JSONArray loyaltySettingsJSONArray = jsonObject.optJSONArray("loyaltySettings");
        int count = loyaltySettingsJSONArray == null ? 0 : loyaltySettingsJSONArray.length();
        for (int i = 0; i < count; i++) {
            // optJSONObject(i) yields null for an element that is not an object. Any null that
            // LoyaltySettings.parse returns is dropped by addLoyaltySettings, so only parsed
            // entries are kept, in array order.
            addLoyaltySettings(LoyaltySettings.parse(loyaltySettingsJSONArray.optJSONObject(i)));
        }
        cashWithdrawalByQrCode = jsonObject.optBoolean("cashWithdrawalByQrCode");
        qrPayEnabled = jsonObject.optBoolean("qrPayEnabled");
        callBackOrderEnabled = jsonObject.optBoolean("callBackOrderEnabled");
        // Both nested blocks receive null from optJSONObject when absent. Their enabled checks
        // later guard against a null result.
        referrerHyperlink = ReferrerHyperlink.parse(jsonObject.optJSONObject("referrerHyperlink"));
        admitadCashBackSettings = AdmitadCashBackSettings.parse(jsonObject.optJSONObject("admitadCashBackSettings"));
        showMaskedAccountName = jsonObject.optBoolean("showMaskedAccountName", false);
        // Uses the JsonParser helper with an explicit false default, unlike the neighbouring
        // optBoolean calls.
        searchAddressXmb = JsonParser.getBoolean(jsonObject, "searchAddressXmb", false);
        npdEnabled = jsonObject.optBoolean("npdEnable");
        // Called without a fallback argument, optString gives a non-null string for a missing key.
        // So allowDpCreditPay, dpCreditPayUrl and biometricInfoUrl are not null after JSON
        // parsing.
        allowDpCreditPay = jsonObject.optString("allowDpCreditPay");
        allowClientDataDpCreditPay = jsonObject.optBoolean("allowClientDataDpCreditPay");
        dpCreditPayUrl = jsonObject.optString("dpCreditPayUrl");
        biometricInfoUrl = jsonObject.optString("biometricInfoUrl");
        openIpotekaEnabled = jsonObject.optBoolean("openIpotekaEnabled");
        purposeCodeEnabled = jsonObject.optBoolean("purposeCodeEnabled");
        transferQrFpsEnabled = jsonObject.optBoolean("transferQrFpsEnabled");
        intrabankTransferByPhoneSettingDefAccEnabled = jsonObject.optBoolean("intrabankTransferByPhoneSettingDefAccEnabled");
        crossServiceOfferEnabled = jsonObject.optBoolean("crossServiceOfferEnabled");
        // CollectRequired.parse receives the whole object plus the key, so the nested lookup and
        // its handling of a missing key happen inside that method.
        collectContactsRequired = CollectRequired.parse(jsonObject, "collectContactsRequired");
        collectApplicationsRequired = CollectRequired.parse(jsonObject, "collectApplicationsRequired");
    }

    /**
     * Ignores null entries and creates the list only when the first non-null entry arrives. A
     * response with no usable loyalty entries therefore leaves the field null rather than empty.
     */
    private void addLoyaltySettings(LoyaltySettings loyaltySettings) {
        if (loyaltySettings == null) {
            return;
        }
        if (this.loyaltySettings == null) {
            this.loyaltySettings = new ArrayList<>();
        }
        this.loyaltySettings.add(loyaltySettings);
    }

    /**
     * Must read values in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on only one side shifts every later read and corrupts the rest of the
     * object. Each boolean is one byte, and only 1 reads back as true.
     */
    protected BankSettings(Parcel in) {
        showTransfersToMyAcc = in.readByte() == 1;
        recalculateExchangeRates = in.readByte() == 1;
        showTransfers = in.readByte() == 1;
        account20only = in.readByte() == 1;
        showTransfersByPhone = in.readByte() == 1;
        showExchange = in.readByte() == 1;
        showExchangeSection = in.readByte() == 1;
        showCurrencyTransfer = in.readByte() == 1;
        allowBudgetPayment = in.readByte() == 1;
        transferDpEnabled = in.readByte() == 1;
        curTransferEnabled = in.readByte() == 1;
        curTransferExchangeEnabled = in.readByte() == 1;
        transferFpsEnabled = in.readByte() == 1;
        fpsSetDefBankEnabled = in.readByte() == 1;
        fpsSetDefAccEnabled = in.readByte() == 1;
        fsgEnabled = in.readByte() == 1;
        allowSearchServicesByAddress = in.readByte() == 1;
        showCourses = in.readByte() == 1;
        showCBRate = in.readByte() == 1;
        showFreeDocs = in.readByte() == 1;
        canCreateFreeDocs = in.readByte() == 1;
        showDeposits = in.readByte() == 1;
        showCredits = in.readByte() == 1;
        showDiscounts = in.readByte() == 1;
        showMessageHistory = in.readByte() == 1;
        // A null enum is written as a null string, and getPushState turns it into UNAVAILABLE. A
        // default instance with pushState null therefore comes back as UNAVAILABLE, and
        // canManagePush and mayRegisterForNotifications both give false either way. creditFormMode
        // likewise turns from null into UNAVAILABLE.
        pushState = PushState.getPushState(in.readString());
        creditFormMode = CreditFormMode.getCreditFormMode(in.readString());
        pfmEnabled = in.readByte() == 1;
        openDepositEnabled = in.readByte() == 1;
        closeDepositEnabled = in.readByte() == 1;
        openCreditEnabled = in.readByte() == 1;
        allowEarlyRepayment = in.readByte() == 1;
        openAccountEnabled = in.readByte() == 1;
        closeAccountEnabled = in.readByte() == 1;
        cardIssueEnabled = in.readByte() == 1;
        cardReissueEnabled = in.readByte() == 1;
        allowSearchRequisites = in.readByte() == 1;
        chatEnabled = in.readByte() == 1;
        allowSubscriptionNotifications = in.readByte() == 1;
        phoneAutoPayEnabled = in.readByte() == 1;
        showMaskedCardPayeeName = in.readByte() == 1;
        allowCardToCardTransfer = in.readByte() == 1;
        allowTransferWithoutCvv = in.readByte() == 1;
        // The class loader lets the Parcel create the nested Parcelable type. A null written by
        // writeParcelable reads back as null, so absent blocks stay absent.
        ownBankC2CSettings = in.readParcelable(Card2CardSettings.class.getClassLoader());
        otherBankC2CSettings = in.readParcelable(Card2CardSettings.class.getClassLoader());
        mpiSettings = in.readParcelable(MpiSettings.class.getClassLoader());
        onlyBalanceRequestOnLogin = in.readByte() == 1;
        smsCodePhoneNumber = in.readString();
        // readValue mirrors writeValue. It returns the boxed Long or null, and the cast keeps the
        // Long type.
        docTypeIdForPhoto = (Long) in.readValue(Long.class.getClassLoader());
        vostFondServiceId = (Long) in.readValue(Long.class.getClassLoader());
        sweetCardUrl = in.readString();
        // A null list written by writeTypedList reads back as null here, so the null-or-non-empty
        // shape from JSON parsing is preserved.
        loyaltySettings = in.createTypedArrayList(LoyaltySettings.CREATOR);
        cashWithdrawalByQrCode = in.readByte() == 1;
        qrPayEnabled = in.readByte() == 1;
        callBackOrderEnabled = in.readByte() == 1;
        referrerHyperlink = in.readParcelable(ReferrerHyperlink.class.getClassLoader());
        showMaskedAccountName = in.readByte() == 1;
        searchAddressXmb = in.readByte() == 1;
        npdEnabled = in.readByte() == 1;
        allowDpCreditPay = in.readString();
        allowClientDataDpCreditPay = in.readByte() == 1;
        dpCreditPayUrl = in.readString();
        biometricInfoUrl = in.readString();
        openIpotekaEnabled = in.readByte() == 1;
        purposeCodeEnabled = in.readByte() == 1;
        transferQrFpsEnabled = in.readByte() == 1;
        intrabankTransferByPhoneSettingDefAccEnabled = in.readByte() == 1;
        crossServiceOfferEnabled = in.readByte() == 1;
        // These are the final reads, matching the last three writes in writeToParcel. A new field
        // is added most easily by appending it after them on both sides.
        collectContactsRequired = in.readParcelable(CollectRequired.class.getClassLoader());
        collectApplicationsRequired = in.readParcelable(CollectRequired.class.getClassLoader());
        admitadCashBackSettings = in.readParcelable(AdmitadCashBackSettings.class.getClassLoader());
    }

    /**
     * Writes fields in the exact order the Parcel constructor reads them and forwards the flags
     * argument i to the nested writeParcelable calls. The order differs from the JSON constructor;
     * for example admitadCashBackSettings is written last. Only this order and the constructor's
     * must agree.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (showTransfersToMyAcc ? 1 : 0));
        parcel.writeByte((byte) (recalculateExchangeRates ? 1 : 0));
        parcel.writeByte((byte) (showTransfers ? 1 : 0));
        parcel.writeByte((byte) (account20only ? 1 : 0));
        parcel.writeByte((byte) (showTransfersByPhone ? 1 : 0));
        parcel.writeByte((byte) (showExchange ? 1 : 0));
        parcel.writeByte((byte) (showExchangeSection ? 1 : 0));
        parcel.writeByte((byte) (showCurrencyTransfer ? 1 : 0));
        parcel.writeByte((byte) (allowBudgetPayment ? 1 : 0));
        parcel.writeByte((byte) (transferDpEnabled ? 1 : 0));
        parcel.writeByte((byte) (curTransferEnabled ? 1 : 0));
        parcel.writeByte((byte) (curTransferExchangeEnabled ? 1 : 0));
        parcel.writeByte((byte) (transferFpsEnabled ? 1 : 0));
        parcel.writeByte((byte) (fpsSetDefBankEnabled ? 1 : 0));
        parcel.writeByte((byte) (fpsSetDefAccEnabled ? 1 : 0));
        parcel.writeByte((byte) (fsgEnabled ? 1 : 0));
        parcel.writeByte((byte) (allowSearchServicesByAddress ? 1 : 0));
        parcel.writeByte((byte) (showCourses ? 1 : 0));
        parcel.writeByte((byte) (showCBRate ? 1 : 0));
        parcel.writeByte((byte) (showFreeDocs ? 1 : 0));
        parcel.writeByte((byte) (canCreateFreeDocs ? 1 : 0));
        parcel.writeByte((byte) (showDeposits ? 1 : 0));
        parcel.writeByte((byte) (showCredits ? 1 : 0));
        parcel.writeByte((byte) (showDiscounts ? 1 : 0));
        parcel.writeByte((byte) (showMessageHistory ? 1 : 0));
        // Enums travel as their constant names, with null written as a null string. The Parcel
        // constructor reads both back through the lookup methods, so null arrives as UNAVAILABLE.
        parcel.writeString(pushState == null ? null : pushState.name());
        parcel.writeString(creditFormMode == null ? null : creditFormMode.name());
        parcel.writeByte((byte) (pfmEnabled ? 1 : 0));
        parcel.writeByte((byte) (openDepositEnabled ? 1 : 0));
        parcel.writeByte((byte) (closeDepositEnabled ? 1 : 0));
        parcel.writeByte((byte) (openCreditEnabled ? 1 : 0));
        parcel.writeByte((byte) (allowEarlyRepayment ? 1 : 0));
        parcel.writeByte((byte) (openAccountEnabled ? 1 : 0));
        parcel.writeByte((byte) (closeAccountEnabled ? 1 : 0));
        parcel.writeByte((byte) (cardIssueEnabled ? 1 : 0));
        parcel.writeByte((byte) (cardReissueEnabled ? 1 : 0));
        parcel.writeByte((byte) (allowSearchRequisites ? 1 : 0));
        parcel.writeByte((byte) (chatEnabled ? 1 : 0));
        parcel.writeByte((byte) (allowSubscriptionNotifications ? 1 : 0));
        parcel.writeByte((byte) (phoneAutoPayEnabled ? 1 : 0));
        parcel.writeByte((byte) (showMaskedCardPayeeName ? 1 : 0));
        parcel.writeByte((byte) (allowCardToCardTransfer ? 1 : 0));
        parcel.writeByte((byte) (allowTransferWithoutCvv ? 1 : 0));
        // writeParcelable records the nested object's class name before its contents, or a null
        // marker, so the reader can rebuild it or return null.
        parcel.writeParcelable(ownBankC2CSettings, i);
        parcel.writeParcelable(otherBankC2CSettings, i);
        parcel.writeParcelable(mpiSettings, i);
        parcel.writeByte((byte) (onlyBalanceRequestOnLogin ? 1 : 0));
        parcel.writeString(smsCodePhoneNumber);
        // writeValue tags the value's type, which allows the null Longs to be written and read
        // back.
        parcel.writeValue(docTypeIdForPhoto);
        parcel.writeValue(vostFondServiceId);
        parcel.writeString(sweetCardUrl);
        // writeTypedList writes the size, or a null marker for a null list, followed by each
        // element; createTypedArrayList in the constructor relies on this layout.
        parcel.writeTypedList(loyaltySettings);
        parcel.writeByte((byte) (cashWithdrawalByQrCode ? 1 : 0));
        parcel.writeByte((byte) (qrPayEnabled ? 1 : 0));
        parcel.writeByte((byte) (callBackOrderEnabled ? 1 : 0));
        parcel.writeParcelable(referrerHyperlink, i);
        parcel.writeByte((byte) (showMaskedAccountName ? 1 : 0));
        parcel.writeByte((byte) (searchAddressXmb ? 1 : 0));
        parcel.writeByte((byte) (npdEnabled ? 1 : 0));
        parcel.writeString(allowDpCreditPay);
        parcel.writeByte((byte) (allowClientDataDpCreditPay ? 1 : 0));
        parcel.writeString(dpCreditPayUrl);
        parcel.writeString(biometricInfoUrl);
        parcel.writeByte((byte) (openIpotekaEnabled ? 1 : 0));
        parcel.writeByte((byte) (purposeCodeEnabled ? 1 : 0));
        parcel.writeByte((byte) (transferQrFpsEnabled ? 1 : 0));
        parcel.writeByte((byte) (intrabankTransferByPhoneSettingDefAccEnabled ? 1 : 0));
        parcel.writeByte((byte) (crossServiceOfferEnabled ? 1 : 0));
        parcel.writeParcelable(collectContactsRequired, i);
        parcel.writeParcelable(collectApplicationsRequired, i);
        parcel.writeParcelable(admitadCashBackSettings, i);
    }

    /**
     * Nothing written here is a file descriptor, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Entry point for the JSON path. A null object, as optJSONObject returns for a missing block,
     * gives a default instance instead of null, so callers can query flags without a null check.
     */
    protected static BankSettings parse(JSONObject jsonObject) {
        return jsonObject == null ? new BankSettings() : new BankSettings(jsonObject);
    }

    /**
     * True for NONE, REGISTERED and ENABLED. False for UNAVAILABLE and for a null state, such as
     * an instance built by parse before setPushState is called.
     */
    public boolean canManagePush() {
        return pushState != null && pushState != PushState.UNAVAILABLE;
    }

    /**
     * True only for NONE and REGISTERED. After registerForNotifications sets ENABLED this becomes
     * false, while canManagePush stays true.
     */
    public boolean mayRegisterForNotifications() {
        return pushState == PushState.NONE || pushState == PushState.REGISTERED;
    }

    public CreditFormMode getCreditFormMode() {
        return creditFormMode;
    }

    /**
     * Sets ENABLED without looking at the current state, even from UNAVAILABLE or null. Where
     * registration must be gated, call mayRegisterForNotifications first.
     */
    public void registerForNotifications() {
        pushState = PushState.ENABLED;
    }

    public void setPushState(PushState pushState) {
        this.pushState = pushState;
    }

    public void setCreditFormMode(CreditFormMode creditFormMode) {
        this.creditFormMode = creditFormMode;
    }

    public boolean isFsgEnabled() {
        return fsgEnabled;
    }

    public boolean isShowExchange() {
        return showExchange;
    }

    public boolean isShowExchangeSection() {
        return showExchangeSection;
    }

    public boolean isShowCourses() {
        return showCourses;
    }

    public void setShowCourses(boolean showCourses) {
        this.showCourses = showCourses;
    }

    public boolean isShowCBRate() {
        return showCBRate;
    }

    public void setShowCBRate(boolean showCBRate) {
        this.showCBRate = showCBRate;
    }

    public boolean isShowFreeDocs() {
        return showFreeDocs;
    }

    /**
     * True when any of seven flags is set: free documents, early repayment, card reissue, or
     * opening or closing an account or a deposit. For example, with showFreeDocs false but
     * closeDepositEnabled true, it still returns true.
     */
    public boolean isShowDocsSection() {
        return showFreeDocs || allowEarlyRepayment
                || cardReissueEnabled || openAccountEnabled
                || closeAccountEnabled || openDepositEnabled
                || closeDepositEnabled;
    }

    public boolean canCreateFreeDocs() {
        return canCreateFreeDocs;
    }

    public boolean isShowTransfersToMyAcc() {
        return showTransfersToMyAcc;
    }

    public boolean isShowOtherTransfers() {
        return showTransfers;
    }

    public boolean isShowTransfersByPhone() {
        return showTransfersByPhone;
    }

    public boolean isAllowBudgetPayment() {
        return allowBudgetPayment;
    }

    public boolean isTransferDpEnabled() {
        return transferDpEnabled;
    }

    public boolean isCurTransferEnabled() {
        return curTransferEnabled;
    }

    public boolean isCurTransferExchangeEnabled() {
        return curTransferExchangeEnabled;
    }

    public boolean isTransferFpsEnabled() {
        return transferFpsEnabled;
    }

    public boolean isFpsSetDefBankEnabled() {
        return fpsSetDefBankEnabled;
    }

    public boolean isFpsSetDefAccEnabled() {
        return fpsSetDefAccEnabled;
    }

    public boolean account20only() {
        return account20only;
    }

    public boolean onlyBalanceRequestOnLogin() {
        return onlyBalanceRequestOnLogin;
    }

    public boolean recalculateExchangeRates() {
        return recalculateExchangeRates;
    }

    public boolean isAllowSearchServicesByAddress() {
        return allowSearchServicesByAddress;
    }

    public boolean isShowDeposits() {
        return showDeposits;
    }

    public boolean isShowCredits() {
        return showCredits;
    }

    public boolean isShowDiscounts() {
        return showDiscounts;
    }

    public void setShowDiscounts(boolean showDiscounts) {
        this.showDiscounts = showDiscounts;
    }

    public boolean isShowMessageHistory() {
        return showMessageHistory;
    }

    public boolean isPfmEnabled() {
        return pfmEnabled;
    }

    public boolean isOpenDepositEnabled() {
        return openDepositEnabled;
    }

    public boolean isOpenCreditEnabled() {
        return openCreditEnabled;
    }

    public boolean isOpenAccountEnabled() {
        return openAccountEnabled;
    }

    public boolean isCardIssueEnabled() {
        return cardIssueEnabled;
    }

    public boolean isAllowSearchRequisites() {
        return allowSearchRequisites;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public boolean isAllowSubscriptionNotifications() {
        return allowSubscriptionNotifications;
    }

    public boolean isPhoneAutoPayEnabled() {
        return phoneAutoPayEnabled;
    }

    public boolean isAllowCardToCardTransfer() {
        return allowCardToCardTransfer;
    }

    public boolean isAllowTransferWithoutCvv() {
        return allowTransferWithoutCvv;
    }

    /**
     * Null-safe: a missing own-bank block counts as disabled instead of throwing.
     */
    public boolean isEnableOwnBankC2c() {
        return ownBankC2CSettings != null && ownBankC2CSettings.isEnabled();
    }

    /**
     * Same null-safe check as isEnableOwnBankC2c, applied to the other-bank block.
     */
    public boolean isEnableOtherBankC2c() {
        return otherBankC2CSettings != null && otherBankC2CSettings.isEnabled();
    }

    /**
     * Returns false when the MPI block was absent or parsed as null, otherwise whatever its
     * isEnabled reports.
     */
    public boolean isEnableMpiSettings() {
        return mpiSettings != null && mpiSettings.isEnabled();
    }

    public Card2CardSettings getOwnBankC2CSettings() {
        return ownBankC2CSettings;
    }

    public Card2CardSettings getOtherBankC2CSettings() {
        return otherBankC2CSettings;
    }

    public MpiSettings getMpiSettings() {
        return mpiSettings;
    }

    public Long getDocTypeIdForPhoto() {
        return docTypeIdForPhoto;
    }

    public Long getVostFondServiceId() {
        return vostFondServiceId;
    }

    public String getSweetCardUrl() {
        return sweetCardUrl;
    }

    /**
     * Scans the list in order and returns the first entry whose getLoyaltyId equals loyaltyId, so
     * with duplicate ids the earlier array entry wins. Returns null when the list is null or
     * nothing matches; for example, looking up id 7 among entries 3 and 5 returns null.
     */
    public LoyaltySettings getLoyaltySettingsById(long loyaltyId) {
        if (loyaltySettings != null && !loyaltySettings.isEmpty()) {
            for (LoyaltySettings settings : loyaltySettings) {
                if (loyaltyId == settings.getLoyaltyId()) {
                    return settings;
                }
            }
        }
        return null;
    }

    public String getSmsCodePhoneNumber() {
        return smsCodePhoneNumber;
    }

    public boolean isCashWithdrawalByQrCode() {
        return cashWithdrawalByQrCode;
    }

    public boolean isQrPayEnabled() {
        return qrPayEnabled;
    }

    public boolean isCallBackOrderEnabled() {
        return callBackOrderEnabled;
    }

    public ReferrerHyperlink getReferrerHyperlink() {
        return referrerHyperlink;
    }

    /**
     * May return null; isEnableAdmitadCashBackSettings is the null-safe way to test whether the
     * block is active.
     */
    public AdmitadCashBackSettings getAdmitadCashBackSetting() {
        return admitadCashBackSettings;
    }

    /**
     * False when the block is null, so a response without it disables the feature.
     */
    public boolean isEnableAdmitadCashBackSettings() {
        return admitadCashBackSettings != null && admitadCashBackSettings.isEnabled();
    }

    public boolean isShowMaskedCardPayeeName() {
        return showMaskedCardPayeeName;
    }

    public boolean isShowMaskedAccountName() {
        return showMaskedAccountName;
    }

    /**
     * Boxes the primitive field, so despite the Boolean return type the result is never null.
     */
    public Boolean getSearchAddressXmb() {
        return searchAddressXmb;
    }

    public boolean isNpdEnabled() {
        return npdEnabled;
    }

    /**
     * Returns the raw string from optString, not a boolean; after JSON parsing it is non-null, but
     * it can be null on an instance rebuilt from a Parcel that carried null.
     */
    public String getAllowDpCreditPay() {
        return allowDpCreditPay;
    }

    public boolean isAllowClientDataDpCreditPay() {
        return allowClientDataDpCreditPay;
    }

    public String getDpCreditPayUrl() {
        return dpCreditPayUrl;
    }

    public String getBiometricInfoUrl() {
        return biometricInfoUrl;
    }

    public boolean isOpenIpotekaEnabled() {
        return openIpotekaEnabled;
    }

    public boolean isPurposeCodeEnabled() {
        return purposeCodeEnabled;
    }

    public boolean isTransferQrFpsEnabled() {
        return transferQrFpsEnabled;
    }

    public boolean isIntrabankTransferByPhoneSettingDefAccEnabled() {
        return intrabankTransferByPhoneSettingDefAccEnabled;
    }

    public boolean isCrossServiceOfferEnabled() {
        return crossServiceOfferEnabled;
    }

    /**
     * Both collect-required getters may return null when parsing or the Parcel produced no object.
     */
    public CollectRequired getCollectContactsRequired() {
        return collectContactsRequired;
    }

    public CollectRequired getCollectApplicationsRequired() {
        return collectApplicationsRequired;
    }
}
