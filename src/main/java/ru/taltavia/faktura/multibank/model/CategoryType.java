/*
 * Catalogues the payment and transfer categories shown to the user and decides which of them the
 * selected bank offers and which screen each one opens. Each constant carries an icon, a title
 * string resource and a transfer flag. getAvailableServices and getExtraServices filter the
 * non-transfer constants against a comma-joined string of constant names. getAvailableTransfers
 * builds the transfer list directly from BankSettings flags. getPayFragmentByCategory then maps a
 * chosen constant to its Fragment, or opens a link and returns null; the three methods that read
 * BanksHelper.getSelectedBankSettings() do so on every call and return null when no bank is
 * selected.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.ui.dialog.TransferModeDialog;
import ru.taltavia.faktura.multibank.ui.fragment.AutoPaymentsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.BudgetFragment;
import ru.taltavia.faktura.multibank.ui.fragment.C2cB2pWebViewFragment;
import ru.taltavia.faktura.multibank.ui.fragment.C2cFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CashWithdrawalByQrCodeFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CurrencyTransferFragment;
import ru.taltavia.faktura.multibank.ui.fragment.GetServicesByAddressFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PayByQrCodeFragment;
import ru.taltavia.faktura.multibank.ui.fragment.ServicePaymentFragment;
import ru.taltavia.faktura.multibank.ui.fragment.SpecialC2cB2pWebViewFragment;
import ru.taltavia.faktura.multibank.ui.fragment.SubscriptionsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.TransferDpFragment;
import ru.taltavia.faktura.multibank.ui.fragment.TransferInnerFragment;
import ru.taltavia.faktura.multibank.ui.fragment.TransferOtherFragment;
import ru.taltavia.faktura.multibank.ui.fragment.fps_fragment.FpsFragment;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public enum CategoryType {

    /**
     * The third argument marks transfers. Constants declared with false are payments, the only
     * ones getAvailableServices and getExtraServices can return, and declaration order is the
     * order of those lists. BILLING_ITEM3 is a transfer, so it can only be offered through
     * getAvailableTransfers.
     */
    BILLING_ITEM1(R.drawable.template_phone, R.string.phone, false),
    BILLING_ITEM2(R.drawable.template_rent, R.string.utilities, false),
    BILLING_ITEM4(R.drawable.template_connection, R.string.home_internet, false),
    BILLING_ITEM6(R.drawable.template_education, R.string.education, false),
    BILLING_ITEM9(R.drawable.template_popular, R.string.popular, false),
    BILLING_ITEM5(R.drawable.template_credits, R.string.credits, false),
    BILLING_ITEM7(R.drawable.template_fines, R.string.fines, false),
    BILLING_ITEM8(R.drawable.template_taxes, R.string.gos_services, false),
    SERVICES_ON_ADDRESS(R.drawable.ic_search_on_address, R.string.services_on_address, false),
    QR_PAY(R.drawable.ic_type_qr, R.string.qr_pay, false),
    BILLING_ITEM10(R.drawable.template_dif, R.string.others, false),
    SUBSCRIPTIONS(R.drawable.ic_subscriptions, R.string.subscriptions, false),
    AUTO_PAYMENTS(R.drawable.ic_auto_payments, R.string.auto_payments, false),
    INVESTMENTS(R.drawable.ic_type_investments, R.string.investments, false),
    INSURANCE(R.drawable.ic_type_insurance, R.string.insurance, false),
    MYSELF(R.drawable.template_own_accounts, R.string.myself, true),
    OTHER(R.drawable.template_other_person, R.string.other, true),
    CASH_WITHDRAWAL(R.drawable.ic_type_cash, R.string.cash_withdrawal, true),
    BILLING_ITEM3(R.drawable.template_online_wallet, R.string.online_wallet, true),
    ORGANIZATION(R.drawable.template_organization, R.string.organization, true),
    BUDGET(R.drawable.template_taxes, R.string.budget, true),
    TRANSFER_DP(R.drawable.template_dp_transfer, R.string.zolotaya_korona, true),
    CURRENCY_TRANSFER(R.drawable.template_currency_payment, R.string.currency_transfer, true),
    FPS(R.drawable.ic_fps, R.string.fps, true),
    C2C_B2P(R.drawable.template_c2c, R.string.c2c_b2p, true),
    C2C_B2P_WEBVIEW(R.drawable.template_c2c, R.string.c2c_b2p, true),
    CURRENCY_EXCHANGE(R.drawable.template_finances, R.string.currency_exchange, true),
    CHARITY(R.drawable.ic_type_charity, R.string.charity, true),
    RATE_RESERVATION(R.drawable.ic_type_rate_reservation, R.string.rate_reservation, true),
    C2C_B2P_WEBVIEW_SPECIAL(R.drawable.template_c2c, R.string.b2p_recharge_card, true);

    /**
     * Drawable resource id shown for the category.
     */
    private int icon;
    /**
     * String resource id for the title, not the constant's name(); getName returns this id, while
     * matching against category strings uses name().
     */
    private int name;
    /**
     * Read only through isPayment, which inverts it.
     */
    private boolean isTransfer;

    CategoryType(int icon, int name, boolean isTransfer) {
        this.icon = icon;
        this.name = name;
        this.isTransfer = isTransfer;
    }

    public int getIcon() {
        return icon;
    }

    public int getName() {
        return name;
    }

    /**
     * Matches case-insensitively against toString(), which for these constants is the declared
     * name, so "fps" gives FPS. Null, empty or unknown text gives null.
     */
    public static CategoryType getType(String typeString) {
        if (TextUtils.isEmpty(typeString)) {
            return null;
        }

        for (CategoryType type : CategoryType.values()) {
            if (typeString.equalsIgnoreCase(type.toString())) {
                return type;
            }
        }

        return null;
    }

    /**
     * Returns the payment categories to show, or null when no bank is selected or nothing at all
     * is enabled.
     */
    public static List<CategoryType> getAvailableServices(String categories) {
        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        if (bankSettings == null)
            return null;

        // With FSG disabled, the caller's category list is dropped, and only the feature flags
        // below can add entries.
        if (!bankSettings.isFsgEnabled()) {
            categories = null;
        }

        if (TextUtils.isEmpty(categories)) {
            categories = "";
        }

        // Each enabled feature appends its constant's name after a comma. A leading comma is
        // harmless because matching is by substring: empty input with only QR pay enabled becomes
        // ",QR_PAY".
        if (bankSettings.isAllowSearchServicesByAddress()) {
            categories = categories + "," + SERVICES_ON_ADDRESS;
        }

        if (bankSettings.isQrPayEnabled() || bankSettings.isTransferQrFpsEnabled()) {
            categories = categories + "," + QR_PAY;
        }

        if (bankSettings.isAllowSubscriptionNotifications()) {
            categories = categories + "," + SUBSCRIPTIONS;
        }

        if (bankSettings.isPhoneAutoPayEnabled()) {
            categories = categories + "," + AUTO_PAYMENTS;
        }

        // The string stays empty only when no input survived and no flag added anything; in that
        // case null is returned rather than an empty list.
        if (!TextUtils.isEmpty(categories)) {
            List<CategoryType> res = new ArrayList<>();
            // Walks the constants in declaration order, so the result follows enum order rather
            // than string order, and a name repeated in the string cannot add a constant twice.
            // Substring matching finds a name wherever it appears, which is why BILLING_ITEM1
            // needs the extra check.
            for (CategoryType type : values()) {
                if (type.isPayment() && (categories != null) && (categories.contains(type.name())))
                    if (checkForBillingItem1(type.name(), categories)) {
                        res.add(type);
                    }
            }
            // The list may be empty when the string names only transfers or unknown types.
            return res;
        }

        return null;
    }

    /**
     * Stops BILLING_ITEM1 from matching inside BILLING_ITEM10 by cutting out the first
     * BILLING_ITEM10 and searching again. For "BILLING_ITEM10,QR_PAY" the remainder ",QR_PAY"
     * lacks BILLING_ITEM1, so the result is false. For "BILLING_ITEM1,BILLING_ITEM10" the
     * remainder keeps "BILLING_ITEM1,", so the result is true. Any other type name returns true at
     * once.
     */
    private static boolean checkForBillingItem1(String typeString, String categories) {
        if (!typeString.equals(BILLING_ITEM1.name()))
            return true;

        int posOfItem10 = categories.indexOf(BILLING_ITEM10.name());
        if (posOfItem10 == -1) {
            return true;
        } else {
            String step1 = categories.substring(0, posOfItem10);
            String step2 = categories.substring(posOfItem10 + BILLING_ITEM10.name().length());
            return (step1 + step2).contains(typeString);
        }
    }

    /**
     * The category must be non-null, since a switch on a null enum throws NullPointerException.
     * Returns null when no bank is selected and for the three link-only categories, so callers
     * must handle null.
     */
    public static Fragment getPayFragmentByCategory(View addButton, Context context, CategoryType category) {
        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        if (bankSettings == null)
            return null;

        switch (category) {
            case MYSELF:
            case OTHER:
                Fragment transferFragment;
                if (category == MYSELF) {
                    transferFragment = TransferModeDialog.mySelfTransfersFragment(bankSettings, null);
                } else {
                    transferFragment = TransferModeDialog.otherTransfersFragment(bankSettings, null);
                }
                // Animation params from addButton are attached only when the factory returned a
                // TransferModeDialog; any other Fragment is returned unchanged.
                if (transferFragment instanceof TransferModeDialog) {
                    TransferModeDialog.addAnimParams(addButton, (TransferModeDialog) transferFragment);
                }
                return transferFragment;
            case BUDGET:
                return new BudgetFragment();
            case CHARITY:
                // The service id is turned into text by concatenation. getAvailableTransfers
                // offers CHARITY only when that id is non-null.
                return ServicePaymentFragment.newInstanceFromService(null, bankSettings.getVostFondServiceId() + "", null);
            case RATE_RESERVATION:
                // These three categories open the value of a string resource through
                // ActionUtils.actionView instead of returning a Fragment.
                ActionUtils.actionView(context, context.getString(R.string.maritimebank_rate_reservation));
                return null;
            case INVESTMENTS:
                ActionUtils.actionView(context, context.getString(R.string.maritimebank_pif));
                return null;
            case INSURANCE:
                ActionUtils.actionView(context, context.getString(R.string.maritimebank_insurance));
                return null;
            case FPS:
                return FpsFragment.newInstance(false);
            case QR_PAY:
                return PayByQrCodeFragment.newPayInstance();
            case ORGANIZATION:
                return TransferOtherFragment.newInstance(TransferOtherFragment.Section.ORG_OTHER_BANK);
            case TRANSFER_DP:
                return new TransferDpFragment();
            case CURRENCY_TRANSFER:
                return new CurrencyTransferFragment();
            case CASH_WITHDRAWAL:
                return new CashWithdrawalByQrCodeFragment();
            case C2C_B2P:
                return C2cFragment.onlyCardToCard();
            case C2C_B2P_WEBVIEW:
                return new C2cB2pWebViewFragment();
            case C2C_B2P_WEBVIEW_SPECIAL:
                return new SpecialC2cB2pWebViewFragment();
            case CURRENCY_EXCHANGE:
                return TransferInnerFragment.newCurrencyExchangeFragment();
            case SERVICES_ON_ADDRESS:
                return new GetServicesByAddressFragment();
            case SUBSCRIPTIONS:
                return new SubscriptionsFragment();
            case AUTO_PAYMENTS:
                return new AutoPaymentsFragment();
            // Reached by the BILLING_ITEM constants, BILLING_ITEM3 included, which all share
            // ServicePaymentFragment keyed by the category.
            default:
                return ServicePaymentFragment.newInstance(context, category);
        }
    }

    /**
     * Builds the list from BankSettings flags in the fixed order of the checks below; categories
     * matters only for BILLING_ITEM3. Returns null only when no bank is selected, and otherwise a
     * list that may be empty.
     */
    public static List<CategoryType> getAvailableTransfers(String categories) {
        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        if (bankSettings == null)
            return null;

        List<CategoryType> res = new ArrayList<>();

        if (TransferModeDialog.hasMyselfTransfers(bankSettings)) {
            res.add(MYSELF);
        }

        if (TransferModeDialog.hasOtherTransfers(bankSettings)) {
            res.add(OTHER);
        }

        if (bankSettings.isCashWithdrawalByQrCode()) {
            res.add(CASH_WITHDRAWAL);
        }
        // BILLING_ITEM3 also needs FSG enabled and its name somewhere in the caller's category
        // string.
        if (bankSettings.isFsgEnabled() && (categories != null) && (categories.contains(BILLING_ITEM3.name())))
            res.add(BILLING_ITEM3);

        if (bankSettings.isShowOtherTransfers()) {
            res.add(ORGANIZATION);
        }

        if (bankSettings.isAllowBudgetPayment()) {
            res.add(BUDGET);
        }

        if (bankSettings.isTransferDpEnabled()) {
            res.add(TRANSFER_DP);
        }
        
        if (bankSettings.isCurTransferEnabled()) {
            res.add(CURRENCY_TRANSFER);
        }

        if (bankSettings.isTransferFpsEnabled()) {
            res.add(FPS);
        }

        // The card-to-card screen takes priority. The web view variant is offered only when
        // card-to-card is disabled and C2cB2pWebViewFragment reports a URL, so at most one of the
        // two appears. C2C_B2P_WEBVIEW_SPECIAL is checked independently further down.
        if (bankSettings.isAllowCardToCardTransfer()) {
            res.add(C2C_B2P);
        } else {
            if (C2cB2pWebViewFragment.hasB2PUrl()) {
                res.add(C2C_B2P_WEBVIEW);
            }
        }

        if (bankSettings.isShowTransfersToMyAcc() && bankSettings.isShowExchangeSection()) {
            res.add(CURRENCY_EXCHANGE);
        }

        // CHARITY needs both a FakturaApp check and a configured service id, and
        // getPayFragmentByCategory later uses that id.
        if (FakturaApp.isExpress() && bankSettings.getVostFondServiceId() != null) {
            res.add(CHARITY);
        }

        // RATE_RESERVATION depends only on a FakturaApp check, not on bank settings.
        if (FakturaApp.isMaritimebank()) {
            res.add(RATE_RESERVATION);
        }

        if (SpecialC2cB2pWebViewFragment.hasSpecialB2PUrl()) {
            res.add(C2C_B2P_WEBVIEW_SPECIAL);
        }

        return res;
    }

    /**
     * Offers INVESTMENTS and INSURANCE only when the FakturaApp check passes, and returns null
     * otherwise. It reuses the payment filter of getAvailableServices without the BILLING_ITEM1
     * guard.
     */
    public static List<CategoryType> getExtraServices() {
        String categories = "";
        if (FakturaApp.isMaritimebank()) {
            categories = INVESTMENTS + "," + INSURANCE;
        }

        if (!TextUtils.isEmpty(categories)) {
            List<CategoryType> res = new ArrayList<>();
            for (CategoryType type : values()) {
                if (type.isPayment() && categories.contains(type.name()))
                    res.add(type);
            }
            return res;
        }

        return null;
    }

    private boolean isPayment() {
        return !isTransfer;
    }

    /**
     * The colour depends only on the flag passed in, so callers supply the transfer flag rather
     * than a constant.
     */
    public static @ColorRes int getColor(boolean isTransfer) {
        return isTransfer ? R.color.transfer_color : R.color.service_color;
    }
}
