package ru.taltavia.faktura.multibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import ru.taltavia.faktura.multibank.ui.fragment.BonusCategoriesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.BonusesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.LoyaltyInfoFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PersonalCabinetLoyaltyWebViewFragment;
import ru.taltavia.faktura.multibank.ui.fragment.WebViewFragment;

/** Loyalty jobs from the app's start against the stand-in of the bank: bonuses, bonus categories, cashback, referral, offers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a tall screen: the bonus operations below the bonuses' header are laid out
public class LoyaltyJobsTest extends JobsTestBase {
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
