package ru.taltavia.faktura.multibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import bankserver.BankServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import ru.taltavia.faktura.multibank.api.tapandpay.AndroidPayBanner;
import ru.taltavia.faktura.multibank.api.tapandpay.SamsungPayBanner;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.ui.dialog.ConfirmedDialog;
import ru.taltavia.faktura.multibank.ui.fragment.ConfirmedPaymentFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CoursesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DocsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.LoginFragment;
import ru.taltavia.faktura.multibank.ui.fragment.MainPageFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PinCodeFragment;

/** The first jobs, from the app's start against the stand-in of the bank's server: log in, main page, drawer, log out. */
@RunWith(RobolectricTestRunner.class)
public class BankJobsTest extends JobsTestBase {
    @Test
    public void logInShowsMainPageWithTheUsersData() throws Exception {
        logIn();
        closeWalletPromos();

        assertTrue(Session.logged());
        assertTrue(screen() instanceof MainPageFragment);
        List<String> texts = AppMain.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("258 530,50 ₽"));
        assertTrue(texts.toString(), texts.contains("Вклад «Надёжный» со ставкой до 10%"));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStaysOnLogin() {
        signIn("demo", "wrong");

        assertFalse(Session.logged());
        assertTrue(screen() instanceof LoginFragment);
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Неверный логин или пароль"));
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnythingIsSent() {
        signIn("demo", "");

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertTrue(dialogTexts().contains(activity.getString(R.string.password_alert_hint)));
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void drawerOpensTheSectionsTheBankSwitchesOn() {
        logIn();

        assertTrue(findText(activity.findViewById(R.id.left_drawer), activity.getString(R.string.free_docs)) != null);
        assertTrue(findText(activity.findViewById(R.id.left_drawer), activity.getString(R.string.chat)) != null);
        clickDrawerItem(R.string.courses);
        assertTrue(screen() instanceof CoursesFragment);
    }

    @Test
    public void drawerScreensShowTheBanksData() {
        logIn();

        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("Текущий счёт"));
        clickDrawerItem(R.string.free_docs);
        assertTrue(screenTexts().toString(), screenTexts().contains("Вклад «Надёжный» со ставкой до 10%"));
        clickDrawerItem(R.string.notifications);
        assertTrue(screenTexts().toString(), screenTexts().get(0).startsWith("Покупка 245,00 руб."));
        clickDrawerItem(R.string.courses);
        assertTrue(screenTexts().toString(), screenTexts().contains("94,40 ₽"));
    }

    @Test
    public void transferBetweenOwnAccountsFromTemplateMovesMoney() {
        logIn();
        openTemplate("На накопительный");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();

        assertTrue(screen() instanceof ConfirmedPaymentFragment);
        assertEquals("", String.valueOf(activity.getSupportActionBar().getTitle())); // the done payment has no title
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("75 430,50 ₽"));
    }

    @Test
    public void pinSetAtLoginLogsInOnTheNextStart() {
        signIn("demo", "demo123");
        enterPin("1234");
        enterPin("1234"); // repeated
        closeIntro();

        activity = AppMain.launch();
        assertTrue(screen() instanceof PinCodeFragment);
        enterPin("1235");
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Неверный PIN-код. Осталось попыток: 2"));
        enterPin("1234");
        closeIntro();

        assertTrue(Session.logged());
        assertTrue(screen() instanceof MainPageFragment);
    }

    @Test
    public void letterToTheBankIsSentAndListedAmongFreeDocs() {
        logIn();
        clickDrawerItem(R.string.free_docs);
        screen().requireView().findViewById(R.id.btn_new).performClick();
        AppMain.runHost();

        ExpandableListView types = screen().requireView().findViewById(R.id.exp_list);
        View letter = findText(types, "Письмо в банк");
        while (letter.getParent() != types) letter = (View) letter.getParent();
        types.performItemClick(letter, types.getFirstVisiblePosition() + types.indexOfChild(letter), 0);
        AppMain.runHost();
        fillForm("Справка о доходах", "Прошу выдать справку 2-НДФЛ");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmedDialog) {
                ((AlertDialog) ((DialogFragment) f).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        AppMain.runHost();

        assertTrue(String.valueOf(screen()), screen() instanceof DocsFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("Справка о доходах"));
    }

    @Test
    public void forgottenPasswordIsRestoredByCardWithSmsCodeAndNewPassword() {
        toLoginScreen();
        activity.findViewById(R.id.forgot_password_link).performClick();
        AppMain.runHost();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                findText(((DialogFragment) f).getDialog().getWindow().getDecorView(), activity.getString(R.string.registration)).performClick();
            }
        }
        AppMain.runHost();
        screen().requireView().findViewById(R.id.by_card).performClick();
        AppMain.runHost();

        fillForm("1234", "Иванов Иван Иванович", "9001234567");
        checkFirstBox(screen().requireView()); // the agreement
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        enterSmsCode("12345");
        fillForm("ivanov");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        fillForm("Temp2024", "Secret77", "Secret77");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();

        assertTrue(Session.logged());
        assertTrue(String.valueOf(screen()), screen() instanceof PinCodeFragment);
    }

    @Test
    public void phoneTopUpFromTemplatePaysTheOperator() {
        logIn();
        openTemplate("Мой телефон");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();

        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("84 930,50 ₽"));
    }

    @Test
    public void transferByPhoneAsksTheSmsCodeThenPays() {
        logIn();
        openTemplate("Пётр");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();

        enterSmsCode("12345");

        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("83 430,50 ₽"));
    }

    @Test
    public void exitFromDrawerLogsOut() {
        logIn();

        clickDrawerItem(R.string.exit);

        assertTrue(screen() instanceof LoginFragment);
        assertFalse(Session.logged());
    }

    @Test
    public void expiredSessionLogsOut() throws Exception {
        logIn();
        server.stop();
        server = BankServer.start(BankServer.DEFAULT_PORT); // a restarted bank knows no session

        ((MainPageFragment) screen()).onRefresh();
        AppMain.runHost();

        assertTrue(screen() instanceof LoginFragment);
        assertFalse(Session.logged());
    }

    /** Closes the wallets' promos that the main page shows first of its banners (the devices' wallets take the user's card). */
    private void closeWalletPromos() throws InterruptedException {
        for (Class<?> promo : List.of(SamsungPayBanner.class, AndroidPayBanner.class)) {
            promoBanner(promo, 100).findViewById(R.id.close_btn).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the banners' slide, then the promo removed
            AppMain.runHost();
        }
    }
}
