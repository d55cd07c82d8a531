/*
 * Turns app deep links into screens. isFakturaLink recognises them by host and path-prefix strings
 * from resources, and getIntent wraps a link into an ACTION_VIEW intent. getFragmentByLink picks
 * the Fragment from the link's last path segment. Many branches pass a flag from the selected
 * bank's BankSettings through checkAbility, so a disabled feature yields a DeepLinkErrorFragment
 * instead of the target screen. Numeric query parameters go through NumberUtils.parseLong with 0
 * as the default.
 */
package ru.taltavia.faktura.multibank.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.CategoryType;
import ru.taltavia.faktura.multibank.ui.fragment.AccountOpenFormFragment;
import ru.taltavia.faktura.multibank.ui.fragment.AccountProductsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.BonusCategoriesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.BudgetFragment;
import ru.taltavia.faktura.multibank.ui.fragment.C2cB2pWebViewFragment;
import ru.taltavia.faktura.multibank.ui.fragment.C2cFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CardChangePinFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CardIssueProductsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CardReissueFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CashWithdrawalByQrCodeFragment;
import ru.taltavia.faktura.multibank.ui.fragment.ChatFragment;
import ru.taltavia.faktura.multibank.ui.fragment.ContactsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CoursesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CreditProductsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CurrencyTransferFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DeepLinkErrorFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DepositOpenFormFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DepositProductsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DocsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.FreeDocTypesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.GetServicesByAddressFragment;
import ru.taltavia.faktura.multibank.ui.fragment.InviteFriendFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PayByQrCodeFragment;
import ru.taltavia.faktura.multibank.ui.fragment.ServicePaymentFragment;
import ru.taltavia.faktura.multibank.ui.fragment.SubscriptionsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.TransferByPhoneFragment;
import ru.taltavia.faktura.multibank.ui.fragment.TransferInnerFragment;
import ru.taltavia.faktura.multibank.ui.fragment.TransferOtherFragment;
import ru.taltavia.faktura.multibank.ui.fragment.WebViewFragment;
import ru.taltavia.faktura.multibank.ui.fragment.card_webview.CardWebViewFragment;
import ru.taltavia.faktura.multibank.ui.fragment.fps_fragment.FpsFragment;
import ru.taltavia.faktura.utils.FakturaLog;

public class DeepLinkUtils {

