package ru.taltavia.faktura.multibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.api.tapandpay.AndroidPayBanner;
import ru.taltavia.faktura.multibank.api.tapandpay.SamsungPayBanner;
import ru.taltavia.faktura.multibank.ui.dialog.ChangeProductNameDialog;
import ru.taltavia.faktura.multibank.ui.fragment.AccountDetailFragment;
import ru.taltavia.faktura.multibank.ui.fragment.AccountDocFragment;
import ru.taltavia.faktura.multibank.ui.fragment.AccountOpenFormFragment;
import ru.taltavia.faktura.multibank.ui.fragment.AccountPropsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.AddToWalletPayCardListFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CardChangePinFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CardDetailFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CardIssueFormFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CardIssueProductsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CardLimitsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CardReissueDocFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CardReissueFragment;
import ru.taltavia.faktura.multibank.ui.fragment.FinancesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.HiddenFinancesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.MainPageFragment;
import ru.taltavia.faktura.multibank.ui.fragment.VCardIssueFormFragment;
import ru.taltavia.faktura.multibank.ui.fragment.card_webview.CardWebViewFragment;
import ru.taltavia.faktura.multibank.ui.fragment.vcard_issue_doc_fragment.VCardIssueDocFragment;

/** Products: the finances list's actions, accounts, cards, issuing and binding cards, wallets, from the app's start against the bank's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // the finances list's rows all laid out
public class ProductJobsTest extends JobsTestBase {
    @Test
    public void financesListHidesShowsRenamesAndRemovesProducts() {
        logIn();
        clickDrawerItem(R.string.finances);
        clickInRow("Текущий счёт", R.id.hide_btn);
        assertFalse(screenTexts().toString(), screenTexts().contains("Текущий счёт"));
        clickInRow(activity.getString(R.string.hidden_accounts), R.id.hidden_products);
        assertTrue(screen() instanceof HiddenFinancesFragment);
        drawFrames(); // the list opens with an animation
        clickInRow("Текущий счёт", R.id.show_btn);
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("Текущий счёт"));

        clickInRow("Зарплатный счёт", R.id.rename_btn);
        AlertDialog rename = renameDialog();
        ((TextView) rename.findViewById(R.id.name)).setText("");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.empty_field)));
        ((TextView) rename.findViewById(R.id.name)).setText("Счёт для зарплаты");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().contains("Счёт для зарплаты"));

        clickInRow("Карта другого банка", R.id.delete_btn);
        assertFalse(screenTexts().toString(), screenTexts().contains("Карта другого банка"));
        clickDrawerItem(R.string.main_page);
        clickText(activity.getString(R.string.all_accounts_and_cards));
        drawFrames();
        assertTrue(screenTexts().toString(), screenTexts().contains("Счёт для зарплаты"));
        assertFalse(screenTexts().toString(), screenTexts().contains("Карта другого банка"));
    }

    @Test
    public void otherBanksCardIsBoundOnTheBanksPageShownInFinancesAndRemoved() {
        logIn();
        clickDrawerItem(R.string.finances);
        screen().requireView().findViewById(R.id.add_card).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof CardWebViewFragment);
        WebView page = screen().requireView().findViewById(R.id.content);
        String address = shadowOf(page).getLastLoadedUrl();
        assertTrue(address, address.startsWith("http://127.0.0.1:8787/v1/json/mpiCardPage?merchant=EXPRESSBANK&rnd="));
        assertTrue(address, address.endsWith("&backurl=https://android.faktura.ru"));

        AppMain.enterCardOnPage(page, "5469 3800 4123 9012", "08/29", "123");
        assertEquals(activity.getString(R.string.add_card_success), ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(screen()), screen() instanceof FinancesFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("Mastercard"));
        assertTrue(screenTexts().toString(), screenTexts().contains("•• 9012"));

        clickInRow("Mastercard", R.id.delete_btn);
        assertFalse(screenTexts().toString(), screenTexts().contains("Mastercard"));
        clickDrawerItem(R.string.main_page);
        clickDrawerItem(R.string.finances);
        assertFalse(screenTexts().toString(), screenTexts().contains("•• 9012"));
        assertTrue(screenTexts().toString(), screenTexts().contains("Карта другого банка"));
    }

    @Test
    public void cardIsAddedToGooglePayFromTheMainPagesPromo() throws Exception {
        logIn();
        promoBanner(AndroidPayBanner.class, 100).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof AddToWalletPayCardListFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("Visa Classic"));

        screen().requireView().findViewById(R.id.android_btn).performClick();
        AppMain.runHost();
        assertEquals(activity.getString(R.string.add_to_android_pay_success), ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(screen()), screen() instanceof MainPageFragment);
        clickDrawerItem(R.string.finances);
        clickDrawerItem(R.string.main_page);
        assertNull(promoBanner(AndroidPayBanner.class, 20)); // the card is in the wallet
        assertTrue(screenTexts().toString(), screenTexts().contains(activity.getString(R.string.all_accounts_and_cards)));
    }

    @Test
    public void cardIsAddedToSamsungPayFromTheMainPagesPromo() throws Exception {
        logIn();
        promoBanner(SamsungPayBanner.class, 100).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof AddToWalletPayCardListFragment);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of(activity.getString(R.string.select_card_for_samsung_pay), "Visa Classic")));

        screen().requireView().findViewById(R.id.samsung_btn).performClick();
        AppMain.runHost();
        assertEquals(activity.getString(R.string.add_to_samsung_pay_success), ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(screen()), screen() instanceof MainPageFragment);
        assertNull(promoBanner(SamsungPayBanner.class, 1)); // addCard's success hides it
        clickDrawerItem(R.string.finances);
        clickDrawerItem(R.string.main_page);
        assertNull(promoBanner(SamsungPayBanner.class, 20)); // the card is in the wallet
    }

    @Test
    public void accountPageSharesRequisitesWithQrAndClosesTheAccount() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        logIn();
        clickDrawerItem(R.string.finances);
        clickInRow("Накопительный счёт", R.id.swipeable_content);
        assertTrue(screen() instanceof AccountDetailFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("150 000 ₽"));

        shadowOf(activity).clickMenuItem(R.id.props_item);
        AppMain.runHost();
        assertTrue(screen() instanceof AccountPropsFragment);
        ImageView qr = screen().requireView().findViewById(R.id.qr);
        for (int i = 0; i < 100 && qr.getDrawable() == null; i++) {
            Thread.sleep(50);
            AppMain.runHost();
        }
        assertTrue(screenTexts().toString(), screenTexts().toString().contains("40817810000000000103"));
        assertTrue(screenTexts().toString(), screenTexts().contains("044525999"));
        assertTrue(qr.getDrawable() != null);
        screen().requireView().findViewById(R.id.props_share).performClick();
        AppMain.runHost();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ru.taltavia.faktura.expressbank.fileprovider", image.getAuthority());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("40817810000000000103"));

        activity.onBackPressed();
        AppMain.runHost();
        shadowOf(activity).clickMenuItem(R.id.close_item);
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().contains("Текущий счёт"));
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertTrue(dialogTexts().toString(), dialogTexts().toString().contains(activity.getString(R.string.application_complete_go_to)));
        clickDrawerItem(R.string.finances);
        assertFalse(screenTexts().toString(), screenTexts().contains("Накопительный счёт"));
        assertTrue(screenTexts().toString(), screenTexts().contains("235 430,50 ₽"));
        clickDrawerItem(R.string.free_docs);
        String title = activity.getString(R.string.application_for_closing_of_account_detail, "Накопительный счёт", "910");
        assertTrue(title, title.endsWith(" Накопительный счёт 910")); // its name and number
        clickText(title); // the newest
        assertTrue(String.valueOf(screen()), screen() instanceof AccountDocFragment);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("40817810000000000103", "40817810000000000101")));
    }

    @Test
    public void cardPinIsChangedFromTheCardPageAndDifferentPinsAreRefused() {
        logIn();
        clickDrawerItem(R.string.finances);
        clickInRow("Visa Classic", R.id.swipeable_content);
        assertTrue(screen() instanceof CardDetailFragment);
        shadowOf(activity).clickMenuItem(R.id.change_pin_item);
        AppMain.runHost();
        assertTrue(screen() instanceof CardChangePinFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("4276 **** **** 1234"));

        fillForm("1234", "4321");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().contains(activity.getString(R.string.card_pins_do_not_match)));

        fillForm("1234", "1234");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.doc_complete)));
    }

    @Test
    public void cardIsReissuedToTheChosenOffice() {
        logIn();
        clickDrawerItem(R.string.finances);
        clickInRow("Visa Classic", R.id.swipeable_content);
        shadowOf(activity).clickMenuItem(R.id.reissue_item);
        AppMain.runHost();
        assertTrue(screen() instanceof CardReissueFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("Истёк срок действия"));
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(screen().requireView(), fields);
        fields.get(0).performClick(); // the office's field (the reason's comment is hidden)
        AppMain.runHost();
        clickText("Дополнительный офис «Арбатский»");
        assertTrue(screenTexts().toString(), screenTexts().contains("Дополнительный офис «Арбатский»"));
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertTrue(dialogTexts().toString(), dialogTexts().toString().contains(activity.getString(R.string.application_complete_go_to)));
        clickDrawerItem(R.string.free_docs);
        clickText(activity.getString(R.string.application_for_reissue_detail, "Visa Classic *1234", "910"));
        assertTrue(String.valueOf(screen()), screen() instanceof CardReissueDocFragment);
        assertTrue(screenTexts().toString(), screenTexts().toString().contains("Дополнительный офис «Арбатский»"));
    }

    @Test
    public void cardLimitsAreSetAndComeBackOnTheNextOpen() {
        logIn();
        clickDrawerItem(R.string.finances);
        clickInRow("Visa Classic", R.id.swipeable_content);
        shadowOf(activity).clickMenuItem(R.id.limits_item);
        AppMain.runHost();
        assertTrue(screen() instanceof CardLimitsFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("Limit spent of: 245 ₽ 30 000 ₽"));
        clickText("Limit spent of: 245 ₽ 30 000 ₽"); // the day's limit opens for input
        EditText limit = formField(0);
        limit.requestFocus();
        limit.setText("");
        limit.clearFocus(); // a limit left empty comes back to the one set, not to the maximum
        assertTrue(screenTexts().toString(), screenTexts().contains("Limit spent of: 245 ₽ 30 000 ₽"));
        clickText("Limit spent of: 245 ₽ 30 000 ₽");
        fillForm("45000");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertEquals(activity.getString(R.string.settings_successfully_saved), ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        AppMain.runHost();
        shadowOf(activity).clickMenuItem(R.id.limits_item);
        AppMain.runHost();
        assertTrue(screen() instanceof CardLimitsFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("Limit spent of: 245 ₽ 45 000 ₽"));
    }

    private AlertDialog renameDialog() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChangeProductNameDialog) return (AlertDialog) ((DialogFragment) f).getDialog();
        }
        throw new AssertionError("no rename dialog");
    }

    /** Draws the window's frames as a device's display does, before and after the running animations' time. */
    private void drawFrames() {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        decor.draw(canvas);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        decor.draw(canvas);
        AppMain.runHost();
    }

    /** Clicks the view of the id in the finances list's row showing the text. */
    private void clickInRow(String text, int id) {
        RecyclerView list = screen().requireView().findViewById(R.id.recycler_view);
        View row = findVisibleText(list, text);
        while (row.getParent() != list) row = (View) row.getParent();
        row.findViewById(id).performClick();
        AppMain.runHost();
    }

    @Test
    public void cardAndVirtualCardAreIssuedAndShowUnderTheirAccounts() {
        logIn();
        clickDrawerItem(R.string.finances);
        activity.findViewById(R.id.card_issue).performClick();
        AppMain.runHost();
        assertTrue(screen() instanceof CardIssueProductsFragment);
        screen().requireView().findViewById(R.id.btn).performClick(); // Visa Classic, in roubles
        AppMain.runHost();
        assertTrue(screen() instanceof CardIssueFormFragment);
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(screen().requireView(), fields);
        fields.get(0).setText("IVAN IVANOV");
        fields.get(1).setText("Ромашка"); // the codeword
        fields.get(2).performClick(); // the city, then its offices
        AppMain.runHost();
        clickText("Москва");
        fields.get(3).performClick();
        AppMain.runHost();
        clickText("Дополнительный офис «Арбатский»");
        checkFirstBox((View) findVisibleText(screen().requireView(), "Я согласен с условиями выпуска и обслуживания банковских карт").getParent());
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.unformal_application_complete)));
        clickDrawerItem(R.string.finances);
        List<String> finances = screenTexts();
        int account = finances.indexOf("Карточный счёт");
        assertTrue(finances.toString(), account > 0 && finances.get(account + 1).equals("Visa Classic"));

        activity.findViewById(R.id.card_issue).performClick();
        AppMain.runHost();
        swipeLeft(screen().requireView().findViewById(R.id.recycler)); // the next card: the virtual one
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertTrue(screen() instanceof VCardIssueFormFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("100 – 15 000 ₽")); // the sum's range
        View attachTo = findVisibleText(screen().requireView(), activity.getString(R.string.virtual_card_attach_to));
        while (attachTo.findViewById(R.id.container) == null) attachTo = (View) attachTo.getParent();
        chooseAccount(attachTo, "Зарплатный счёт");
        checkFirstBox((View) findVisibleText(screen().requireView(), "Я согласен с условиями выпуска и обслуживания виртуальных карт").getParent());
        fields.clear();
        collectEditTexts(screen().requireView(), fields);
        fields.get(0).requestFocus();
        fields.get(0).setText("5000");
        screen().requireView().findViewById(R.id.btn).performClick(); // leaves the sum: the bank's commission
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("100.00", "5 100.00"))); // 2%, debited from the current account
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.application_complete,
                activity.getString(R.string.application_complete_go_to))));
        clickDrawerItem(R.string.finances);
        finances = screenTexts();
        assertTrue(finances.toString(), finances.containsAll(List.of("80 330,50 ₽", "28 100 ₽"))); // 85 430,50 - 5 100; 23 100 + 5 000
        assertEquals(finances.toString(), "Виртуальная карта", finances.get(finances.indexOf("Мир Зарплатная") + 2));

        clickDrawerItem(R.string.free_docs);
        clickText(activity.getString(R.string.application_for_issuing_virtual_card_detail, "910"));
        assertTrue(String.valueOf(screen()), screen() instanceof VCardIssueDocFragment);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("40817810000000000102", "40817810000000000101")));
    }

    @Test
    public void openedAccountsDocumentOpensInFreeDocs() {
        logIn();
        clickDrawerItem(R.string.finances);
        activity.findViewById(R.id.open_account).performClick();
        AppMain.runHost();
        clickText("Текущий счёт"); // in roubles, at the head office, funded later
        assertTrue(screen() instanceof AccountOpenFormFragment);
        checkFirstBox(screen().requireView().findViewById(R.id.agreement));
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertTrue(dialogTexts().toString(), dialogTexts().contains(activity.getString(R.string.application_complete,
                activity.getString(R.string.application_complete_go_to))));

        clickDrawerItem(R.string.free_docs);
        String title = activity.getString(R.string.application_for_opening_of_account_detail, "Текущий счёт", "910");
        assertTrue(title, title.endsWith(" Текущий счёт 910")); // its name and number
        clickText(title); // the newest
        assertTrue(String.valueOf(screen()), screen() instanceof AccountDocFragment);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("Текущий счёт", "0 ₽")));
    }

    /** Swipes the list to its next item, as a finger from right to left. */
    private static void swipeLeft(View list) {
        long time = SystemClock.uptimeMillis();
        float x = list.getWidth() * 0.8f;
        float y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.06f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x - list.getWidth() * 0.6f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppMain.runHost();
    }
}
