package ru.taltavia.faktura.multibank;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import bankserver.BankServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.dialog.ConfirmDialog;
import ru.taltavia.faktura.multibank.ui.dialog.ConfirmedDialog;
import ru.taltavia.faktura.multibank.ui.dialog.IntroDialog;
import ru.taltavia.faktura.multibank.ui.fragment.ConfirmedPaymentFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CoursesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DocsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.LoginFragment;
import ru.taltavia.faktura.multibank.ui.fragment.MainPageFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PinCodeFragment;

/** The first jobs, from the app's start against the stand-in of the bank's server: log in, main page, drawer, log out. */
@RunWith(RobolectricTestRunner.class)
public class BankJobsTest {
    private BankServer server;
    private MainActivity activity;

    @Before
    public void startBankAndApp() throws Exception {
        server = BankServer.start(BankServer.DEFAULT_PORT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity = AppMain.launch();
    }

    @After
    public void stopBank() {
        server.stop();
    }

    private void signIn(String login, String password) {
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in).performClick();
        AppMain.runHost();
    }

    /** Logs in and declines the first login's offers: a PIN code, then the intro. */
    private void logIn() {
        signIn("demo", "demo123");
        assertTrue(screen() instanceof PinCodeFragment);
        activity.findViewById(R.id.pin_code_cancel).performClick();
        AppMain.runHost();
        closeIntro();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                texts.addAll(AppMain.visibleTexts(((DialogFragment) f).getDialog().getWindow().getDecorView()));
            }
        }
        return texts;
    }

    private void clickDrawerItem(int name) {
        View item = findText(activity.findViewById(R.id.left_drawer), activity.getString(name));
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        AppMain.runHost();
    }

    /** The view showing that text inside the drawer (closed, so hidden means not VISIBLE below it). */
    private static View findText(View drawer, String text) {
        ViewGroup group = (ViewGroup) drawer;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = findVisibleText(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static View findVisibleText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findVisibleText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void logInShowsMainPageWithTheUsersData() {
        logIn();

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
        assertNull(findText(activity.findViewById(R.id.left_drawer), activity.getString(R.string.chat)));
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

    private void enterSmsCode(String code) {
        ConfirmDialog confirm = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmDialog) confirm = (ConfirmDialog) f;
        }
        AlertDialog codeDialog = (AlertDialog) confirm.getDialog();
        ((TextView) codeDialog.findViewById(R.id.code)).setText(code);
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppMain.runHost();
    }

    private static boolean checkFirstBox(View view) {
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setChecked(true);
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (checkFirstBox(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    private void fillForm(String... values) {
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(screen().requireView(), fields);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    }

    private static void collectEditTexts(View view, List<EditText> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectEditTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private void enterPin(String pin) {
        int[] digits = {R.id.digit_zero, R.id.digit_one, R.id.digit_two, R.id.digit_three, R.id.digit_four,
                R.id.digit_five, R.id.digit_six, R.id.digit_seven, R.id.digit_eight, R.id.digit_nine};
        for (char c : pin.toCharArray()) {
            screen().requireView().findViewById(digits[c - '0']).performClick();
        }
        AppMain.runHost();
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

    private void openTemplate(String name) {
        clickDrawerItem(R.string.payments_and_transfers);
        closeIntro();
        GridView templates = activity.findViewById(R.id.templates_grid);
        View template = findText(templates, name);
        while (template.getParent() != templates) template = (View) template.getParent();
        templates.performItemClick(template, templates.indexOfChild(template), 0);
        AppMain.runHost();
    }

    private void closeIntro() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof IntroDialog && f.getView() != null) f.requireView().findViewById(R.id.close_btn).performClick();
        }
        AppMain.runHost();
    }

    private List<String> screenTexts() {
        return AppMain.visibleTexts(screen().requireView());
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
}
