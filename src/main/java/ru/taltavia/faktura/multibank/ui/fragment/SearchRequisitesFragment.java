/*
 * Adds an optional housing-and-utility section to a payment form and fills in the organization
 * name and KPP from a server lookup when the INN changes. addHouseAndUtilityFields builds a yes/no
 * combobox and its dependent fields in formLayout, pre-filled from orderForm. It then registers
 * this fragment as the Callable of the combobox and of accountsControl, and calls methodToPass to
 * set which fields are visible. validate and methodToPass both read the tri-state answer from
 * isUtilityPayment. onChangeEvent starts innChanged, which sends a FindRequisites request whose
 * listener passes the result to setSearchRequisites. Subclasses supply the form keys for INN, KPP
 * and organization name.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.FindRequisites;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.OrderForm;
import ru.taltavia.faktura.multibank.model.SearchRequisitesResult;
import ru.taltavia.faktura.multibank.model.forms.AccountsControl;
import ru.taltavia.faktura.multibank.model.forms.Callable;
import ru.taltavia.faktura.multibank.model.forms.ComboboxControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.dialog.calendar.MounthControl;
import ru.taltavia.faktura.multibank.util.ValidatorUtils;

public abstract class SearchRequisitesFragment extends PaymentFragment
        implements Callable, ValidateControl.ChangeEventHost, SearchItemFragment.Host {
    protected AccountsControl accountsControl;
    protected TextboxControl uip;
    /**
     * Null until addHouseAndUtilityFields runs, and stays null if addCombobox returns null;
     * methodToPass and isUtilityPayment then treat the whole utility section as absent.
     */
    protected ComboboxControl utility;
    /**
     * Hint title shown and hidden together with the utility identifier fields; validate reuses the
     * same hint text as its error message.
     */
    protected View utilityStaticText;
    protected TextboxControl utilityOrderId;
    protected TextboxControl utilityServiceCode;
    protected TextboxControl utilityUnifiedAccountNumber;
    protected MounthControl utilityPeriod;
    protected TextboxControl utilityExecutorDocNumber;
    protected TextboxControl utilityExecutorAccountNumber;

    /**
     * withUip adds the UIP textbox, which is shown only when the answer is "no". readOnly is
     * passed to every field. When orderForm is null, every field starts empty.
     */
    protected void addHouseAndUtilityFields(boolean withUip, boolean readOnly) {
        utility = formLayout.addCombobox(getHouseAndUtilityField(
                orderForm == null ? null : orderForm.isHouseAndUtility(), readOnly));

        if (withUip) {
            uip = formLayout.addTextbox(getUipField(
                    orderForm == null ? null : orderForm.getToUip(), readOnly));
        }

        // The dependent fields are created only when the combobox exists, so they stay null
        // otherwise; methodToPass returns early in that case, before it touches them.
        if (utility != null) {
            utilityStaticText = formLayout.addTitle(
                    getString(R.string.utility_payment_hint), R.style.HelperText_Light);

            utilityExecutorAccountNumber = formLayout.addTextbox(getUtilityExecutorAccountNumberField(
                    orderForm == null ? null : orderForm.getExecutorAccountNumber(), readOnly));

            utilityPeriod = formLayout.addMonthControl(Field.newDate("paymentPeriod",
                    R.string.payment_period, false, true,
                    orderForm == null ? null : orderForm.getPaymentPeriod())
                    .setReadOnly(readOnly), this);

            utilityOrderId = formLayout.addTextbox(getUtilityOrderIdField(
                    orderForm == null ? null : orderForm.getPaymentCode(), readOnly));
            // Order ID, service code and unified account number force upper-case input; the
            // executor fields do not.
            utilityOrderId.setAllCaps();

            utilityServiceCode = formLayout.addTextbox(getUtilityServiceCodeField(
                    orderForm == null ? null : orderForm.getServiceCode(), readOnly));
            utilityServiceCode.setAllCaps();

            utilityUnifiedAccountNumber = formLayout.addTextbox(getUtilityUnifiedAccountNumberField(
                    orderForm == null ? null : orderForm.getUnifiedAccountNumber(), readOnly));
            utilityUnifiedAccountNumber.setAllCaps();

            utilityExecutorDocNumber = formLayout.addTextbox(getUtilityExecutorDocNumberField(
                    orderForm == null ? null : orderForm.getExecutorDocNumber(), readOnly));

            // accountsControl must already be set here. Both controls get this fragment as their
            // callback, because visibility depends on both the answer and the selected account.
            accountsControl.setCallable(this);
            utility.setCallable(this);

            // Applies visibility for the pre-filled answer straight away, so a saved "yes" opens
            // with the utility fields shown.
            methodToPass();
        }
    }

    /**
     * Offers three items: a placeholder, "true" and "false". The stored value is the Boolean's
     * string, so isUtilityPayment can compare it with Boolean.TRUE.toString(). A REQUIRED
     * validator forces the user to choose yes or no.
     */
    private Field getHouseAndUtilityField(Boolean isHouseAndUtility, boolean readOnly) {
        final List<SelectItem> items = new ArrayList<>(3);
        items.add(SelectItem.SELECT_VALUE);
        items.add(new SelectItem(Boolean.TRUE.toString(), R.string.yes));
        items.add(new SelectItem(Boolean.FALSE.toString(), R.string.no));

        // Maps a null Boolean to a null value, so nothing is preselected; Boolean.FALSE becomes
        // "false".
        final Field field = Field.newCombobox("houseAndUtility", R.string.house_and_utility,
                items, false, isHouseAndUtility == null
                        ? null
                        : (isHouseAndUtility ? Boolean.TRUE : Boolean.FALSE).toString());

        field.addValidator(new Validator(Validator.ValidatorType.REQUIRED, null,
                getString(R.string.house_and_utility_error)));
        field.setReadOnly(readOnly);
        return field;
    }

    private Field getUipField(String value, boolean readOnly) {
        final Field field = Field.newTextbox("uip", R.string.uip, R.string.uip_hint, value);
        field.addValidator(ValidatorUtils.getUipValidator(getContext()));
        // UIP is limited to 25 characters on top of the format validator from ValidatorUtils.
        field.addValidator(Validator.maxLength(25));
        field.setReadOnly(readOnly);
        return field;
    }

    private Field getUtilityOrderIdField(String value, boolean readOnly) {
        final Field field = Field.newTextbox("paymentCode", R.string.utility_order_id,
                R.string.utility_order_id_hint, value);
        field.addValidator(ValidatorUtils.getUtilityOrderIdValidator(getContext()));
        field.setReadOnly(readOnly);
        return field;
    }

    private Field getUtilityServiceCodeField(String value, boolean readOnly) {
        final Field field = Field.newTextbox("serviceCode", R.string.service_code,
                R.string.service_code_hint, value);
        field.addValidator(ValidatorUtils.getUtilityServiceCodeValidator(getContext()));
        field.setReadOnly(readOnly);
        return field;
    }

    private Field getUtilityUnifiedAccountNumberField(String value, boolean readOnly) {
        final Field field = Field.newTextbox("unifiedAccountNumber",
                R.string.unified_account_number, R.string.unified_account_number_hint, value);
        field.addValidator(ValidatorUtils.getUtilityUnifiedAccountNumberValidator(getContext()));
        field.setReadOnly(readOnly);
        return field;
    }

    private Field getUtilityExecutorDocNumberField(String value, boolean readOnly) {
        final Field field = Field.newTextbox("executorDocNumber", R.string.executor_doc_number,
                R.string.executor_doc_number_hint, value);
        // The executor document number has only a 30-character limit and no format validator.
        field.addValidator(Validator.maxLength(30));
        field.setReadOnly(readOnly);
        return field;
    }

    private Field getUtilityExecutorAccountNumberField(String value, boolean readOnly) {
        final Field field = Field.newTextbox("executorAccountNumber",
                R.string.executor_account_number, R.string.executor_account_number_hint, value);
        field.addValidator(Validator.maxLength(30));
        field.setReadOnly(readOnly);
        return field;
    }

    /**
     * Keeps the result of super.validate and can only turn it to false. The rule applies only when
     * the answer is "yes" and all five utility text fields are empty; for example, "yes" with only
     * the service code filled passes. A null answer skips the check.
     */
    @Override
    protected boolean validate() {
        boolean result = super.validate();

        final Boolean isUtilityPayment = isUtilityPayment();
        if (isUtilityPayment != null && isUtilityPayment && utilityOrderId.isEmpty()
                && utilityServiceCode.isEmpty() && utilityUnifiedAccountNumber.isEmpty()
                && utilityExecutorDocNumber.isEmpty() && utilityExecutorAccountNumber.isEmpty()) {
            showValidateError(R.string.utility_payment_hint);
            result = false;
        }

        return result;
    }

    /**
     * Every field starts as GONE, so with no answer the UIP and utility fields are all hidden.
     * "Yes" shows the utility fields and hides UIP. "No" does the reverse.
     */
    @Override
    public void methodToPass() {
        if (utility == null) {
            return;
        }

        int uipVisible = View.GONE;
        int utilityVisible = View.GONE;
        int utilityExecutorVisible = View.GONE;

        Account account;
        final Boolean isUtilityPayment = isUtilityPayment();
        if (isUtilityPayment != null) {
            uipVisible = isUtilityPayment ? View.GONE : View.VISIBLE;

            utilityVisible = isUtilityPayment ? View.VISIBLE : View.GONE;

            account = accountsControl.getAccount();
            // The executor fields need a "yes" answer and also a selected account whose flag
            // allows them; with no account selected they stay hidden.
            utilityExecutorVisible = isUtilityPayment && account != null &&
                    account.isShowHouseAndUtilityExecutors()
                    ? View.VISIBLE
                    : View.GONE;
        }

        // uip is null when the section was added without UIP.
        if (uip != null) {
            uip.setVisibility(uipVisible);
        }
        utilityStaticText.setVisibility(utilityVisible);
        utilityOrderId.setVisibility(utilityVisible);
        utilityServiceCode.setVisibility(utilityVisible);
        utilityUnifiedAccountNumber.setVisibility(utilityVisible);
        utilityPeriod.setVisibility(utilityVisible);

        utilityExecutorAccountNumber.setVisibility(utilityExecutorVisible);
        utilityExecutorDocNumber.setVisibility(utilityExecutorVisible);
    }

    /**
     * Returns null when the combobox is absent, hidden or has an empty value, TRUE only for the
     * exact string "true", and FALSE for any other non-empty value.
     */
    protected Boolean isUtilityPayment() {
        final String isUtilityPaymentStr = utility != null && utility.isVisible()
                ? utility.getValue()
                : null;
        return !TextUtils.isEmpty(isUtilityPaymentStr)
                ? Boolean.TRUE.toString().equals(isUtilityPaymentStr)
                : null;
    }

    /**
     * The super handler runs first. The lookup runs only when the selected bank's settings allow
     * requisite search and the changed field is the INN field.
     */
    @Override
    public void onChangeEvent(String field, boolean byUser) {
        super.onChangeEvent(field, byUser);
        final BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        if (bankSettings != null && bankSettings.isAllowSearchRequisites() && field != null &&
                field.equals(getInnKey())) {
            innChanged();
        }
    }

    /**
     * Sends the lookup only if both controls exist and KPP is still empty, so a KPP the user has
     * already entered is never overwritten. The INN is sent as-is, with no check of its length or
     * format.
     */
    protected void innChanged() {
        final ValidateControl formLayoutInnValidateControl = formLayout.getValidateControl(
                getInnKey());
        final ValidateControl formLayoutKppValidateControl = formLayout.getValidateControl(
                getKppKey());

        if (formLayoutInnValidateControl != null && formLayoutKppValidateControl != null
                && TextUtils.isEmpty(formLayoutKppValidateControl.getValue())) {

            final String inn = formLayoutInnValidateControl.getValue();
            sendRequest(new FindRequisites(inn).addListener(new OnChangeEventListener(this)));
        }
    }

    /**
     * Marks the form as updating while default values are written; isUpdatingForm reports the same
     * flag to the form controls. The organization name and KPP are each set only if their control
     * exists.
     */
    protected void setSearchRequisites(SearchRequisitesResult parcelable) {
        formLayout.setUpdating(true);

        final ValidateControl formLayoutOrgNameValidateControl = formLayout.getValidateControl(
                getOrgNameKey());
        if (formLayoutOrgNameValidateControl != null) {
            formLayoutOrgNameValidateControl.setDefValue(parcelable.getName());
        }

        final ValidateControl formLayoutKppValidateControl = formLayout
                .getValidateControl(getKppKey());
        if (formLayoutKppValidateControl != null) {
            formLayoutKppValidateControl.setDefValue(parcelable.getKpp());

            final EditText editText = formLayoutKppValidateControl instanceof TextboxControl
                    ? ((TextboxControl)formLayoutKppValidateControl).getEditText() : null;
            // If the KPP field has focus, the cursor moves to the end of the filled-in text so
            // typing continues after it.
            if (editText != null && editText.isFocused()) {
                editText.setSelection(editText.getText().length());
            }
        }


        formLayout.setUpdating(false);
    }

    @Override
    public boolean stealNextAction(boolean withValidation) {
        return formLayout.stealNextAction(withValidation, getActivity());
    }

    @Override
    public boolean isUpdatingForm() {
        return formLayout.isUpdating();
    }

    protected abstract String getInnKey();

    protected abstract String getKppKey();

    protected abstract String getOrgNameKey();

    /**
     * Static class that reaches the fragment only through the inherited fragment field. It reads
     * the result under the "json/findRequisites" key and ignores a bundle that has no result.
     */
    protected static class OnChangeEventListener
            extends OverContentRequestListener<SearchRequisitesFragment> {
        OnChangeEventListener(SearchRequisitesFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            SearchRequisitesResult parcelable = bundle.getParcelable("json/findRequisites");
            if (parcelable != null) {
                fragment.setSearchRequisites(parcelable);
            }
        }
    }
}
