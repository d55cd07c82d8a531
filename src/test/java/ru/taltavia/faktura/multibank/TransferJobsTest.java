package ru.taltavia.faktura.multibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidhost.ShadowCameraShowingQrCode;
import androidhost.ShadowWebViewPostingForm;

import ru.taltavia.faktura.multibank.model.CategoryType;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.ui.dialog.WarningDialogFragment;
import ru.taltavia.faktura.multibank.ui.fragment.BonusesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.C2cFragment;
import ru.taltavia.faktura.multibank.ui.fragment.Confirm3DsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.ConfirmExchangeTransferFragment;
import ru.taltavia.faktura.multibank.ui.fragment.ConfirmedPaymentFragment;
import ru.taltavia.faktura.multibank.ui.fragment.QrScannerFragment;
import ru.taltavia.faktura.multibank.ui.fragment.TransferInnerFragment;
import ru.taltavia.faktura.multibank.ui.fragment.card_webview.CardWebViewFragment;
import ru.taltavia.faktura.multibank.ui.fragment.fps_organization_fragment.FpsTransferOrganizationFragment;

/** Transfers: currency exchange, by requisites, budget, abroad, Zolotaya Korona, card to card, fast payments, QR, 3-D Secure. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraShowingQrCode.class)
public class TransferJobsTest extends JobsTestBase {
    @Test
    public void exchangeBetweenOwnAccountsConvertsAtTheOnlineRate() {
        logIn();
        openTransferCategory(R.string.currency_exchange);
        chooseAccount(R.id.account_to, "Валютный счёт");
        fillForm("9355");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();

        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmExchangeTransferFragment);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("9 355 ₽", "100 $")));
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();

        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);
        clickDrawerItem(R.string.main_page);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("1 300 $", "Обмен валюты: 9355.00 RUR → 100.00 USD", "-9 355")));
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("76 075,50 ₽"));
    }

    @Test
    public void cardBonusesTransferredToAnotherCardWithinTheValidatorsLimits() {
        logIn();
        clickDrawerItem(R.string.finances);
        click(findVisibleText(screen().requireView(), "Visa Classic"));
        screen().requireView().findViewById(R.id.bonus_block).performClick();
        AppMain.runHost();
        screen().requireView().findViewById(R.id.button_transfer_bonuses).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof TransferInnerFragment);
        assertEquals(List.of("Зарплатный счёт", "2200 **** **** 5678"), // the one product bonuses are transferred to
                AppMain.visibleTexts(screen().requireView().findViewById(R.id.account_to)).subList(1, 3));
        fillForm("1200");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().contains(activity.getString(R.string.transfer_bonus_cards_valid_max, 1000.0)));

        fillForm("500");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();

        assertEquals("Переведено 500 бонусов на «Мир Зарплатная»", ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(screen()), screen() instanceof BonusesFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("750"));
        clickDrawerItem(R.string.main_page);
        assertTrue(screenTexts().toString(), screenTexts().contains("Перевод бонусов с карты «Visa Classic»: 500 бонусов"));
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("23 600 ₽"));
    }

    @Test
    public void cardToCardToACardEnteredOnTheBanksCardPage() {
        logIn();
        openTransferCategory(R.string.c2c_b2p);
        assertTrue(String.valueOf(screen()), screen() instanceof C2cFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("Иван Иванович И.")); // the payee of the bound card
        chooseAccount(R.id.account_from, "Текущий счёт");
        chooseAccount(R.id.account_to, activity.getString(R.string.add_other_card));
        assertTrue(String.valueOf(screen()), screen() instanceof CardWebViewFragment);
        WebView page = webView(screen().requireView());
        Uri address = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("https://b2p.expressbank.example/c2c/card", address.buildUpon().clearQuery().build().toString());
        // the bank's page: the payee's card number entered, it sends the WebView back to the app with the card's mask
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, address.getQueryParameter("backurl")
                + "?panmask=427683******4321&rnd=" + address.getQueryParameter("rnd")));
        AppMain.runHost();

        assertTrue(String.valueOf(screen()), screen() instanceof C2cFragment);
        field(R.string.cvv).setText("123"); // the CVV of the card paying
        field(R.string.payment_sum).setText("2000");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);
        clickDrawerItem(R.string.main_page);
        assertTrue(screenTexts().toString(), screenTexts().contains("Перевод с карты на карту *4321"));
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("83 430,50 ₽"));
    }

    @Test
    @Config(shadows = ShadowWebViewPostingForm.class)
    public void cardToCardOverTheThresholdIsBookedWhen3dSecureConfirmsItsMd() {
        logIn();
        openTransferCategory(R.string.c2c_b2p);
        chooseAccount(R.id.account_from, "Текущий счёт");
        chooseAccount(R.id.account_to, "Карта другого банка");
        field(R.string.cvv).setText("123");
        field(R.string.payment_sum).setText("20000");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        answer3dSecurePage("99999"); // a page of a payment the bank does not know
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Платёж для подтверждения не найден"));

        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        answer3dSecurePage(null);
        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);
        clickDrawerItem(R.string.main_page);
        assertTrue(screenTexts().toString(), screenTexts().contains("Перевод с карты на карту Карта другого банка *5678"));
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("65 430,50 ₽"));
    }

    /**
     * Does what the 3-D Secure page of the card's bank does with the form the app posted to it: the code entered, it
     * sends the WebView to the form's TermUrl with its PaRes and the form's MD (or that md).
     */
    private void answer3dSecurePage(String md) {
        assertTrue(String.valueOf(screen()), screen() instanceof Confirm3DsFragment);
        WebView page = webView(screen().requireView());
        assertEquals("https://acs.expressbank.example/3ds", ShadowWebViewPostingForm.postedUrl(page));
        Uri form = Uri.parse(ShadowWebViewPostingForm.postedUrl(page) + "?" + ShadowWebViewPostingForm.postedForm(page));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, form.getQueryParameter("TermUrl")
                + "?PaRes=eJzLSM3JyVcozy_KSQEAGgQEXQ&MD=" + (md == null ? form.getQueryParameter("MD") : md)));
        AppMain.runHost();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the page closes after a moment
        AppMain.runHost();
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        AppMain.runHost();
    }

    @Test
    public void amountOverTheBalanceIsRefused() {
        logIn();
        openTransferCategory(R.string.currency_exchange);
        chooseAccount(R.id.account_to, "Валютный счёт");
        EditText amount = formField(0);
        amount.requestFocus();
        amount.setText("01.5");
        amount.clearFocus(); // the amount is written out without its leading zero
        assertEquals("1.50", amount.getText().toString());
        fillForm("90000");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();

        assertTrue(dialogTexts().toString(), dialogTexts().contains("Недостаточно средств на счёте «Текущий счёт»"));
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("85 430,50 ₽"));
    }

    /** Clicks the item of the TransferModeDialog's step of that name. */
    private void clickMode(int name) {
        activity.getWindow().getDecorView().findViewWithTag(name).performClick();
        AppMain.runHost();
    }

    @Test
    public void transferByRequisitesToAnotherClientOfTheBank() {
        logIn();
        openTransferCategory(R.string.other);
        clickMode(R.string.own_bank);
        clickMode(R.string.by_account_number);
        fillForm("40817810000000000555");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the app looks the owner up after a pause
        AppMain.runHost();

        assertEquals("Пётр Петрович П.", field(R.string.fio_recipient).getText().toString());
        chooseSpinnerItem(activity.getString(R.string.transfer_money_without_nds));
        field(R.string.payment_sum).setText("1500");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        enterSmsCode("12345");

        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("83 930,50 ₽"));
    }

    @Test
    public void transferByRequisitesToAnOrganizationFoundByInn() {
        logIn();
        openTransferCategory(R.string.organization);
        fillForm("40702810000000000777");
        search(R.string.account_props_bank, "044525777", "ПАО «Северный банк», г. Москва");

        field(R.string.account_props_inn_short).setText("770708389");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().contains(activity.getString(R.string.length_5_xor_10_xor_12_digits)));

        EditText inn = field(R.string.account_props_inn_short);
        inn.requestFocus();
        inn.setText("7707083893");
        field(R.string.payment_purpose).requestFocus(); // on to the next field
        AppMain.runHost();
        assertEquals("ООО «Ромашка»", field(R.string.name_recipient).getText().toString());
        assertEquals("773601001", field(R.string.account_props_kpp_short).getText().toString());
        chooseSpinnerItem(activity.getString(R.string.no)); // not a housing and utilities payment
        field(R.string.payment_purpose).setText("Оплата по счёту 15 от 01.12.2026");
        field(R.string.payment_sum).setText("12000");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        enterSmsCode("12345");

        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("73 430,50 ₽"));
    }

    @Test
    public void budgetPaymentWithCodesFromTheBanksLookUps() {
        logIn();
        openTransferCategory(R.string.budget);
        field(R.string.account).setText("03100643000000017300");
        search(R.string.account_props_bank, "004525988", "ГУ Банка России по ЦФО // УФК по г. Москве");
        EditText inn = field(R.string.account_props_inn_short);
        inn.requestFocus();
        inn.setText("7707329152");
        field(R.string.account_props_kpp_short).requestFocus(); // on to the next field
        AppMain.runHost();
        assertEquals("УФК по г. Москве (ИФНС России № 7 по г. Москве)", field(R.string.name_recipient).getText().toString());
        search(R.string.account_props_kbk, "транспортный", "Транспортный налог с физических лиц");
        search(R.string.account_props_oktmo, "45382000", "Муниципальный округ Тверской, г. Москва");
        field("ИНН плательщика").setText("771234567890");
        field("Налоговый период (107)").setText("ГД.00.2025");
        EditText amount = field(activity.getString(R.string.payment_sum));
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(screen().requireView(), fields);
        fields.get(fields.indexOf(amount) - 1).setText("Транспортный налог за 2025 год"); // the purpose, above the amount
        amount.setText("3200");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        enterSmsCode("12345");

        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);
        clickDrawerItem(R.string.main_page);
        assertTrue(screenTexts().toString(), screenTexts().contains("Платёж в бюджет: Транспортный налог с физических лиц"));
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("82 230,50 ₽"));
    }

    @Test
    public void zolotayaKoronaTransferIsSentThenItsPayeeChanged() {
        logIn();
        openTransferCategory(R.string.zolotaya_korona);
        field(R.string.fio_recipient_short).setText("Каримов Рустам");
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(screen().requireView(), fields);
        fields.get(fields.indexOf(field(R.string.fio_recipient_short)) + 1).setText("+998901234567"); // the phone
        search(R.string.country_field, "узб", "Узбекистан");
        search(R.string.city_field, "таш", "Ташкент");
        EditText amount = fields.get(fields.indexOf(field(R.string.commission_sum)) - 1);
        amount.requestFocus();
        amount.setText("20000");
        field(R.string.fio_recipient_short).requestFocus();
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("200.00", "20 200.00")));
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        enterSmsCode("12345");

        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("65 230,50 ₽"));

        clickDrawerItem(R.string.main_page);
        View operation = findVisibleText(screen().requireView(), "Перевод «Золотая Корона» в Ташкент");
        while (!operation.hasOnClickListeners()) operation = (View) operation.getParent();
        operation.performClick();
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().contains("Ожидает выплаты получателю"));
        screen().requireView().findViewById(R.id.edit_btn).performClick();
        AppMain.runHost();
        field(R.string.fio_recipient_short).setText("Каримов Рустам Алиевич");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        enterSmsCode("12345");

        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.translation_successfully_edited)));
    }

    @Test
    public void fastPaymentByPhoneToAnotherBankIsPolledTillDone() {
        logIn();
        openTransferCategory(R.string.fps);
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(screen().requireView(), fields);
        fields.get(0).setText("9261112233"); // the payee's phone
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertEquals("Сбербанк (по умолчанию)", field(R.string.cur_payee_bank).getText().toString());
        field(R.string.cur_payee_bank).performClick();
        AppMain.runHost();
        View bank = findVisibleText(screen().requireView(), "Т-Банк");
        while (!bank.hasOnClickListeners()) bank = (View) bank.getParent();
        bank.performClick();
        AppMain.runHost();
        field(R.string.payment_sum).setText("3000");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();

        assertTrue(screenTexts().toString(), screenTexts().contains("Сергей Николаевич К."));
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        enterSmsCode("12345");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the app asks again after the time the bank gave
        AppMain.runHost();

        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("82 430,50 ₽"));
    }

    @Test
    public void largeExchangeWarningIsDeclinedThenConfirmed() {
        logIn();
        openTransferCategory(R.string.currency_exchange);
        chooseAccount(R.id.account_from, "Валютный счёт");
        chooseAccount(R.id.account_to, "Текущий счёт");
        fillForm("1150");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().contains("103 902,50 ₽"));

        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        clickWarningButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmExchangeTransferFragment);
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        clickWarningButton(DialogInterface.BUTTON_POSITIVE);

        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);
        clickDrawerItem(R.string.main_page);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("50 $", "Обмен валюты: 1150.00 USD → 103902.50 RUR")));
    }

    /** Clicks the button of the bank's warning dialog, after checking that it shows the bank's message. */
    private void clickWarningButton(int which) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof WarningDialogFragment) {
                AlertDialog warning = (AlertDialog) ((DialogFragment) f).getDialog();
                assertTrue(dialogTexts().toString(), dialogTexts().stream().anyMatch(text -> text.startsWith("Сумма обмена больше 100000 ₽")));
                warning.getButton(which).performClick();
            }
        }
        AppMain.runHost();
    }

    @Test
    public void wrongSmsCodeIsRefused() {
        logIn();
        openTemplate("Пётр");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();

        enterSmsCode("54321");

        assertTrue(dialogTexts().toString(), dialogTexts().contains("Неверный код подтверждения"));
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("85 430,50 ₽"));
    }

    @Test
    public void currencyTransferAbroadFromTheDollarAccount() {
        logIn();
        openTransferCategory(R.string.currency_transfer);
        chooseAccount(control("from"), "Валютный счёт");
        textOf("payeeName").setText("JOHN SMITH");
        textOf("payeeAccountNumber").setText("US12345678901234");
        searchControl("payeeCountryId", "сша", "США");
        textOf("payeeCity").setText("NEW YORK");
        textOf("payeeStreet").setText("5TH AVENUE 10");
        searchControl("payeeBankBicOrSwift", "CHAS", "CHASUS33");
        assertEquals("JPMORGAN CHASE BANK, N.A.", textOf("payeeBankName").getText().toString());
        textOf("purpose0").setText("INVOICE 15 PAYMENT");
        textOf("amount").setText("200");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        enterSmsCode("12345");

        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);
        clickDrawerItem(R.string.main_page);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("1 000 $",
                "Валютный перевод за рубеж: 200.00 USD, JPMORGAN CHASE BANK, N.A.")));
    }

    @Test
    public void qrCodeOfAnOrganizationIsPaid() throws Exception {
        ShadowCameraShowingQrCode.installBackCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        logIn();
        openCategory(R.id.services_grid, R.string.qr_pay);
        closeIntro();
        assertTrue(String.valueOf(screen()), screen() instanceof QrScannerFragment);
        ShadowCameraShowingQrCode.showQrCode(screen().requireView(), "ST00012|Name=ООО «Ромашка»|PersonalAcc=40702810000000000777"
                + "|BankName=ПАО «Северный банк»|BIC=044525777|CorrespAcc=30101810100000000777|PayeeINN=7707083893|KPP=773601001"
                + "|Purpose=Оплата по счёту 21 от 05.12.2026|Sum=450000");
        for (int i = 0; i < 200 && screen() instanceof QrScannerFragment; i++) { // the frame is decoded on its own thread
            Thread.sleep(20);
            AppMain.runHost();
        }

        assertEquals("ООО «Ромашка»", field(R.string.name_recipient).getText().toString());
        assertEquals("40702810000000000777", textOf("payeeAccountNumber").getText().toString());
        chooseSpinnerItem("НДС не облагается");
        chooseSpinnerItem(activity.getString(R.string.no)); // not a housing and utilities payment
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        enterSmsCode("12345");

        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("80 930,50 ₽"));
    }

    /** The form's control that sends the value of that key. */
    private ValidateControl control(String reqKey) {
        ValidateControl found = findControl(screen().requireView(), reqKey);
        if (found == null) throw new AssertionError("no control " + reqKey);
        return found;
    }

    private static ValidateControl findControl(View view, String reqKey) {
        if (view instanceof ValidateControl && reqKey.equals(((ValidateControl) view).getReqKey())) {
            return (ValidateControl) view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ValidateControl found = findControl(((ViewGroup) view).getChildAt(i), reqKey);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text field of the form's control of that key. */
    private EditText textOf(String reqKey) {
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(control(reqKey), fields);
        return fields.get(0);
    }

    /** Opens the search of the form's control of that key, types the text and picks the item found. */
    private void searchControl(String reqKey, String text, String item) {
        search(textOf(reqKey), text, item);
    }

    private EditText field(int hint) {
        return field(activity.getString(hint));
    }

    /** The form's text field of that hint. */
    private EditText field(String hint) {
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(screen().requireView(), fields);
        for (EditText field : fields) {
            if (hint.contentEquals(String.valueOf(field.getHint()))) return field;
        }
        throw new AssertionError("no field " + hint);
    }

    /** Opens the search of the form's field, types the text and picks the item found. */
    private void search(int hint, String text, String item) {
        search(field(hint), text, item);
    }

    private void search(View field, String text, String item) {
        while (!field.hasOnClickListeners()) field = (View) field.getParent();
        field.performClick();
        AppMain.runHost();
        ((EditText) screen().requireView().findViewById(R.id.filter)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the search waits for the typing to stop
        AppMain.runHost();
        View found = findVisibleText(screen().requireView(), item);
        while (!found.hasOnClickListeners()) found = (View) found.getParent();
        found.performClick();
        AppMain.runHost();
    }

    /** Picks the item of that name in the form's drop-down list that has it. */
    private void chooseSpinnerItem(String name) {
        chooseSpinnerItem(screen().requireView(), name);
        AppMain.runHost();
    }

    private static boolean chooseSpinnerItem(View view, String name) {
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                if (name.equals(String.valueOf(spinner.getAdapter().getItem(i)))) {
                    spinner.setSelection(i);
                    return true;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (chooseSpinnerItem(((ViewGroup) view).getChildAt(i), name)) return true;
            }
        }
        return false;
    }

    /** Opens the list of accounts of the form's account field and picks the one of that name. */
    private void chooseAccount(int field, String name) {
        chooseAccount(screen().requireView().findViewById(field), name);
    }

    private void openTransferCategory(int name) {
        openCategory(R.id.transfers_grid, name);
    }

    /** Opens the category of that name in that grid of the payments screen. */
    private void openCategory(int gridId, int name) {
        clickDrawerItem(R.string.payments_and_transfers);
        closeIntro();
        GridView grid = activity.findViewById(gridId);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) instanceof CategoryType && ((CategoryType) grid.getAdapter().getItem(i)).getName() == name) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
            }
        }
        AppMain.runHost();
    }

    @Test
    public void cashIsWithdrawnByTheAtmsQrCode() throws Exception {
        ShadowCameraShowingQrCode.installBackCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        logIn();
        clickDrawerItem(R.string.cash_withdrawal);
        closeIntro();
        scanQrCode("https://expressbank.example/atm?id=77001245&session=7F3A91C2");

        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("Банкомат 77001245: г. Москва, ул. Тверская, д. 1", "7F3A91C2")));
        field("Сумма").setText("5000");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();

        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);
        clickDrawerItem(R.string.main_page);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("Снятие наличных по QR-коду: г. Москва, ул. Тверская, д. 1", "-5 000")));
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("80 430,50 ₽"));

        clickDrawerItem(R.string.cash_withdrawal); // the ATM's code gives one withdrawal
        scanQrCode("https://expressbank.example/atm?id=77001245&session=7F3A91C2");
        assertTrue(dialogTexts().toString(), dialogTexts().contains("QR-код банкомата устарел: отсканируйте новый код с экрана банкомата"));
    }

    @Test
    public void organizationIsPaidByItsFastPaymentsQrCode() throws Exception {
        ShadowCameraShowingQrCode.installBackCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        logIn();
        openCategory(R.id.services_grid, R.string.qr_pay);
        closeIntro();
        scanQrCode("https://qr.nspk.ru/AD10004M8SJ8F7Q29QKO0L3VKBDS3ERE?type=02&bank=100000000111&sum=35000&cur=RUB&crc=5C2E");

        assertTrue(String.valueOf(screen()), screen() instanceof FpsTransferOrganizationFragment);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("Кофейня «Зерно», ул. Арбат, 5", "ООО «Зерно»", "350.00")));
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        enterSmsCode("12345");

        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);
        clickDrawerItem(R.string.main_page);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("Оплата по QR-коду СБП: Кофейня «Зерно», ул. Арбат, 5", "-350")));
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("85 080,50 ₽"));
    }

    /** The back camera, allowed, shows the QR code of the text to the scanner the app opened, which decodes it on its own thread. */
    private void scanQrCode(String text) throws Exception {
        assertTrue(String.valueOf(screen()), screen() instanceof QrScannerFragment);
        ShadowCameraShowingQrCode.showQrCode(screen().requireView(), text);
        for (int i = 0; i < 200 && screen() instanceof QrScannerFragment; i++) {
            Thread.sleep(20);
            AppMain.runHost();
        }
    }
}
