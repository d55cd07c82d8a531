package ru.taltavia.faktura.multibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import androidhost.ShadowCameraShowingQrCode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import ru.taltavia.faktura.multibank.ui.fragment.AdmitadCashbackFragment;
import ru.taltavia.faktura.multibank.ui.fragment.AdmitadChequeFragment;
import ru.taltavia.faktura.multibank.ui.fragment.BonusCategoriesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.BonusesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.InviteFriendFragment;
import ru.taltavia.faktura.multibank.ui.fragment.LoyaltyInfoFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PersonalCabinetLoyaltyWebViewFragment;
import ru.taltavia.faktura.multibank.ui.fragment.QrScannerFragment;
import ru.taltavia.faktura.multibank.ui.fragment.WebViewFragment;

/** Loyalty jobs from the app's start against the stand-in of the bank: bonuses, bonus categories, cashback, referral, offers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp", // a tall screen: the bonus operations below the bonuses' header are laid out
        shadows = ShadowCameraShowingQrCode.class)
public class LoyaltyJobsTest extends JobsTestBase {
    private static final DateTimeFormatter RECEIPT_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmm");

    @Test
    public void cardBonusesShowTheTotalBonusOperationsAndTheCardsPages() {
        logIn();
        openCardBonuses();

        assertTrue(screen() instanceof BonusesFragment);
        List<String> texts = screenTexts();
        assertTrue(texts.toString(), texts.contains("1 250"));
        assertTrue(texts.toString(), texts.contains("Кофейня «Зерно»") && texts.contains("+12,25"));
        assertFalse(texts.toString(), texts.contains("Метро")); // no bonuses on it
        screen().requireView().findViewById(R.id.personal_loyalty_cabinet).performClick();
        AppMain.runHost();
        assertTrue(screen() instanceof PersonalCabinetLoyaltyWebViewFragment);
        assertEquals("https://expressbank.example/loyalty/cabinet?card=C1011", loadedUrl());

        activity.onBackPressed();
        AppMain.runHost();
        screen().requireView().findViewById(R.id.online_cashback_link).performClick();
        AppMain.runHost();
        assertTrue(screen() instanceof WebViewFragment);
        assertEquals("https://expressbank.example/loyalty/online-cashback?card=C1011", loadedUrl());
    }

    @Test
    public void bonusCategoriesChosenStayChosenOnTheNextOpen() {
        logIn();
        openCardBonuses();
        screen().requireView().findViewById(R.id.bonus_fragment_category_button).performClick();
        AppMain.runHost();

        assertTrue(screen() instanceof BonusCategoriesFragment);
        click(findVisibleText(screen().requireView(), "Кафе и рестораны"));
        click(findVisibleText(screen().requireView(), "Аптеки"));
        List<String> texts = screenTexts();
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.activated_category)));
        assertTrue(texts.toString(), texts.contains("Кафе и рестораны") && texts.contains("Аптеки"));
        assertFalse(texts.toString(), texts.contains("Супермаркеты")); // two of them a month
        shadowOf(activity).clickMenuItem(R.id.notifications_help);
        AppMain.runHost();
        assertTrue(screen() instanceof LoyaltyInfoFragment);
        texts = screenTexts();
        assertTrue(texts.toString(), texts.contains("Бонусы за каждую покупку")); // the program's banner
        assertTrue(texts.toString(), texts.contains("Бонусами можно оплатить до 100% покупки: 1 бонус = 1 ₽"));

        openCardBonuses();
        texts = screenTexts();
        assertTrue(texts.toString(), texts.contains("Кафе и рестораны") && texts.contains("Аптеки"));
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.bonus_category_more)));
    }

    @Test
    public void receiptQrCodeGivesCashbackCheque() throws Exception {
        ShadowCameraShowingQrCode.installBackCamera();
        logIn();
        clickDrawerItem(R.string.cashback);
        assertTrue(screen() instanceof AdmitadCashbackFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("2 300")); // a receipt sent before

        String receipt = "t=" + RECEIPT_TIME.format(LocalDateTime.now().minusDays(1))
                + "&s=1520.00&fn=9999078900004312&i=12345&fp=3522207165&n=1";
        scanReceipt(receipt);
        assertEquals(activity.getString(R.string.cashback_by_qr_success), ShadowToast.getTextOfLatestToast());
        List<String> texts = screenTexts();
        assertTrue(texts.toString(), texts.contains("1 520"));
        click(findVisibleText(screen().requireView(), "1 520"));
        assertTrue(screen() instanceof AdmitadChequeFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("45,60 ₽")); // 3% of the receipt to come back

        activity.onBackPressed();
        AppMain.runHost();
        scanReceipt(receipt);
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Этот чек уже отправлен"));
        scanReceipt("https://expressbank.example/");
        assertTrue(dialogTexts().toString(), dialogTexts().contains("QR-код не похож на код кассового чека"));
    }

    @Test
    public void inviteFriendSharesTheReferralLinkAndSpecialOffersOpenTheirPage() {
        logIn();
        clickDrawerItem(R.string.invite_friend);
        assertTrue(screen() instanceof InviteFriendFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("500 ₽") && screenTexts().contains("300 ₽"));
        screen().requireView().findViewById(R.id.btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Оформите карту Expressbank по моей ссылке, и мы оба получим бонусы: https://expressbank.example/invite/0001001",
                share.getStringExtra(Intent.EXTRA_TEXT));

        clickDrawerItem(R.string.special_offers);
        assertTrue(screen() instanceof WebViewFragment);
        assertEquals("https://expressbank.example/special-offers", loadedUrl());
    }

    private void scanReceipt(String qrCode) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertTrue(screen() instanceof QrScannerFragment);
        ShadowCameraShowingQrCode.showQrCode(screen().requireView(), qrCode);
        for (int i = 0; i < 200 && screen() instanceof QrScannerFragment; i++) { // the frame is decoded on its own thread
            Thread.sleep(20);
            AppMain.runHost();
        }
    }

    private void openCardBonuses() {
        clickDrawerItem(R.string.finances);
        click(findVisibleText(screen().requireView(), "Visa Classic"));
        screen().requireView().findViewById(R.id.bonus_block).performClick();
        AppMain.runHost();
    }

    private String loadedUrl() {
        return shadowOf((WebView) screen().requireView()).getLastLoadedUrl();
    }

    private void click(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppMain.runHost();
    }
}