    /**
     * Возвращает Intent для глубокой ссылки.
     *
     * @param link ссылка
     * @return Intent
     */
    public static Intent getIntent(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    public static boolean isFakturaLink(Context context, String link) {
        // True only when both arguments are non-null, the link contains the host string, and it
        // also contains either the mixed-case or the lower-case path prefix. Matching is a plain
        // substring test on the whole string, not a parse into host and path.
        return context != null && link != null && link.contains(context.getString(R.string.link_host))
                && (link.contains(context.getString(R.string.link_path_prefix))
                || link.contains(context.getString(R.string.link_path_prefix_lower)));
    }

    public static Fragment getFragmentByLink(Uri link, Context context) {
        // Only the last path segment drives the switch, so a link ending in /openCard?product=5
        // selects the openCard case whatever comes before it.
        String endSegment = link == null ? null : link.getLastPathSegment();
        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        // These are the only null returns. Past this check, an unknown segment falls back to the
        // error fragment rather than null.
        if (context == null || TextUtils.isEmpty(endSegment) || bankSettings == null) {
            return null;
        }
        // Shared fallback for a service link whose category does not resolve and for the default
        // branch, which may first flag it as an FPS error.
        DeepLinkErrorFragment fragment = new DeepLinkErrorFragment();
        switch (endSegment) {
            case "openAccount":
                String accId = link.getQueryParameter("product");
                // Without a product id the product list opens. With one, the opening form for that
                // product opens, using 0 if the id does not parse.
                if (TextUtils.isEmpty(accId)) {
                    return checkAbility(new AccountProductsFragment(),
                            bankSettings.isOpenAccountEnabled());
                }
                return checkAbility(AccountOpenFormFragment.newInstance(
                        NumberUtils.parseLong(accId, 0L), false),
                        bankSettings.isOpenAccountEnabled());

            case "openDeposit":
                String depId = link.getQueryParameter("product");
                if (TextUtils.isEmpty(depId)) {
                    return checkAbility(DepositProductsFragment.newFragmentForOpenDeposit(),
                            bankSettings.isOpenDepositEnabled());
                }
                // currencyCode is passed through unparsed and may be null when absent.
                return checkAbility(DepositOpenFormFragment.newInstance(
                        NumberUtils.parseLong(depId, 0L), link.getQueryParameter("currencyCode"), false),
                        bankSettings.isOpenDepositEnabled());

            case "openCard":
                String cardId = link.getQueryParameter("product");
                if (TextUtils.isEmpty(cardId)) {
                    return checkAbility(new CardIssueProductsFragment(),
                            bankSettings.isCardIssueEnabled());
                }
                return checkAbility(CardIssueProductsFragment.newInstance(NumberUtils.parseLong(cardId, 0L)),
                        bankSettings.isCardIssueEnabled());

            case "virtualCard":
                return checkAbility(CardIssueProductsFragment.focusOnVirtual(), bankSettings.isCardIssueEnabled());

            case "creditApplication":
                String creId = link.getQueryParameter("product");
                // Compares enum names rather than references. Any mode other than EXTERNAL, or no
                // mode at all, uses the in-app credit screens.
                boolean isCreditExtern
                        = bankSettings.getCreditFormMode() != null
                        && bankSettings.getCreditFormMode().name().equals(BankSettings.CreditFormMode.EXTERNAL.name());
                // When FakturaApp.isExpress() is true, the product parameter always goes to
                // parseLong, even when missing, instead of opening the plain product list.
                if (FakturaApp.isExpress()) {
                    return checkAbility(isCreditExtern ? CreditProductsFragment.newInstanceUrl() :
                                    CreditProductsFragment.newInstanceUrlVariants(NumberUtils.parseLong(creId, 0L), false),
                            bankSettings.isOpenCreditEnabled());
                }
                return checkAbility(
                        isCreditExtern ? CreditProductsFragment.newInstanceUrl() :
                                TextUtils.isEmpty(creId) ? new CreditProductsFragment() : CreditProductsFragment.newInstance(creId),
                        bankSettings.isOpenCreditEnabled());

            case "ownInsideBank":
                return checkAbility(new TransferInnerFragment(), bankSettings.isShowTransfersToMyAcc());

            case "exchange":
                // Currency exchange needs both own-account transfers and the exchange section to
                // be enabled.
                return checkAbility(TransferInnerFragment.newCurrencyExchangeFragment(),
                        bankSettings.isShowTransfersToMyAcc() && bankSettings.isShowExchangeSection());

            case "otherInsideBankByCard":
                return checkAbility(C2cFragment.newInstance(true), bankSettings.isEnableOwnBankC2c());

            case "ownOtherBankByCard":
            // Both card transfers to another bank open the same non-own-bank C2C screen under one
            // flag.
            case "otherOtherBankByCard":
                return checkAbility(C2cFragment.newInstance(false), bankSettings.isEnableOtherBankC2c());

            case "card2card":
                // When card-to-card is allowed, the C2C screen opens without further checks.
                // Otherwise the B2P web view is offered only if its URL is configured, else the
                // error fragment is shown.
                if (bankSettings.isAllowCardToCardTransfer()) {
                    return C2cFragment.onlyCardToCard();
                }
                return checkAbility(new C2cB2pWebViewFragment(), C2cB2pWebViewFragment.hasB2PUrl());

            case "otherInsideBankByPhone":
                return checkAbility(new TransferByPhoneFragment(), bankSettings.isShowTransfersByPhone());

            case "otherInsideBankByQr":
                return checkAbility(PayByQrCodeFragment.newTransferInstance(), bankSettings.isShowOtherTransfers());

            case "ownOtherBankByAccount":
                return checkAbility(TransferOtherFragment.newInstance(TransferOtherFragment.Section.OWN_ACC_OTHER_BANK),
                        bankSettings.isShowOtherTransfers());

            case "otherInsideBankByAccount":
                return checkAbility(TransferOtherFragment.newInstance(TransferOtherFragment.Section.OTHER_ACC_OWN_BANK),
                        bankSettings.isShowOtherTransfers());

            case "otherOtherBankByAccount":
                return checkAbility(TransferOtherFragment.newInstance(TransferOtherFragment.Section.OTHER_ACC_OTHER_BANK),
                        bankSettings.isShowOtherTransfers());

            case "orgTransfer":
                return checkAbility(TransferOtherFragment.newInstance(TransferOtherFragment.Section.ORG_OTHER_BANK),
                        bankSettings.isShowOtherTransfers());

            case "budgetTransfer":
                return checkAbility(new BudgetFragment(), bankSettings.isAllowBudgetPayment());

            case "currencyPayment":
                return checkAbility(new CurrencyTransferFragment(), bankSettings.isCurTransferEnabled());

            case "phonePayment":
                return checkAbility(ServicePaymentFragment.newInstance(context, CategoryType.BILLING_ITEM1),
                        bankSettings.isFsgEnabled());

            case "service":
                String serviceId = link.getQueryParameter("serviceId");
                // A serviceId takes precedence over any category parameter.
                if (!TextUtils.isEmpty(serviceId)) {
                    return checkAbility(ServicePaymentFragment.newInstanceFromService(null,
                                    serviceId, null),
                            bankSettings.isFsgEnabled());
                }
                String category = link.getQueryParameter("category");
                CategoryType type = CategoryType.getType(category);
                // If the category is not found as given, it is retried with the BILLING_ITEM
                // prefix, so category=1 is looked up as BILLING_ITEM1. An unresolved type shows
                // the error fragment, and a disabled FSG flag replaces either result with the
                // error fragment.
                if (type == null) {
                    type = CategoryType.getType("BILLING_ITEM" + category);
                }
                return checkAbility(type != null ?
                                ServicePaymentFragment.newInstance(context, type) : fragment,
                        bankSettings.isFsgEnabled());

            case "searchByAdress":
                return checkAbility(new GetServicesByAddressFragment(),
                        bankSettings.isAllowSearchServicesByAddress());

            case "taxesSubscriptions":
                return checkAbility(new SubscriptionsFragment(), bankSettings.isAllowSubscriptionNotifications());

            case "cashWithdraw":
                return checkAbility(new CashWithdrawalByQrCodeFragment(),
                        bankSettings.isCashWithdrawalByQrCode());

            case "documentsHistory":
                return checkAbility(new DocsFragment(), bankSettings.isShowDocsSection());

            case "selectDocument":
            case "createDocument":
                String docId = link.getQueryParameter("documentId");
                // Both select and create segments land here. A documentId opens that document
                // type, and without one the type list opens.
                return checkAbility(TextUtils.isEmpty(docId) ?
                        new FreeDocTypesFragment() : FreeDocTypesFragment
                        .newInstance(NumberUtils.parseLong(docId, 0L)), bankSettings.canCreateFreeDocs());

            case "chat":
                return checkAbility(new ChatFragment(), bankSettings.isChatEnabled());

            case "exchangeRates":
                // Course rates and contacts open with no feature check.
                return new CoursesFragment();

            case "contacts":
                return new ContactsFragment();

            case "referal":
                // The referral screen depends only on a referrer link being set.
                return checkAbility(new InviteFriendFragment(), bankSettings.getReferrerHyperlink() != null);

            case "otherOtherBankByPhone":
                // Uses the form parameters held in ErrorHandler's static FORM_PARAMS when present,
                // otherwise a plain FPS screen.
                if (ErrorHandler.FORM_PARAMS != null) {
                    return FpsFragment.newInstance(false, ErrorHandler.FORM_PARAMS);
                }
                return new FpsFragment();

            case "sweetCard":
                // The sweet card web view requires a non-null, non-empty URL.
                return checkAbility(new WebViewFragment(),
                        bankSettings.getSweetCardUrl() != null
                                && !bankSettings.getSweetCardUrl().isEmpty());

            case "cardReissue":
                // This case and the offer, QRcode and changePin cases open without a feature check
                // and first log the whole link.
                FakturaLog.i("deeplink_cardReissue", "link = " + link);
                return CardReissueFragment.newInstance(link.getQueryParameter("accnumber"), link.getQueryParameter("pantail"));

            case "offer":
                FakturaLog.i("deeplink_offer", "link = " + link);
                return DocsFragment.newInstance(NumberUtils.parseLong(link.getQueryParameter("id"), 0L));

            case "QRcode":
                FakturaLog.i("deeplink_QRcode", "link = " + link);
                return PayByQrCodeFragment.newPayInstance();

            case "addCard":
                FakturaLog.i("deeplink_addCard", "link = " + link);
                return checkAbility(CardWebViewFragment.newInstance(bankSettings.getMpiSettings()),
                        bankSettings != null);

            case "changePin":
                FakturaLog.i("deeplink_changePin", "link = " + link);
                String accnumber = link.getQueryParameter("accnumber");
                String pantail = link.getQueryParameter("pantail");
                // A missing accnumber or pantail is replaced by the literal withoutData, so the
                // fragment always receives non-null strings.
                return CardChangePinFragment.newInstance(accnumber == null ? "withoutData" : accnumber,
                        pantail == null ? "withoutData" : pantail);
            case "bonusCategories":
                return BonusCategoriesFragment.newInstanceDeepLink();
            default:
                // Unknown segments get the error fragment, except links containing the
                // verify-app-link resource string. Those open the QR verification screen with the
                // full link when QR FPS transfers are enabled, and otherwise get the error
                // fragment flagged as FPS.
                if (link.toString().contains(context.getString(R.string.verify_app_link))) {
                    if (bankSettings.isTransferQrFpsEnabled()) {
                        return PayByQrCodeFragment.newVerifyLinkInstance(link.toString());
                    } else {
                        fragment.setFps(true);
                        return fragment;
                    }
                }
                return fragment;
        }
    }

    private static Fragment checkAbility(Fragment fragment, boolean checkValue) {
        // The target fragment has already been built by the caller before this check, since Java
        // evaluates arguments first. A false flag discards it for a fresh DeepLinkErrorFragment.
        return checkValue ? fragment : new DeepLinkErrorFragment();
    }
}
