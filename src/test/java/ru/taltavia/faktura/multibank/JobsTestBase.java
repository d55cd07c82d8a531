package ru.taltavia.faktura.multibank;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import bankserver.BankServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.dialog.AccountsDialog;
import ru.taltavia.faktura.multibank.ui.dialog.ConfirmDialog;
import ru.taltavia.faktura.multibank.ui.dialog.IntroDialog;
import ru.taltavia.faktura.multibank.ui.fragment.PinCodeFragment;
import ru.taltavia.faktura.multibank.ui.fragment.RegistrationFragment;

/** What the jobs tests share: the bank stand-in and the app started for each test, and a user's steps through the screens. */
public abstract class JobsTestBase {
    protected BankServer server;

    protected MainActivity activity;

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

    /** A fresh start's first page is the registration page: its Authorization button opens the login screen. */
    protected void toLoginScreen() {
        if (screen() instanceof RegistrationFragment) {
            activity.findViewById(R.id.authorization).performClick();
            AppMain.runHost();
        }
    }

    protected void signIn(String login, String password) {
        toLoginScreen();
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in).performClick();
        AppMain.runHost();
    }

    /** Logs in and declines the first login's offers: a PIN code, then the intro. */
    protected void logIn() {
        signIn("demo", "demo123");
        assertTrue(screen() instanceof PinCodeFragment);
        activity.findViewById(R.id.pin_code_cancel).performClick();
        AppMain.runHost();
        closeIntro();
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                texts.addAll(AppMain.visibleTexts(((DialogFragment) f).getDialog().getWindow().getDecorView()));
            }
        }
        return texts;
    }

    protected void clickDrawerItem(int name) {
        View item = findText(activity.findViewById(R.id.left_drawer), activity.getString(name));
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        AppMain.runHost();
    }

    /** The view showing that text inside the drawer (closed, so hidden means not VISIBLE below it). */
    protected static View findText(View drawer, String text) {
        ViewGroup group = (ViewGroup) drawer;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = findVisibleText(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    protected static View findVisibleText(View view, String text) {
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

    protected void enterSmsCode(String code) {
        ConfirmDialog confirm = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmDialog) confirm = (ConfirmDialog) f;
        }
        AlertDialog codeDialog = (AlertDialog) confirm.getDialog();
        ((TextView) codeDialog.findViewById(R.id.code)).setText(code);
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppMain.runHost();
    }

    protected static boolean checkFirstBox(View view) {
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

    protected void fillForm(String... values) {
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(screen().requireView(), fields);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    }

    /** The form's field of that place among the screen's visible fields. */
    protected EditText formField(int index) {
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(screen().requireView(), fields);
        return fields.get(index);
    }

    protected static void collectEditTexts(View view, List<EditText> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectEditTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    protected static void collectSpinners(View view, List<Spinner> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Spinner) out.add((Spinner) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectSpinners(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The first view of the type in the view's tree (the view itself included), or null. */
    protected static <T> T firstOf(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view on the screen showing the text, or the nearest clickable view holding it. */
    protected void clickText(String text) {
        View view = findVisibleText(screen().requireView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        AppMain.runHost();
    }

    /**
     * The main page's promo banner of the type (the view it is the tag of), waited for while the page asks the
     * wallets about the cards in the background (at most that many times 50 ms); null if it does not show.
     */
    protected View promoBanner(Class<?> type, int waits) throws InterruptedException {
        View banner = null;
        for (int i = 0; i < waits && banner == null; i++) {
            Thread.sleep(50);
            AppMain.runHost();
            banner = taggedView(screen().requireView(), type);
        }
        return banner;
    }

    private static View taggedView(View view, Class<?> type) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view.getTag())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = taggedView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses the button of the alert dialog that shows. */
    protected void pressDialogButton(int which) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() instanceof AlertDialog) {
                ((AlertDialog) ((DialogFragment) f).getDialog()).getButton(which).performClick();
            }
        }
        AppMain.runHost();
    }

    protected void enterPin(String pin) {
        int[] digits = {R.id.digit_zero, R.id.digit_one, R.id.digit_two, R.id.digit_three, R.id.digit_four,
                R.id.digit_five, R.id.digit_six, R.id.digit_seven, R.id.digit_eight, R.id.digit_nine};
        for (char c : pin.toCharArray()) {
            screen().requireView().findViewById(digits[c - '0']).performClick();
        }
        AppMain.runHost();
    }

    protected void openTemplate(String name) {
        clickDrawerItem(R.string.payments_and_transfers);
        closeIntro();
        GridView templates = activity.findViewById(R.id.templates_grid);
        View template = findText(templates, name);
        while (template.getParent() != templates) template = (View) template.getParent();
        templates.performItemClick(template, templates.indexOfChild(template), 0);
        AppMain.runHost();
    }

    protected void closeIntro() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof IntroDialog && f.getView() != null) f.requireView().findViewById(R.id.close_btn).performClick();
        }
        AppMain.runHost();
    }

    protected List<String> screenTexts() {
        return AppMain.visibleTexts(screen().requireView());
    }

    /** Picks the account of that name in the accounts dialog that the account field opens. */
    protected void chooseAccount(View field, String name) {
        field.findViewById(R.id.container).performClick();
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
}
