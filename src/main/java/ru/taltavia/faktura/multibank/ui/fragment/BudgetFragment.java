/*
 * Builds and runs a budget payment form. createForm lays out the source account, the payee fields,
 * the KBK and OKTMO autocompletes, the purpose and the amount, then inserts a server-supplied
 * inner block of payer and payment fields just after the payer title. createInnerForm clears and
 * rebuilds that block whenever a new BudgetForm arrives or the KBK selection changes. A new
 * BudgetForm can come from a change-event response through OnChangeEventListener or from the
 * details of a "form changed" error. positionInnerForm and countInnerForm mark the slice of
 * children the block occupies so it can be replaced in place. createRequest sends either a full
 * budget payment or a plain pay-order request, depending on the selected bank's settings.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.View;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.BudgetRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.PayOrderRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.model.BankSelectItem;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.Order;
import ru.taltavia.faktura.multibank.model.OrderForm;
import ru.taltavia.faktura.multibank.model.forms.AccountComboboxType;
import ru.taltavia.faktura.multibank.model.forms.BudgetForm;
import ru.taltavia.faktura.multibank.model.forms.ComboboxControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.multibank.model.forms.PrefixTextboxControl;
import ru.taltavia.faktura.multibank.model.forms.SearchItemControl;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.ValidatorUtils;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

public class BudgetFragment extends SearchRequisitesFragment {

    /**
     * Keys for the source account and amount fields. createRequest reads their values by these
     * keys, and the first change event is fired for FROM.
     */
    private static final String FROM = "from";

    private static final String AMOUNT = "amount";

    /**
     * Request keys of the reason and document-number payment fields whose default value and
     * editability createInnerForm overrides.
     */
    private static final String REASON_106 = "reason106";
    private static final String NUMBER_108 = "number108";
    /**
     * Reason codes that, together with ZERO and ZERO_ZERO, make isAllowChangeDocumentNumber return
     * false.
     */
    private static final String BF = "БФ";
    private static final String TP = "ТП";
    private static final String ZD = "ЗД";
    private static final String ZERO = "0";
    private static final String ZERO_ZERO = "00";
    /**
     * KBK prefixes that unlock the reason field: a KBK id starting with 182 or 153 sets
     * isAllowChangeReason.
     */
    private static final String KBK_ALLOW_CHANGE_REASON_1 = "182";
    private static final String KBK_ALLOW_CHANGE_REASON_2 = "153";

    private BudgetForm budgetForm;

    /**
     * positionInnerForm is the child index where the inner block starts. countInnerForm is how
     * many children the block currently holds, and it is 0 before the first build.
     */
    private int positionInnerForm;
    private int countInnerForm;
    private PrefixTextboxControl purposeControl;
    private boolean isReadOnlyForm;
    /**
     * Ks of the chosen payee bank, taken from the saved order or from the bank autocomplete and
     * passed to BudgetRequest.pay.
     */
    private String ks;
    /**
     * Both flags are read only inside createInnerForm, so a change to either one shows up at the
     * next rebuild.
     */
    private boolean isAllowChangeReason = false;
    private boolean isAllowChangeDocumentNumber = false;

    @Override
    protected Order.Type getOrderType() {
        return Order.Type.BUDGET;
    }

    @Override
    public String getTitleName() {
        return getString(R.string.budget);
    }

    @Override
    protected void requestData(Bundle bundle) {
        viewsState.setBtnText(R.string.btn_transfer);
        super.requestData(bundle);
    }

    @Override
    protected void checkFormParams() {
        super.checkFormParams();
        // budgetForm is null when no form params were supplied.
        budgetForm = (formParams == null) ? null : formParams.getBudgetForm();
    }

    @Override
    protected void createForm() throws NoPayAccountsException {
        accountsControl = formLayout.addAccountsControl(Field.newCombobox(FROM, R.string.payment_from,
                AccountComboboxType.P_B_ORG, orderForm == null ? null : orderForm.getFrom(), order != null), this);
        accountsControl.setBigTitle();
        accountsControl.setOnChangeEvent(true);

        BankSettings currentBank = BanksHelper.getSelectedBankSettings();
        // With no selected bank, or a bank that doesn't show other transfers, every payee field is
        // built read-only, and createRequest falls back to PayOrderRequest.
        isReadOnlyForm = currentBank == null || !currentBank.isShowOtherTransfers();
        boolean is20only = currentBank != null && currentBank.account20only();
        formLayout.addTitle(R.string.payment_payee);
        formLayout.addAccountTextbox(getAccountField(orderForm == null ? null : orderForm.getToAccNumber(),
                isReadOnlyForm, is20only), is20only);
        BankSelectItem bankSelectItem = orderForm != null ? orderForm.getToBank() : null;
        if (bankSelectItem != null) {
            ks = bankSelectItem.getKs();
        }
        // The isUpdating guard ignores changes made while the form is being filled
        // programmatically. A selection that is not a BankSelectItem leaves the stored ks
        // unchanged.
        formLayout.addAutoComplete(getBankField(isReadOnlyForm), this).updateValue(bankSelectItem).setChangeListener(id -> {
            if (formLayout.isUpdating()) return;
            ValidateControl source = (ValidateControl) formLayout.getChildById(id);
            if (source instanceof SearchItemControl) {
                formLayout.setUpdating(true); // перекрываем обсчет событий
                ComboboxAdapter.IItem item = ((SearchItemControl) source).getSelectItem();
                BankSelectItem selectItem = (item instanceof BankSelectItem) ? (BankSelectItem) item : null;
                if (selectItem != null) {
                    ks = selectItem.getKs();
                }

                formLayout.setUpdating(false);
            }
        });
        formLayout.addTextbox(getInnField(orderForm == null ? null : orderForm.getToInn(), isReadOnlyForm), this);
        formLayout.addTextbox(getNameField(orderForm == null ? null : orderForm.getToName(), isReadOnlyForm));
        formLayout.addTextbox(getKppField(orderForm == null ? null : orderForm.getToKpp(), isReadOnlyForm));
        // On a KBK selection, the reason flag is recomputed and the inner block is rebuilt so the
        // reason field's editability follows. A missing or non-SelectItem selection resets the
        // flag to false.
        formLayout.addAutoComplete(getKBKField(isReadOnlyForm), "recent_search_kbk_set", this).updateValue(orderForm == null ? null : orderForm.getToKbk104()).setChangeListener(id -> {
            if (formLayout.isUpdating()) return;
            ValidateControl source = (ValidateControl) formLayout.getChildById(id);
            if (source instanceof SearchItemControl) {
                formLayout.setUpdating(true); // перекрываем обсчет событий
                ComboboxAdapter.IItem item = ((SearchItemControl) source).getSelectItem();
                SelectItem selectItem = (item instanceof SelectItem) ? (SelectItem) item : null;
                isAllowChangeReason = selectItem != null && isAllowChangeReason(selectItem);
                createInnerForm();
                formLayout.setUpdating(false);
            }
        });
        formLayout.addAutoComplete(getOKTMOField(isReadOnlyForm), "recent_search_oktmo_set", this)
                .updateValue(orderForm == null ? null : orderForm.getToOktmo105());
        formLayout.addTitle(R.string.payment_payer);
        // The inner block is inserted here, between the payer title and the purpose control that
        // is added next.
        positionInnerForm = formLayout.getChildCount();
        countInnerForm = 0;

        purposeControl = formLayout.addPrefixTextbox(
                Field.newMemo("purpose", R.string.payment_purpose, 210, true,
                                orderForm == null ? null : orderForm.getPurpose()).setReadOnly(isReadOnlyForm),
                budgetForm.getPurposePrefix());

        if (FakturaApp.isRazvitistolica()) {
            purposeControl.setTooltip(getString(R.string.payment_purpose_hint));
        }
        addHouseAndUtilityFields(false, isReadOnlyForm);
        formLayout.addTextbox(Field.newTextbox(AMOUNT, R.string.payment_sum,
                R.string.empty, orderForm != null ? orderForm.getSumS() : null, true, true, true));
        // Runs the first build, then fires a change event for the source account. That event sends
        // a BudgetRequest, and its response replaces the inner block through setInnerForm.
        createInnerForm();
        onChangeEvent(FROM, true);
    }

    /**
     * Stores the new form both in the fragment and in formParams so that later checkFormParams
     * calls return it, then rebuilds the block and shows content.
     */
    protected void setInnerForm(BudgetForm budgetForm) {
        this.budgetForm = budgetForm;
        if (formParams != null) {
            formParams.setBudgetForm(budgetForm);
        }
        createInnerForm();
        viewsState.setContentShow();
    }

    /**
     * Removes the previous block by its remembered position and count, then inserts the payer
     * fields, the payment-data title and the payment fields one after another.
     */
    protected void createInnerForm() {
        formLayout.clearForm(positionInnerForm, countInnerForm);

        // oldCount is taken after clearing. getPosition then turns the number of children added
        // since into an insertion index.
        int oldCount = formLayout.getChildCount();
        if (budgetForm != null) {
            budgetForm.setReadOnly(isReadOnlyForm);
            purposeControl.setPrefix(budgetForm.getPurposePrefix());
            try {
                formLayout.createForm(budgetForm.getPayerFields(), this, getPosition(oldCount));

                formLayout.addTitle(R.string.payment_data, getPosition(oldCount));
                List<Field> paymentFields = budgetForm.getPaymentFields();
                if (paymentFields != null) {
                    for (Field f : paymentFields) {
                        // The reason override is skipped for budget orders that come from a
                        // template or a PFM operation, so their values are kept. Otherwise the
                        // field is fixed at "0" unless the KBK allowed a change.
                        if (f.getReqKey().equals(REASON_106) && !(Order.Type.BUDGET.equals(getOrderType()) && (getTemplateId() != null || getPfmOperationId() != 0))) {
                            if (!isAllowChangeReason) {
                                f.setDefValue(ZERO);
                                f.setReadOnly(true);
                            } else {
                                f.setReadOnly(false);
                            }
                        }
                        // A document number that may not be changed is fixed at "0". One that may
                        // be changed is cleared and made editable. Both edits happen before
                        // createForm builds the controls.
                        if (f.getReqKey().equals(NUMBER_108)) {
                            if (!isAllowChangeDocumentNumber) {
                                f.setDefValue(ZERO);
                                f.setReadOnly(true);
                            } else {
                                f.setDefValue(getString(R.string.empty_string));
                                f.setReadOnly(false);
                            }
                        }
                    }
                }
                formLayout.createForm(paymentFields, this, getPosition(oldCount));

                // The controls are new after each rebuild, so the reason listener is attached
                // again. The reason chosen decides whether the document number is editable at the
                // next rebuild.
                ValidateControl reasonControl = formLayout.getValidateControl(REASON_106);
                if (reasonControl != null) {
                    reasonControl.setChangeListener(id -> {
                        if (formLayout.isUpdating()) return;
                        ValidateControl source = (ValidateControl) formLayout.getChildById(id);
                        if (source instanceof ComboboxControl) {
                            formLayout.setUpdating(true); // перекрываем обсчет событий
                            ComboboxAdapter.IItem item = ((ComboboxControl) source).getSelectItem();
                            SelectItem selectItem = (item instanceof SelectItem) ? (SelectItem) item : null;
                            isAllowChangeDocumentNumber = isAllowChangeDocumentNumber(selectItem);

                            formLayout.setUpdating(false);
                        }
                    });
                }
            } catch (NoPayAccountsException e) {
                // The exception is only recorded, and the visibility and follow-up steps below
                // still run.
                FakturaApp.crashlytics.recordException(e);
            }
            // The house and utility section is shown or hidden per the server form.
            utility.setVisibility(budgetForm.isHouseAndUtilityVisible() ? View.VISIBLE : View.GONE);
            methodToPass();
        }

        // The count covers every child added since oldCount, even after an exception, so the next
        // clear removes exactly this block.
        countInnerForm = formLayout.getChildCount() - oldCount;

        formLayout.setUpdating(false);
    }

    /**
     * For example, with positionInnerForm 8, oldCount 12 and three payer fields already added (15
     * children), the next control goes at index 11.
     */
    private int getPosition(int oldCount) {
        return positionInnerForm + formLayout.getChildCount() - oldCount;
    }

    @Override
    protected Request createRequest() {
        BankSettings currentBank = BanksHelper.getSelectedBankSettings();
        // A full budget payment with all form fields and ks is sent only when the bank shows other
        // transfers. Otherwise only the source account, sum and order and template ids are sent.
        if (currentBank != null && currentBank.isShowOtherTransfers()) {
            return BudgetRequest.pay(formLayout, getTemplateId(), getPfmCategoryCode(), ks);
        } else {
            String from = formLayout.getValue(FROM);
            String sum = formLayout.getValue(AMOUNT);
            return new PayOrderRequest(from, sum, getOrderId(), getTemplateId(), getPfmCategoryCode());
        }
    }

    @Override
    public void onChangeEvent(String fieldKey, boolean showDialog) {
        super.onChangeEvent(fieldKey, showDialog);
        // The server is asked for an updated form only when showDialog is set and a form exists.
        // OnChangeEventListener applies the answer.
        if (showDialog && budgetForm != null) {
            Request request = BudgetRequest.onChangeEvent(formLayout, fieldKey);
            request.addListener(new BudgetFragment.OnChangeEventListener(this));
            sendRequest(request);
        }
    }

    @Override
    protected String getAnalyticsCategory() {
        return "transfers";
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "screen_tax_pay";
    }

    private Field getNameField(String withValue, boolean isReadOnly) {
        Field f = Field.newTextbox("payeeName", R.string.name_recipient, R.string.name_recipient_hint,
                withValue).setRequired(true).setReadOnly(isReadOnly);
        // The payee name is limited to 160 characters.
        f.addValidator(Validator.maxLength(160));
        return f;
    }

    private Field getAccountField(String withValue, boolean isReadOnly, boolean is20only) {
        return Field.newAccountTextboxField(getContext(), "payeeAccountNumber", R.string.account,
                withValue, is20only, false, isReadOnly);
    }

    private Field getBankField(boolean isReadOnly) {
        return Field.newTextbox("payeeBankId", R.string.account_props_bank, R.string.bank_hint, null)
                .setRequired(true).setReadOnly(isReadOnly);
    }

    private Field getInnField(String withValue, boolean isReadOnly) {
        Field f = Field.newTextbox(getInnKey(), R.string.account_props_inn_short, R.string.empty, withValue)
                .setDigitOnly().setRequired(true).setReadOnly(isReadOnly);
        // INN and KPP each get a budget-specific format check plus a prefix double-zero check from
        // ValidatorUtils.
        f.addValidator(ValidatorUtils.getBudgetInnValidator(getContext()));
        f.addValidator(ValidatorUtils.getPrefixDoubleZeroValidator(getContext()));
        return f;
    }

    private Field getKppField(String withValue, boolean isReadOnly) {
        Field f = Field.newTextbox(getKppKey(), R.string.account_props_kpp_short, R.string.kpp_hint, withValue)
                .setRequired(true).setReadOnly(isReadOnly);
        f.addValidator(ValidatorUtils.getBudgetKppValidator(getContext()));
        f.addValidator(ValidatorUtils.getPrefixDoubleZeroValidator(getContext()));
        return f;
    }

    private Field getKBKField(boolean isReadOnly) {
        return Field.newTextbox("payeeKbk104", R.string.account_props_kbk, R.string.empty, null)
                .setRequired(true).setReadOnly(isReadOnly);
    }

    private Field getOKTMOField(boolean isReadOnly) {
        return Field.newTextbox("payeeOktmo105", R.string.account_props_oktmo, R.string.empty, null)
                .setRequired(true).setReadOnly(isReadOnly);
    }

    /**
     * The id is matched by prefix, so any KBK such as "182..." or "153..." returns true.
     */
    private boolean isAllowChangeReason(SelectItem selectedItem) {
        String code = selectedItem.getId();
        return code.startsWith(KBK_ALLOW_CHANGE_REASON_1) || code.startsWith(KBK_ALLOW_CHANGE_REASON_2);
    }

    /**
     * Returns false only for the ids "0", "00", "ТП", "ЗД" and "БФ". For example, "ТП" gives false
     * and any other id gives true.
     */
    private boolean isAllowChangeDocumentNumber(SelectItem selectedItem) {
        String code = selectedItem.getId();
        return (!code.equals(ZERO)) && (!code.equals(ZERO_ZERO)) && (!code.equals(TP)) && (!code.equals(ZD)) && (!code.equals(BF));
    }

    @Override
    public boolean showCustomErrorDialog(CustomRequestException e, Request request, int listenerType) {
        // When the server reports that the form changed, its details carry the new BudgetForm
        // under the same key as a change-event response. The block is rebuilt, a toast is shown,
        // and true marks the error as handled. Other codes go to the superclass.
        switch (e.getErrorCode()) {
            case ErrorHandler.SERVICE_FORM_HAS_BEEN_CHANGED:
                BudgetForm form = e.getDetails().getParcelable("json/budgetPayFormChangeEvent");
                setInnerForm(form);
                UiUtils.showCenterToast(getContext(), R.string.data_from_changed);
                return true;
            default:
                return super.showCustomErrorDialog(e, request, listenerType);
        }
    }

    /**
     * These keys let the superclass address the payee INN, KPP and name fields. The name key
     * matches the one getNameField uses.
     */
    @Override
    protected String getInnKey() {
        return "payeeInn";
    }

    @Override
    protected String getKppKey() {
        return "payeeKpp";
    }

    @Override
    protected String getOrgNameKey() {
        return "payeeName";
    }

    /**
     * Applies the BudgetForm from a change-event response to the fragment held by
     * OverContentRequestListener.
     */
    protected static class OnChangeEventListener extends OverContentRequestListener<BudgetFragment> {

        OnChangeEventListener(BudgetFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            BudgetForm form = bundle.getParcelable("json/budgetPayFormChangeEvent");
            fragment.setInnerForm(form);
        }
    }
}
