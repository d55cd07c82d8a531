package ru.taltavia.faktura.multibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.taltavia.faktura.multibank.ui.fragment.ConfirmedPaymentFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CreditApplicationFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CreditApplicationsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CreditDeliveryApplicationFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CreditDetailApplicationFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CreditFormFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CreditProductsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CreditVariantsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DepositCloseCalculatorFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DepositCloseFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DepositDetailFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DepositMultiPropsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.InsuranceScheduleFragment;
import ru.taltavia.faktura.multibank.ui.fragment.LoanDetailFragment;
import ru.taltavia.faktura.multibank.ui.fragment.LoanEarlyRepaymentFragment;
import ru.taltavia.faktura.multibank.ui.fragment.LoanPropsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.LoanScheduleFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PayLoanFragment;

/** Deposits topped up, withdrawn from and closed; loans; credit and mortgage applications, against the bank's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreditJobsTest extends JobsTestBase {
    @Test
    public void depositIsToppedUpWithdrawnFromAndClosedToAnAccount() {
        logIn();
        openFinancesProduct("Вклад «Надёжный»");
        clickOnScreen(R.id.deposit_replenish);
        fillForm("10000");
        clickOnScreen(R.id.btn);
        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);
        openFinancesProduct("Вклад «Надёжный»");
        clickOnScreen(R.id.deposit_take_off);
        fillForm("4000");
        clickOnScreen(R.id.btn);
        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);

        openFinancesProduct("Вклад «Надёжный»");
        assertTrue(screen() instanceof DepositDetailFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("306 000 ₽"));
        clickMenuItem(R.id.props_item);
        assertTrue(screen() instanceof DepositMultiPropsFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("8.5%"));
        pressBack();

        clickMenuItem(R.id.close_item);
        assertTrue(screen() instanceof DepositCloseFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("Текущий счёт"));
        clickOnScreen(R.id.calculator);
        assertTrue(screen() instanceof DepositCloseCalculatorFragment);
        // closed before its term: the interest recounted at 0.01% for 120 days, less the 8 383,56 paid
        assertTrue(screenTexts().toString(), screenTexts().contains("297 626,50 ₽"));
        pressBack();
        clickOnScreen(R.id.btn);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        clickDrawerItem(R.string.finances);
        Set<String> finances = recyclerTexts();
        assertFalse(finances.toString(), finances.contains("Вклад «Надёжный»"));
        assertTrue(finances.toString(), finances.contains("377 057 ₽")); // 85 430,50 - 10 000 + 4 000 + 297 626,50
        clickDrawerItem(R.string.free_docs);
        String title = activity.getString(R.string.application_for_closing_of_deposit_detail, "Вклад «Надёжный»", "910");
        assertTrue(screenTexts().toString(), title.endsWith(" Вклад «Надёжный» 910") && screenTexts().contains(title)); // its name and number
    }

    @Test
    public void loanIsPaidItsScheduleShownAndAnEarlyRepaymentAskedFor() {
        logIn();
        openFinancesProduct("Потребительский кредит");
        assertTrue(screen() instanceof LoanDetailFragment);
        clickOnScreen(R.id.pay_loan);
        assertTrue(screen() instanceof PayLoanFragment);
        clickOnScreen(R.id.btn); // the next payment, 18 450
        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);

        openFinancesProduct("Потребительский кредит");
        String nextPayment = LocalDate.now().plusDays(12).plusMonths(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        assertTrue(screenTexts().toString(), screenTexts().contains(nextPayment)); // a month later
        clickMenuItem(R.id.schedule_item);
        assertTrue(screen() instanceof LoanScheduleFragment);
        RecyclerView schedule = recycler(screen().requireView());
        schedule.getChildAt(1).performClick(); // the next payment's row
        AppMain.runHost();
        assertTrue(dialogTexts().toString(), dialogTexts().contains("379 986,58")); // the debt left after it
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                ((DialogFragment) f).getDialog().onBackPressed();
            }
        }
        pressBack();
        clickMenuItem(R.id.loan_props_item);
        assertTrue(screen() instanceof LoanPropsFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("45507810000000000301"));
        pressBack();

        clickMenuItem(R.id.early_repayment_item);
        assertTrue(screen() instanceof LoanEarlyRepaymentFragment);
        fillForm("50000");
        clickOnScreen(R.id.btn);
        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.application_complete,
                activity.getString(R.string.application_complete_go_to))));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        openFinancesProduct("Потребительский кредит");
        clickMenuItem(R.id.schedule_item);
        String tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of(tomorrow, "50 000"))); // the early repayment
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("66 980,50 ₽")); // 85 430,50 - 18 450
        clickDrawerItem(R.string.free_docs);
        String title = activity.getString(R.string.partial_repayment_title_detail, "\"Потребительский кредит\"", "910");
        assertTrue(screenTexts().toString(), title.endsWith(" \"Потребительский кредит\" 910") && screenTexts().contains(title)); // its name and number
    }

    @Test
    public void earlyRepaymentWithoutAmountIsRefusedBeforeAnythingIsSent() {
        logIn();
        openFinancesProduct("Потребительский кредит");
        clickMenuItem(R.id.early_repayment_item);
        fillForm("");

        clickOnScreen(R.id.btn);

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertTrue(screen() instanceof LoanEarlyRepaymentFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains(activity.getString(R.string.value_should_not_be_less_then, "10000")));
        assertTrue(dialogTexts().toString(), dialogTexts().isEmpty());
    }

    @Test
    public void creditCardApplicationIsSentApprovedAndSignedAsTheMainPageShows() {
        logIn();
        screen().requireView().findViewById(R.id.open_credit).performClick(); // the main page's "+", then a credit
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof CreditProductsFragment);
        List<Spinner> choices = new ArrayList<>();
        collectSpinners(screen().requireView(), choices);
        choices.get(0).setSelection(1); // the second product, the credit card
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().contains("Кредитная карта «120 дней»"));
        fillForm("100000", "9001234567"); // the limit and the phone to call back
        clickOnScreen(R.id.btn); // the agreement left unchecked: refused by its control, nothing sent
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.required_accept,
                "Я согласен на обработку персональных данных и запрос в бюро кредитных историй")));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        checkFirstBox(screen().requireView().findViewById(R.id.agreement));
        clickOnScreen(R.id.btn);
        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.unformal_application_complete)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        View block = mainPageCreditBlock();
        assertTrue(AppMain.visibleTexts(block).toString(), AppMain.visibleTexts(block).contains("На рассмотрении"));
        block.performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof CreditApplicationsFragment);
        recycler(screen().requireView()).getChildAt(0).performClick(); // the newest: decided by the bank
        AppMain.runHost();
        assertTrue(screen() instanceof CreditApplicationFragment);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("Одобрена", "29,9%")));
        clickOnScreen(R.id.btn); // sign
        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.loan_sign_application_success)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        block = mainPageCreditBlock();
        assertTrue(AppMain.visibleTexts(block).toString(), AppMain.visibleTexts(block).contains("Договор подписан"));
    }

    @Test
    public void consumerCreditApplicationIsSentWithItsQuestionnaire() {
        logIn();
        clickDrawerItem(R.string.finances);
        activity.findViewById(R.id.open_credit).performClick();
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().contains("Потребительский кредит «Простой»"));
        fillForm("200000", "9001234567");
        List<Spinner> choices = new ArrayList<>();
        collectSpinners(screen().requireView(), choices);
        choices.get(1).setSelection(2); // the term: 24 months
        AppMain.runHost();
        checkFirstBox(screen().requireView().findViewById(R.id.agreement));
        clickOnScreen(R.id.btn);
        assertTrue(String.valueOf(screen()), screen() instanceof CreditFormFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("Паспорт 4510 123456"));
        clickOnScreen(R.id.btn); // the e-mail left empty
        assertEquals(activity.getString(R.string.loan_application_not_valid), ShadowToast.getTextOfLatestToast());
        assertTrue(screenTexts().toString(), screenTexts().contains("Паспорт 4510 123456"));

        List<EditText> fields = new ArrayList<>();
        collectEditTexts(screen().requireView(), fields);
        fields.get(fields.size() - 1).setText("ivanov@example.com");
        for (int step = 0; step < 4; step++) { // then the address, the work (the sector, position, salary known) and the rest
            clickOnScreen(R.id.btn);
        }
        assertTrue(screenTexts() + " " + dialogTexts(), dialogTexts().contains(activity.getString(R.string.unformal_application_complete)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        View block = mainPageCreditBlock();
        assertTrue(AppMain.visibleTexts(block).toString(), AppMain.visibleTexts(block).contains("На рассмотрении"));
    }

    @Test
    public void creditApprovedWithVariantsIsTakenInTheVariantChosen() {
        logIn();
        sendApplicationForCreditWithVariants("300000");

        mainPageCreditBlock().performClick(); // decided by the bank: approved with variants
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof CreditVariantsFragment);
        RecyclerView variants = recycler(screen().requireView());
        assertEquals(3, variants.getAdapter().getItemCount());
        View thirtySixMonths = recyclerRow(variants, 1);
        assertTrue(AppMain.visibleTexts(thirtySixMonths).toString(),
                AppMain.visibleTexts(thirtySixMonths).containsAll(List.of("Кредит наличными на 36 месяцев", "14,9%", "36 мес.")));
        thirtySixMonths.findViewById(R.id.buttonTakeCredit).performClick(); // made the main one, then taken
        AppMain.runHost();
        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.doc_complete)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        mainPageCreditBlock().performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof CreditApplicationsFragment);
        recycler(screen().requireView()).getChildAt(0).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof CreditApplicationFragment);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("Кредит выдан", "36 мес.", "14,9%", "300 000 ₽")));
        clickDrawerItem(R.string.finances);
        Set<String> finances = recyclerTexts();
        assertTrue(finances.toString(), finances.containsAll(List.of("Кредит наличными на 36 месяцев", "385 430,50 ₽"))); // 85 430,50 + 300 000
    }

    @Test
    public void creditCardOfferedAmongTheVariantsIsDeliveredToTheChosenOffice() {
        logIn();
        sendApplicationForCreditWithVariants("300000");
        mainPageCreditBlock().performClick();
        AppMain.runHost();
        View card = recyclerRow(recycler(screen().requireView()), 2);
        assertTrue(AppMain.visibleTexts(card).toString(), AppMain.visibleTexts(card).containsAll(List.of("Кредитная карта «120 дней»", "150 000 ₽")));
        card.findViewById(R.id.buttonTakeCredit).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof CreditDeliveryApplicationFragment);
        checkAgreement(screen().requireView());
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(screen().requireView(), fields);
        fields.get(0).performClick(); // the town
        AppMain.runHost();
        clickText("Москва");
        clickOnScreen(R.id.btn); // no office chosen: refused by the form
        assertTrue(String.valueOf(screen()), screen() instanceof CreditDeliveryApplicationFragment);
        assertTrue(dialogTexts().toString(), dialogTexts().isEmpty());
        fields.get(1).performClick(); // the office, of those in the town
        AppMain.runHost();
        clickText("Дополнительный офис «Арбатский»");
        clickOnScreen(R.id.btn);
        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.loan_get_credit_success)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        View block = mainPageCreditBlock();
        assertTrue(AppMain.visibleTexts(block).toString(), AppMain.visibleTexts(block).contains("Карта заказана"));
        block.performClick();
        AppMain.runHost();
        recycler(screen().requireView()).getChildAt(0).performClick();
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("150 000 ₽", "29,9%",
                "Карта будет доставлена в отделение «Дополнительный офис «Арбатский»», г. Москва, ул. Арбат, д. 10")));
    }

    @Test
    public void preApprovedOfferIsTakenInTheVariantChosenWithItsOfferAndQuestionnaire() {
        logIn();
        screen().requireView().findViewById(R.id.open_credit).performClick();
        AppMain.runHost();
        List<Spinner> choices = new ArrayList<>();
        collectSpinners(screen().requireView(), choices);
        choices.get(0).setSelection(3); // the pre-approved offer: its amount and term fixed
        AppMain.runHost();
        checkFirstBox(screen().requireView().findViewById(R.id.agreement));
        clickOnScreen(R.id.btn);
        answerQuestionnaire();

        mainPageCreditBlock().performClick(); // approved with variants
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof CreditVariantsFragment);
        View twentyFourMonths = recyclerRow(recycler(screen().requireView()), 1);
        assertTrue(AppMain.visibleTexts(twentyFourMonths).toString(),
                AppMain.visibleTexts(twentyFourMonths).containsAll(List.of("Предодобренный кредит на 24 месяца", "300 000 ₽", "12,9%")));
        twentyFourMonths.findViewById(R.id.buttonTakeCredit).performClick(); // the bank's offer of it (json/receivingCreditOffer)
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof CreditProductsFragment);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("300000.0", "24 мес.")));
        checkFirstBox(screen().requireView().findViewById(R.id.agreement));
        clickOnScreen(R.id.btn); // made the main one, then its questionnaire
        answerQuestionnaire();

        clickDrawerItem(R.string.finances);
        Set<String> finances = recyclerTexts();
        assertTrue(finances.toString(), finances.containsAll(List.of("Предодобренный кредит на 24 месяца", "385 430,50 ₽"))); // 85 430,50 + 300 000
    }

    @Test
    public void variantsDetailShowsItsInsuranceScheduleAndTheTermsAreDownloaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        logIn();
        sendApplicationForCreditWithVariants("300000");
        mainPageCreditBlock().performClick();
        AppMain.runHost();
        recyclerRow(recycler(screen().requireView()), 1).findViewById(R.id.moreDetails).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof CreditDetailApplicationFragment);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("Кредит наличными на 36 месяцев", "Страхование жизни и здоровья")));

        clickOnScreen(R.id.credit_schedule_insurance);
        assertTrue(String.valueOf(screen()), screen() instanceof InsuranceScheduleFragment);
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of(today, "2 700 ₽"))); // 0,9% of the 300 000 owed
        pressBack();

        clickOnScreen(R.id.look_documents);
        File file = new File(activity.getExternalFilesDir(null), "Условия кредита по заявке 402.txt");
        assertTrue(file.toString(), file.exists());
        String terms = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(terms, terms.contains("Кредит наличными на 36 месяцев: сумма 300000 руб., срок 36 мес., ставка 14,9% годовых"));
    }

    @Test
    public void creditApplicationIsSentOnTheBanksOwnPageWhereTheBankTakesThem() throws Exception {
        server.setBankSetting("creditFormMode", "EXTERNAL"); // a bank that takes credit applications on its own page
        logIn();
        screen().requireView().findViewById(R.id.open_credit).performClick(); // the main page's "+", then a credit
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof CreditProductsFragment);
        WebView page = screen().requireView().findViewById(R.id.webview);
        String address = shadowOf(page).getLastLoadedUrl();
        assertTrue(address, address.startsWith("http://127.0.0.1:8787/v1/json/externalCreditPage?form=") && address.endsWith("&bankId=1"));
        JsonObject shown = sendOnPage(page, "");
        assertTrue(shown.toString(), shown.toString().contains("Потребительский кредит «Простой»"));

        JsonObject refused = sendOnPage(page, "productId=31&amount=300000&months=24&phone=&agree=true");
        assertEquals("Укажите телефон для связи", refused.get("message").getAsString());
        JsonObject sent = sendOnPage(page, "productId=31&amount=300000&months=24&phone=9001234567&agree=true");
        assertEquals(sent.toString(), 0, sent.get("result").getAsInt()); // the app gave the page no address to send it back to

        pressBack();
        View block = mainPageCreditBlock();
        assertTrue(AppMain.visibleTexts(block).toString(), AppMain.visibleTexts(block).contains("На рассмотрении"));
        block.performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof CreditApplicationsFragment);
        Set<String> applications = recyclerTexts(); // today's, decided by the bank
        assertTrue(applications.toString(), applications.containsAll(List.of(LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), "Одобрена")));
        recycler(screen().requireView()).getChildAt(0).performClick();
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("Потребительский кредит «Простой»", "15,9%")));
    }

    /** The host's part: the bank's page in the WebView, its form sent with those fields as the page sends it; its answer. */
    private static JsonObject sendOnPage(WebView page, String fields) throws Exception {
        HttpURLConnection form = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        form.setRequestMethod("POST");
        form.setDoOutput(true);
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = form.getOutputStream()) {
            out.write(fields.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = form.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("response");
        }
    }

    /** The credit's questionnaire, the user's answers known but the e-mail, sent step by step. */
    private void answerQuestionnaire() {
        assertTrue(String.valueOf(screen()), screen() instanceof CreditFormFragment);
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(screen().requireView(), fields);
        fields.get(fields.size() - 1).setText("ivanov@example.com");
        for (int step = 0; step < 4; step++) {
            clickOnScreen(R.id.btn);
        }
        assertTrue(screenTexts() + " " + dialogTexts(), dialogTexts().contains(activity.getString(R.string.unformal_application_complete)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** The main page's "+", a credit, the product whose application the bank approves with variants, sent without a questionnaire. */
    private void sendApplicationForCreditWithVariants(String amount) {
        screen().requireView().findViewById(R.id.open_credit).performClick();
        AppMain.runHost();
        List<Spinner> choices = new ArrayList<>();
        collectSpinners(screen().requireView(), choices);
        choices.get(0).setSelection(4); // "Кредит наличными «Выбор»"
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().contains("Кредит наличными «Выбор»"));
        fillForm(amount, "9001234567");
        checkFirstBox(screen().requireView().findViewById(R.id.agreement));
        clickOnScreen(R.id.btn);
        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.unformal_application_complete)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private void pressBack() {
        activity.onBackPressed();
        AppMain.runHost();
    }

    private void clickOnScreen(int id) {
        screen().requireView().findViewById(id).performClick();
        AppMain.runHost();
    }

    private void clickMenuItem(int id) {
        shadowOf(activity).clickMenuItem(id);
        AppMain.runHost();
    }

    /** The main page's credit block, the main page opened from the drawer. */
    private View mainPageCreditBlock() {
        clickDrawerItem(R.string.main_page);
        return activity.findViewById(R.id.credit_application);
    }

    /** Finances, then the product's row (the list scrolled down to it), as the user taps it. */
    private void openFinancesProduct(String name) {
        clickDrawerItem(R.string.finances);
        RecyclerView list = recycler(screen().requireView());
        View row = findVisibleText(list, name);
        for (int i = 0; row == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppMain.runHost();
            row = findVisibleText(list, name);
        }
        while (!row.hasOnClickListeners() && row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        AppMain.runHost();
    }

    /** The texts of the screen's list, scrolled from top to bottom. */
    private Set<String> recyclerTexts() {
        RecyclerView list = recycler(screen().requireView());
        Set<String> texts = new LinkedHashSet<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppMain.runHost();
            texts.addAll(AppMain.visibleTexts(list));
        }
        return texts;
    }

    /** Checks the form's agreement (its check box, not its radio buttons). */
    private static void checkAgreement(View view) {
        if (view instanceof CheckBox) {
            ((CheckBox) view).setChecked(true);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                checkAgreement(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The list's row at the position, the list scrolled to it. */
    private static View recyclerRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppMain.runHost();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView && view.isShown()) {
            return (RecyclerView) view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
