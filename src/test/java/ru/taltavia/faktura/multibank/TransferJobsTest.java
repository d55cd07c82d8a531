package ru.taltavia.faktura.multibank;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.taltavia.faktura.multibank.model.CategoryType;
import ru.taltavia.faktura.multibank.ui.dialog.AccountsDialog;
import ru.taltavia.faktura.multibank.ui.fragment.ConfirmExchangeTransferFragment;
import ru.taltavia.faktura.multibank.ui.fragment.ConfirmedPaymentFragment;

/** Transfers: currency exchange, by requisites, budget, abroad, Zolotaya Korona, card to card, fast payments, QR, 3-D Secure. */
@RunWith(RobolectricTestRunner.class)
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
    public void amountOverTheBalanceIsRefused() {
        logIn();
        openTransferCategory(R.string.currency_exchange);
        chooseAccount(R.id.account_to, "Валютный счёт");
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

    /** Opens the list of accounts of the form's account field and picks the one of that name. */
    private void chooseAccount(int field, String name) {
        screen().requireView().findViewById(field).findViewById(R.id.container).performClick();
        AppMain.runHost();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AccountsDialog) {
                View item = findVisibleText(((DialogFragment) f).getDialog().getWindow().getDecorView(), name);
                while (!item.hasOnClickListeners()) item = (View) item.getParent();
                item.performClick();
            }
        }
        AppMain.runHost();
    }

    private void openTransferCategory(int name) {
        clickDrawerItem(R.string.payments_and_transfers);
        closeIntro();
        GridView grid = activity.findViewById(R.id.transfers_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) instanceof CategoryType && ((CategoryType) grid.getAdapter().getItem(i)).getName() == name) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
            }
        }
        AppMain.runHost();
    }
}
