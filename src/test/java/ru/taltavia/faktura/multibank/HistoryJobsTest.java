package ru.taltavia.faktura.multibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import ru.taltavia.faktura.multibank.model.LoanEarlyRepaymentDocView;
import ru.taltavia.faktura.multibank.model.VCardIssueDocView;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.fragment.CardLockDocFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CompensationFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DocsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.MainPageFragment;
import ru.taltavia.faktura.multibank.ui.fragment.OperationsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PfmCategoryDetailFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PfmFilterFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PfmOperationDetailFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PfmSearchFragment;
import ru.taltavia.faktura.multibank.ui.fragment.loan_early_repayment_doc_fragment.LoanEarlyRepaymentDocFragment;
import ru.taltavia.faktura.multibank.ui.fragment.vcard_issue_doc_fragment.VCardIssueDocFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;

/** Operation history, spending analysis, an operation's actions, the signed documents, and the main page's background calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall screen shows a list's rows at once
public class HistoryJobsTest extends JobsTestBase {
    @Test
    public void mainPageSendsTheCollectTheBankAsksWithoutAnError() {
        logIn();
        waitFor(() -> FakturaApp.getPrefs().getLong("date_sending_applications", 0) > 0);

        assertTrue(screen() instanceof MainPageFragment);
        assertTrue(FakturaApp.getPrefs().getLong("date_sending_applications", 0) > 0); // the bank took the list
        assertTrue(dialogTexts().toString(), dialogTexts().isEmpty());
    }

    @Test
    public void historyIsPagedSearchedAndFilteredByPeriodProductAndKind() {
        logIn();
        clickDrawerItem(R.string.history_of_operations);
        assertTrue(screen() instanceof OperationsFragment);
        RecyclerView list = screen().requireView().findViewById(R.id.recycler_view);
        int firstPage = list.getAdapter().getItemCount();
        list.scrollToPosition(firstPage - 1); // the user scrolls to the end: the next page loads
        AppMain.runHost();
        assertTrue(firstPage + " then " + list.getAdapter().getItemCount(), list.getAdapter().getItemCount() > firstPage);

        shadowOf(activity).clickMenuItem(R.id.action_search);
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof PfmSearchFragment);
        firstOf(activity.getWindow().getDecorView(), SearchView.class).setQuery("аптека", true);
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().contains("Аптека «Здоровье»"));
        assertFalse(screenTexts().toString(), screenTexts().contains("Кофейня «Зерно»"));
        activity.onBackPressed();
        AppMain.runHost();

        shadowOf(activity).clickMenuItem(R.id.filter_btn);
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof PfmFilterFragment);
        ((Spinner) screen().requireView().findViewById(R.id.account)).setSelection(2); // the salary account
        ((Spinner) screen().requireView().findViewById(R.id.operation_type).findViewById(R.id.value)).setSelection(2); // expenses
        AppMain.runHost();
        screen().requireView().findViewById(R.id.period).performClick();
        AppMain.runHost();
        DatePicker picker = dialog().requireView().findViewById(R.id.date_picker);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -6);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        day.add(Calendar.DAY_OF_MONTH, 4);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog().requireView().findViewById(R.id.button_ok_period).performClick();
        AppMain.runHost();
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();

        assertTrue(String.valueOf(screen()), screen() instanceof OperationsFragment);
        List<String> texts = screenTexts();
        assertTrue(texts.toString(), texts.contains("Снятие наличных, банкомат Expressbank"));
        assertFalse(texts.toString(), texts.contains("Заработная плата за месяц")); // an income
        assertFalse(texts.toString(), texts.contains("Магазин одежды «Стиль»")); // before the period
        assertFalse(texts.toString(), texts.contains("Кофейня «Зерно»")); // another account
    }

    @Test
    public void spendingAnalysisSumsTheExpensesOfThePeriodByCategory() {
        logIn();
        clickDrawerItem(R.string.history_of_operations);
        screen().requireView().findViewById(R.id.btn_pfm).performClick();
        AppMain.runHost();
        choosePeriodInFilter(-2, 0);

        List<String> texts = screenTexts();
        assertTrue(texts.toString(), texts.contains("-7 717,70 ₽")); // the expenses of the three days
        assertEquals(texts.toString(), "3 412,70", texts.get(texts.indexOf("Groceries") + 1));
        assertEquals(texts.toString(), "44.22%", texts.get(texts.indexOf("Groceries") + 2));
        assertTrue(texts.toString(), texts.contains("Cafes and restaurants"));
        clickText(screen().requireView(), "Cafes and restaurants");

        assertTrue(String.valueOf(screen()), screen() instanceof PfmCategoryDetailFragment);
        texts = screenTexts();
        assertTrue(texts.toString(), texts.contains("Кофейня «Зерно»"));
        assertFalse(texts.toString(), texts.contains("Супермаркет «Перекрёсток»"));
    }

    @Test
    public void changedCategoryMovesTheAmountInTheAnalysis() {
        logIn();
        openOperation("Кофейня «Зерно»");
        screen().requireView().findViewById(R.id.pfm_category).performClick();
        AppMain.runHost();
        clickText(dialog().getDialog().getWindow().getDecorView(), "Groceries");
        activity.onBackPressed();
        AppMain.runHost();

        screen().requireView().findViewById(R.id.btn_pfm).performClick();
        AppMain.runHost();
        choosePeriodInFilter(-2, 0);
        List<String> texts = screenTexts();
        assertEquals(texts.toString(), "3 657,70", texts.get(texts.indexOf("Groceries") + 1)); // with the coffee
        assertFalse(texts.toString(), texts.contains("Cafes and restaurants")); // its only operation is now groceries
    }

    @Test
    public void paymentStatesAndItsPrintedFormSentByEmail() {
        logIn();
        openOperation("ООО «Ремонт-Сервис»");
        screen().requireView().findViewById(R.id.state).performClick();
        AppMain.runHost();
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Принят банком"));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("В обработке"));
        dialog().dismiss();
        AppMain.runHost();

        screen().requireView().findViewById(R.id.send_btn).performClick();
        AppMain.runHost();
        android.app.AlertDialog email = (android.app.AlertDialog) dialog().getDialog();
        ((android.widget.EditText) email.findViewById(R.id.other_email)).setText("ivanov@example.com");
        email.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppMain.runHost();

        assertEquals(activity.getString(R.string.check_has_been_sent_on_email), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailAddressWithoutAtIsRefused() {
        logIn();
        openOperation("ООО «Ремонт-Сервис»");
        screen().requireView().findViewById(R.id.send_btn).performClick();
        AppMain.runHost();
        android.app.AlertDialog email = (android.app.AlertDialog) dialog().getDialog();
        ((android.widget.EditText) email.findViewById(R.id.other_email)).setText("ivanov.example.com");
        email.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppMain.runHost();

        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.invalid_email)));
        assertNotEquals(activity.getString(R.string.check_has_been_sent_on_email), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void revokedPaymentReturnsTheMoney() {
        logIn();
        openOperation("ООО «Ремонт-Сервис»");
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        activity = (MainActivity) controller.recreate().get(); // the screen turned: made anew from its saved state
        AppMain.runHost();
        assertEquals(View.VISIBLE, screen().requireView().findViewById(R.id.revoke_btn).getVisibility());
        screen().requireView().findViewById(R.id.revoke_btn).performClick();
        AppMain.runHost();
        ((android.widget.EditText) screen().requireView().findViewById(R.id.reason)).setText("Ошибся в реквизитах");
        screen().requireView().findViewById(R.id.revokeButton).performClick();
        AppMain.runHost();

        assertTrue(String.valueOf(screen()), screen() instanceof PfmOperationDetailFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("Отозван по вашему заявлению"));
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("88 930,50 ₽"));
        openOperation("Ресторан «Пельменная»"); // another operation does not show this one's revoke
        assertFalse(screenTexts().toString(), screenTexts().contains("Отозван по вашему заявлению"));
    }

    @Test
    public void purchaseCompensatedWithBonusesReturnsItsPrice() {
        logIn();
        openOperation("Ресторан «Пельменная»");
        screen().requireView().findViewById(R.id.bonus_btn).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof CompensationFragment);
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.compensate_success)));

        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("88 180,50 ₽"));
    }

    @Test
    public void signedDocumentsOpenAreSentByEmailAndRevoked() {
        logIn();
        clickDrawerItem(R.string.free_docs);
        scrollTo("Блокировка карты *5678");
        clickText(screen().requireView(), "Блокировка карты *5678");
        assertTrue(String.valueOf(screen()), screen() instanceof CardLockDocFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("Карта оставлена в банкомате"));
        activity.onBackPressed();
        AppMain.runHost();

        scrollTo(activity.getString(R.string.application_for_issuing_virtual_card_detail, "907"));
        clickText(screen().requireView(), activity.getString(R.string.application_for_issuing_virtual_card_detail, "907"));
        assertTrue(String.valueOf(screen()), screen() instanceof VCardIssueDocFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("40817810000000000102"));
        assertTrue(this.<VCardIssueDocView>savedDocView().isCanRevoke());
        shadowOf(activity).clickMenuItem(R.id.send_btn);
        AppMain.runHost();
        android.app.AlertDialog email = (android.app.AlertDialog) dialog().getDialog();
        ((android.widget.EditText) email.findViewById(R.id.other_email)).setText("ivanov@example.com");
        email.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppMain.runHost();
        assertEquals(activity.getString(R.string.application_has_been_sent_on_email), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.revoke_btn);
        AppMain.runHost();
        screen().requireView().findViewById(R.id.revokeButton).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof VCardIssueDocFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("Отозван по вашему заявлению"));
        activity.onBackPressed();
        AppMain.runHost();
        clickText(screen().requireView(), activity.getString(R.string.application_for_issuing_virtual_card_detail, "907"));
        assertEquals("Отозван по вашему заявлению", this.<VCardIssueDocView>savedDocView().getRevokeInfo().getStatus().getComment());
        activity.onBackPressed();
        AppMain.runHost();

        String loanDoc = activity.getString(R.string.partial_repayment_title_detail, "\"Потребительский кредит\"", "905");
        scrollTo(loanDoc);
        clickText(screen().requireView(), loanDoc);
        assertTrue(String.valueOf(screen()), screen() instanceof LoanEarlyRepaymentDocFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains(activity.getString(R.string.loans_amount_with)));
        assertTrue(this.<LoanEarlyRepaymentDocView>savedDocView().isCanRevoke());
    }

    /** The document of the screen as Android keeps it when the app's process is gone: its saved state through a parcel. */
    private <T extends Parcelable> T savedDocView() {
        Bundle state = new Bundle();
        screen().onSaveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        return parcel.readBundle(getClass().getClassLoader()).getParcelable("saved_bundle_data");
    }

    @Test
    public void fileAttachedToTheBanksAnswerIsDownloaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        logIn();
        clickDrawerItem(R.string.free_docs);
        scrollTo("Ответ: справка о наличии счёта и остатке");
        clickText(screen().requireView(), "Ответ: справка о наличии счёта и остатке");
        clickText(screen().requireView(), "spravka_801.txt");

        File file = new File(activity.getExternalFilesDir(null), "spravka_801.txt");
        assertTrue(file.toString(), file.exists());
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Справка подготовлена и приложена к письму."));
    }

    @Test
    public void fileAttachedToAClaimIsUploadedAndKeptWithIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri receipt = Uri.parse("content://downloads/receipt.txt"); // a file the device's file picker gives
        byte[] content = "Кассовый чек №15: 245,00 руб.".getBytes(StandardCharsets.UTF_8);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(receipt, new ByteArrayInputStream(content));
        logIn();
        clickDrawerItem(R.string.free_docs);
        screen().requireView().findViewById(R.id.btn_new).performClick();
        AppMain.runHost();
        ExpandableListView types = screen().requireView().findViewById(R.id.exp_list);
        View claim = findText(types, "Претензия");
        while (claim.getParent() != types) claim = (View) claim.getParent();
        types.performItemClick(claim, types.getFirstVisiblePosition() + types.indexOfChild(claim), 0);
        AppMain.runHost();
        fillForm("Заказ в кофейне не выдан", "Прошу вернуть 245,00 руб. за невыданный заказ");
        screen().requireView().findViewById(R.id.value_container).performClick(); // attach a file
        AppMain.runHost();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(receipt));
        AppMain.runHost();
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        ((android.app.AlertDialog) dialog().getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppMain.runHost();

        assertTrue(String.valueOf(screen()), screen() instanceof DocsFragment);
        clickText(screen().requireView(), "Заказ в кофейне не выдан");
        clickText(screen().requireView(), "receipt.txt"); // the bank keeps the file: the user downloads it back
        File downloaded = new File(activity.getExternalFilesDir(null), "receipt.txt");
        assertEquals("Кассовый чек №15: 245,00 руб.", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
    }

    private void openOperation(String text) {
        clickDrawerItem(R.string.history_of_operations);
        scrollTo(text);
        clickText(screen().requireView(), text);
        assertTrue(String.valueOf(screen()), screen() instanceof PfmOperationDetailFragment);
    }

    /** The filter of the screen (toolbar), a period of days from today chosen in its calendar, applied. */
    private void choosePeriodInFilter(int firstDay, int lastDay) {
        shadowOf(activity).clickMenuItem(R.id.filter_btn);
        AppMain.runHost();
        screen().requireView().findViewById(R.id.period).performClick();
        AppMain.runHost();
        DatePicker picker = dialog().requireView().findViewById(R.id.date_picker);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, firstDay);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        day.add(Calendar.DAY_OF_MONTH, lastDay - firstDay);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog().requireView().findViewById(R.id.button_ok_period).performClick();
        AppMain.runHost();
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
    }

    /** The user scrolls the screen's list down until a row shows the text. */
    private void scrollTo(String text) {
        RecyclerView list = firstOf(screen().requireView(), RecyclerView.class);
        for (int row = 0; findVisibleText(list, text) == null && row < list.getAdapter().getItemCount(); row += 3) {
            list.scrollToPosition(row);
            AppMain.runHost();
        }
    }

    /** A click on the row or button showing the text, as the user taps it. */
    private void clickText(View root, String text) {
        View view = findVisibleText(root, text);
        assertTrue(text + " in " + AppMain.visibleTexts(root), view != null);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        AppMain.runHost();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a chart's click opens its page a moment later
        AppMain.runHost();
    }

    private DialogFragment dialog() {
        DialogFragment shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) shown = (DialogFragment) f;
        }
        return shown;
    }

    /** The host's part until the app's background work (off the main thread) has come back, at most 10 s. */
    private static void waitFor(java.util.function.BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            AppMain.runHost();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
