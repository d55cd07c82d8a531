package ru.taltavia.faktura.multibank;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.model.forms.AddressControl;
import ru.taltavia.faktura.multibank.model.forms.SearchItemControl;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.ui.dialog.CreateTemplateNameDialog;
import ru.taltavia.faktura.multibank.ui.fragment.AddServicesByAddressFragment;
import ru.taltavia.faktura.multibank.ui.fragment.AutoPaymentsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.ConfirmedPaymentFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CreditFormFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PaymentsWithTemplatesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PhoneAutoPaymentFormFragment;
import ru.taltavia.faktura.multibank.ui.fragment.RegularPayFragment;
import ru.taltavia.faktura.multibank.ui.fragment.ServicePaymentFragment;
import ru.taltavia.faktura.multibank.ui.fragment.SubscriptionsFragment;

/** Service payments with their forms, search, templates, autopayments and subscriptions, against the bank stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a tall screen: the lists of services show whole
public class PaymentJobsTest extends JobsTestBase {
    @Test
    public void serviceFormShowsTheAbonentsNextStepAndIsPaid() {
        logIn();
        clickDrawerItem(R.string.payments_and_transfers);
        closeIntro();
        clickText(activity.getString(R.string.utilities));
        assertTrue(screenTexts().toString(), screenTexts().contains("Москва")); // the town chosen, its services listed
        clickText("Мосгаз");
        assertTrue(String.valueOf(screen()), screen() instanceof ServicePaymentFragment);

        typeInto("op1", "50012345");
        assertTrue(screenTexts().toString(), screenTexts().contains("г. Москва, ул. Тверская, д. 7, кв. 12"));
        assertTrue(screenTexts().toString(), screenTexts().contains("1 250.40")); // the debt proposed
        screen().requireView().findViewById(R.id.btn).performClick(); // the meter reading left empty
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof ServicePaymentFragment);

        typeInto("op4", "1843");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();

        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);
        clickDrawerItem(R.string.finances);
        assertTrue(screenTexts().toString(), screenTexts().contains("84 180,10 ₽"));
    }

    @Test
    public void servicesFoundByAddressBecomeTemplates() {
        logIn();
        clickDrawerItem(R.string.payments_and_transfers);
        closeIntro();
        clickText(activity.getString(R.string.services_on_address));
        String[] address = {"Моск", "Москва", "Твер", "ул. Тверская", "9", "9", "3", "3"};
        for (int i = 0; i < address.length; i += 2) {
            List<ValidateControl> controls = new ArrayList<>();
            collectControls(screen().requireView(), controls);
            List<SearchItemControl> searches = new ArrayList<>();
            for (ValidateControl control : controls) {
                if (control instanceof SearchItemControl) searches.add((SearchItemControl) control);
            }
            searches.get(i / 2).getEditText().performClick();
            AppMain.runHost();
            search(address[i]);
            clickText(address[i + 1]);
        }
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();

        assertTrue(String.valueOf(screen()), screen() instanceof AddServicesByAddressFragment);
        clickText("Мосводоканал");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();

        assertTrue(String.valueOf(screen()), screen() instanceof PaymentsWithTemplatesFragment);
        openTemplateOfAll("Мосводоканал, кв. 3");
        assertTrue(screenTexts().toString(), screenTexts().contains("33009910"));
        screen().requireView().findViewById(R.id.btn).performClick(); // the saved template paid
        AppMain.runHost();
        assertTrue(screenTexts() + " " + dialogTexts(), screen() instanceof ConfirmedPaymentFragment);
    }

    @Test
    public void paymentSearchFindsTheServiceAndOpensItsForm() {
        logIn();
        clickDrawerItem(R.string.payments_and_transfers);
        closeIntro();
        shadowOf(activity).clickMenuItem(R.id.action_search);
        AppMain.runHost();
        search("газ");

        assertTrue(screenTexts().toString(), screenTexts().contains("Мосгаз"));
        assertFalse(screenTexts().toString(), screenTexts().contains("Мосэнергосбыт"));
        clickText("Мосгаз");
        assertTrue(String.valueOf(screen()), screen() instanceof ServicePaymentFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("[Лицевой счёт]"));
    }

    @Test
    public void donePaymentSavedAsTemplateGetsARegularPayment() {
        logIn();
        clickDrawerItem(R.string.payments_and_transfers);
        closeIntro();
        clickText(activity.getString(R.string.phone));
        typeInto("op1", "9001234567");
        typeInto("op2", "300");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);

        screen().requireView().findViewById(R.id.favorite_btn).performClick();
        AppMain.runHost();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CreateTemplateNameDialog) {
                AlertDialog dialog = (AlertDialog) ((DialogFragment) f).getDialog();
                List<EditText> fields = new ArrayList<>();
                collectEditTexts(dialog.findViewById(R.id.created_template_name), fields);
                fields.get(0).setText("Телефон мамы");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        AppMain.runHost();
        clickDrawerItem(R.string.main_page);
        androidx.recyclerview.widget.RecyclerView payments = activity.findViewById(R.id.payments_list);
        payments.scrollToPosition(payments.getAdapter().getItemCount() - 1); // the templates row scrolled to its end
        AppMain.runHost();
        assertTrue(AppMain.visibleTexts(payments).toString(), AppMain.visibleTexts(payments).contains("Телефон мамы"));

        openTemplateOfAll("Телефон мамы");
        screen().requireView().findViewById(R.id.autopay).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof RegularPayFragment);
        List<LocalDate> dates = new ArrayList<>(); // the next payments, monthly on today's day by default
        for (String text : screenTexts()) {
            if (text.matches("\\d{2}\\.\\d{2}\\.\\d{4}")) dates.add(LocalDate.parse(text, DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        }
        assertTrue(screenTexts().toString(), dates.size() == 3 && dates.get(0).isAfter(LocalDate.now()));
    }

    @Test
    public void phoneAutoPaymentIsCreatedEditedAndDeleted() {
        logIn();
        clickDrawerItem(R.string.payments_and_transfers);
        closeIntro();
        clickText(activity.getString(R.string.auto_payments)); // none yet: the form of a new one opens
        assertTrue(String.valueOf(screen()), screen() instanceof PhoneAutoPaymentFormFragment);
        List<EditText> phone = new ArrayList<>();
        collectEditTexts(screen().requireView().findViewById(R.id.phone), phone);
        phone.get(0).requestFocus();
        phone.get(0).setText("9161234567");
        phone.get(0).clearFocus(); // its operator looked up
        AppMain.runHost();
        screen().requireView().findViewById(R.id.btn).performClick(); // the amounts' form
        AppMain.runHost();
        typeInto("amount", "400");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        confirm();
        assertTrue(screen() + " " + screenTexts() + dialogTexts(), screen() instanceof AutoPaymentsFragment);
        assertTrue(screenTexts().toString(), screenTexts().toString().contains("400"));

        clickText(findTextContaining("916"));
        typeInto("amount", "700");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        confirm();
        assertTrue(screenTexts().toString(), screenTexts().toString().contains("700"));

        clickText(findTextContaining("916"));
        shadowOf(activity).clickMenuItem(R.id.delete_btn);
        AppMain.runHost();
        confirm();
        assertTrue(String.valueOf(screen()), screen() instanceof AutoPaymentsFragment);
        assertFalse(screenTexts().toString(), screenTexts().toString().contains("916"));
    }

    @Test
    public void taxSubscriptionShowsItsChargesAndSwitchesSms() {
        logIn();
        clickDrawerItem(R.string.payments_and_transfers);
        closeIntro();
        clickText(activity.getString(R.string.subscriptions));
        assertTrue(String.valueOf(screen()), screen() instanceof SubscriptionsFragment);
        View taxes = findVisibleText(screen().requireView(), "Налоги (ФНС)");
        while (((View) taxes.getParent()).findViewById(R.id.add_btn) == null) taxes = (View) taxes.getParent();
        ((View) taxes.getParent()).findViewById(R.id.add_btn).performClick();
        AppMain.runHost();
        fillForm("Иванов Иван Иванович", "770012345678");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        confirm();
        assertTrue(String.valueOf(screen()), screen() instanceof SubscriptionsFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("Иванов Иван Иванович"));
        assertTrue(screenTexts().toString(), screenTexts().toString().contains("4 765")); // property and transport tax found

        CompoundButton sms = screen().requireView().findViewById(R.id.receive_notifications);
        sms.performClick();
        AppMain.runHost();
        ((SubscriptionsFragment) screen()).onRefresh();
        AppMain.runHost();
        assertTrue(((CompoundButton) screen().requireView().findViewById(R.id.receive_notifications)).isChecked());

        clickText("Иванов Иван Иванович");
        shadowOf(activity).clickMenuItem(R.id.delete_btn);
        AppMain.runHost();
        confirm();
        assertTrue(String.valueOf(screen()), screen() instanceof SubscriptionsFragment);
        assertFalse(screenTexts().toString(), screenTexts().contains("Иванов Иван Иванович"));
    }

    @Test
    public void questionnairesEmployerAndOfficeAddressAreFoundBySearch() {
        logIn();
        clickDrawerItem(R.string.finances);
        activity.findViewById(R.id.open_credit).performClick();
        AppMain.runHost();
        fillForm("200000", "9001234567");
        List<Spinner> choices = new ArrayList<>();
        collectSpinners(screen().requireView(), choices);
        choices.get(1).setSelection(2); // the term: 24 months
        AppMain.runHost();
        checkFirstBox(screen().requireView().findViewById(R.id.agreement));
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(screen().requireView(), fields);
        fields.get(fields.size() - 1).setText("ivanov@example.com");
        for (int step = 0; step < 2; step++) { // the personal data, the address: on to the work
            screen().requireView().findViewById(R.id.btn).performClick();
            AppMain.runHost();
        }
        assertTrue(String.valueOf(screen()), screen() instanceof CreditFormFragment);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("ООО «Ромашка»", "ул. Тверская", "9")));

        clickText("ООО «Ромашка»"); // the employer: json/findOrg
        typeSearch("берег");
        clickText("ООО «Невский берег»");
        assertTrue(String.valueOf(screen()), screen() instanceof CreditFormFragment);
        assertTrue(screenTexts().toString(), screenTexts().containsAll(
                List.of("ООО «Невский берег»", "г. Санкт-Петербург", "Санкт-Петербург", "Невский пр-т", "20")));

        clickText("г. Санкт-Петербург"); // the office elsewhere: json/findAddress, region, then street in it
        typeSearch("моск");
        clickText("г. Москва");
        assertFalse(screenTexts().toString(), screenTexts().contains("Невский пр-т"));
        officeAddress().findViewById(R.id.street).performClick();
        AppMain.runHost();
        typeSearch("твер");
        clickText("Москва, ул. Тверская");
        assertTrue(screenTexts().toString(), screenTexts().containsAll(List.of("г. Москва", "Москва", "ул. Тверская")));
        screen().requireView().findViewById(R.id.btn).performClick(); // the house not chosen yet
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().contains(activity.getString(R.string.empty_field)));

        officeAddress().findViewById(R.id.house).performClick();
        AppMain.runHost();
        typeSearch("7");
        clickText("7");
        assertTrue(AppMain.visibleTexts(officeAddress()).toString(),
                AppMain.visibleTexts(officeAddress()).containsAll(List.of("г. Москва", "Москва", "ул. Тверская", "7")));
        for (int step = 0; step < 2; step++) { // the work, the rest: sent
            screen().requireView().findViewById(R.id.btn).performClick();
            AppMain.runHost();
        }
        assertTrue(screenTexts() + " " + dialogTexts(), dialogTexts().contains(activity.getString(R.string.unformal_application_complete)));
    }

    /** Types into the search screen's field and waits for the typing to stop and the answer to come. */
    private void typeSearch(String text) {
        ((EditText) screen().requireView().findViewById(R.id.filter)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppMain.runHost();
    }

    /** The questionnaire's shown address field (the employer's office). */
    private AddressControl officeAddress() {
        List<ValidateControl> controls = new ArrayList<>();
        collectControls(screen().requireView(), controls);
        for (ValidateControl control : controls) {
            if (control instanceof AddressControl && control.isShown()) return (AddressControl) control;
        }
        throw new AssertionError("no address shown: " + screenTexts());
    }

    /** Opens the template from the payments screen, its templates shown all (the arrow under the first row clicked). */
    private void openTemplateOfAll(String name) {
        clickDrawerItem(R.string.payments_and_transfers);
        closeIntro();
        activity.findViewById(R.id.arrow_bg).performClick();
        AppMain.runHost();
        GridView templates = activity.findViewById(R.id.templates_grid);
        View template = findText(templates, name);
        while (template.getParent() != templates) template = (View) template.getParent();
        templates.performItemClick(template, templates.indexOfChild(template), 0);
        AppMain.runHost();
    }

    /** Closes the bank's confirmation of a done action, if it shows one. */
    private void confirm() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() instanceof AlertDialog) {
                android.widget.Button ok = ((AlertDialog) ((DialogFragment) f).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
                if (ok != null) ok.performClick();
            }
        }
        AppMain.runHost();
    }

    private String findTextContaining(String part) {
        for (String text : screenTexts()) {
            if (text.contains(part)) return text;
        }
        throw new AssertionError(part + " not shown: " + screenTexts());
    }

    /** Enters the search string into the screen's search field (its text field or the toolbar's) and submits it. */
    private void search(String text) {
        View filter = activity.findViewById(R.id.filter);
        if (filter instanceof TextView && filter.isShown()) {
            ((TextView) filter).setText(text);
            ((TextView) filter).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else {
            firstOf(activity.getWindow().getDecorView(), SearchView.class).setQuery(text, true);
        }
        AppMain.runHost();
    }

    /** Types into the form's field as a user does: focus in, the text, focus out (which sends its change event). */
    private void typeInto(String reqKey, String text) {
        List<ValidateControl> controls = new ArrayList<>();
        collectControls(screen().requireView(), controls);
        for (ValidateControl control : controls) {
            if (reqKey.equals(control.getReqKey())) {
                EditText edit = ((TextboxControl) control).getEditText();
                edit.requestFocus();
                edit.setText(text);
                edit.clearFocus();
            }
        }
        AppMain.runHost();
    }

    private static void collectControls(View view, List<ValidateControl> out) {
        if (view instanceof ValidateControl) out.add((ValidateControl) view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectControls(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Clicks the shown text (on the screen or in a dialog), or the nearest clickable view holding it. */
    @Override
    protected void clickText(String text) {
        View found = findVisibleText(activity.getWindow().getDecorView(), text);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (found == null && f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                found = findVisibleText(((DialogFragment) f).getDialog().getWindow().getDecorView(), text);
            }
        }
        assertTrue(text + " not shown: " + AppMain.visibleTexts(activity.getWindow().getDecorView()) + dialogTexts(), found != null);
        View view = found;
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                list.performItemClick(view, list.getPositionForView(view), list.getItemIdAtPosition(list.getPositionForView(view)));
                AppMain.runHost();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        AppMain.runHost();
    }
}
