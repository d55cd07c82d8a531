/*
 * Builds and submits the form for closing a deposit. requestData asks the server for the close
 * form unless one was saved, while AccountsRequestHelper checks the user's accounts. The form
 * listener and accountsLoaded both call checkForm from the base class, and createForm turns
 * closeForm into controls. For each currency account it adds a source account, a combobox of
 * destination kinds and the controls each kind needs, all keyed by a prefix plus the currency
 * code, and switches their visibility as the kind changes. createRequest wraps the result of
 * getServiceForm, which reads the same keys back into the service form sent by
 * CloseDepositRequest.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.CloseDepositRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.DepositCloseFormRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.Deposit;
import ru.taltavia.faktura.multibank.model.DepositCloseForm;
import ru.taltavia.faktura.multibank.model.DepositCloseFormAccount;
import ru.taltavia.faktura.multibank.model.DepositCloseServiceForm;
import ru.taltavia.faktura.multibank.model.Reason;
import ru.taltavia.faktura.multibank.model.forms.AccountsRequestHelper;
import ru.taltavia.faktura.multibank.model.forms.Callable;
import ru.taltavia.faktura.multibank.model.forms.ComboboxControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuHelper;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuLayout;
import ru.taltavia.faktura.multibank.util.ValidatorUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.request.Request;

public class DepositCloseFragment extends FormFragment implements AccountsRequestHelper.Host, SearchItemFragment.Host, View.OnClickListener {
    private AccountsRequestHelper accountsRequestHelper;
    /**
     * Key prefixes are joined with the currency code, so each account section gets its own
     * controls, e.g. innerTo followed by the code; getServiceForm finds them by the same
     * concatenation.
     */
    private static final String USER = "user";
    private static final String INNER_TO = "innerTo";
    private static final String OTHER_TO = "otherTo";
    private static final String USER_BANK = "userBank";
    private static final String USER_TO = "userTo";
    private Deposit deposit;
    /**
     * Close form from the server or from saved state; while it is null, createForm throws
     * NoValidFormException.
     */
    private DepositCloseForm closeForm;
    /**
     * Set only when the form lists reasons; getServiceForm checks reason for null to decide
     * whether to send reason data.
     */
    private ValidateControl reason;
    private ValidateControl reasonComment;
    private View calculator;
    private TextView attentionText;

    @Override
    protected void requestData(Bundle savedInstanceState) {
        calculator = viewsState.getContent().findViewById(R.id.calculator);
        calculator.setOnClickListener(this);
        attentionText = (TextView) viewsState.getContent().findViewById(R.id.attention_text);
        viewsState.setBtnText(R.string.close_the_deposit);

        // deposit supplies the id for both requests and for the calculator screen, as well as the
        // title text.
        deposit = DepositDetailFragment.getDeposit(getArguments());

        accountsRequestHelper = new AccountsRequestHelper(this, savedInstanceState);

        // форму запрашиваем, только если её нет в сохранённом состоянии
        if (savedInstanceState == null || (closeForm = savedInstanceState.getParcelable("saved_bundle_data")) == null) {
            sendRequest(new DepositCloseFormRequest(deposit.getId()).addListener(new FormRequestListener(this)));
        }
        // Runs whether or not the form was restored. A restored form gets built through
        // accountsLoaded, which calls checkForm once the accounts are known.
        accountsRequestHelper.checkAccounts();
    }

    @Override
    public void setTitle() {
        setTitles(getString(R.string.close_the_deposit_name, deposit.getProductName()), deposit.getShortHint());
    }

    @Override
    protected void createForm() throws NoPayAccountsException, NoValidFormException {
        if (closeForm == null) {
            throw new NoValidFormException(getString(R.string.to_close_deposit_contact_your_bank));
        }

        DrawerMenuLayout menuLayout = getDrawerMenu();
        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        // Missing bank settings count as false, so the account textboxes then get no account20only
        // restriction.
        boolean account20only = (bankSettings != null) && bankSettings.account20only();
        // The calculator link is shown only when the form allows a calculation.
        calculator.setVisibility(!closeForm.isCalcAvailable() ? View.GONE : View.VISIBLE);
        // The warning depends on whether the term has ended: expired deposits warn that the payout
        // may differ, others say the closing date has not come yet.
        attentionText.setText(closeForm.isExpired() ? R.string.amount_at_closing_may_be_different_from_deposit : R.string.date_of_closure_has_not_come_yet);

        formLayout.addColorTitle(R.string.transfer_money);
        formLayout.addDividerThin();

        // One section per currency account of the deposit; every control key below includes that
        // account's currencyCode.
        for (DepositCloseFormAccount account : closeForm.getAccounts()) {
            String currencyCode = account.getCurrencyCode();
            final Field debetField = Field.newCombobox(R.string.transfer_from_account, true);
            // The source control is preset to this deposit account, so the user only picks where
            // the money goes.
            formLayout.addAccountsControl(debetField, this).setChosenProduct(account).hideErrorHard().setBigTitle();
            // Keyed by the bare currency code; getServiceForm reads the chosen kind back through
            // that same key.
            final Field bankKindField = Field.newCombobox(currencyCode, R.string.transfer_to_account, null, true, null);
            final ComboboxControl bankKindCombobox = formLayout.addCombobox(bankKindField);
            bankKindCombobox.setBigTitle();

            // The payee name is added only when a drawer menu can supply the user name. Otherwise
            // no USER control exists, and setControlVisibility skips it.
            if (menuLayout != null) {
                Field payee = Field.newTextbox(USER + currencyCode, R.string.detail_payee, menuLayout.getUserName(), true);
                formLayout.addTextbox(payee);
            }

            // Each item's value is the enum constant name, which the callbacks pass to
            // BankKind.getKind to get the kind back.
            List<SelectItem> banks = new ArrayList<>(3);
            for (DepositCloseFormAccount.Bank bank : account.getBanks()) {
                banks.add(new SelectItem(bank.getKind().name(), bank.getName(getContext())));
                // Controls for every offered kind are created up front; selection later only shows
                // or hides them.
                switch (bank.getKind()) {
                    case OWN:
                        Field innerTo = Field.newCombobox(INNER_TO + currencyCode, R.string.choose_account, bank.getToAccounts(), true, null);
                        formLayout.addAccountsControl(innerTo, this);
                        break;
                    case OTHER:
                        // Prefilled with the account the server gives; the last flag passed is the
                        // negation of isCanChangeAccount.
                        Field otherTo = Field.newAccountTextboxField(getContext(), OTHER_TO + currencyCode, R.string.account_recipient, bank.getToAccount(), account20only, true, !bank.isCanChangeAccount());
                        formLayout.addTextbox(otherTo);
                        break;
                    case USER_INPUT:
                        // For a free-form transfer the user types the bank through an autocomplete
                        // control, with the account number in a separate textbox below.
                        Field bankControl = Field.newTextbox(USER_BANK + currencyCode, R.string.account_props_bank, R.string.bank_hint, null, false, false, true);
                        formLayout.addAutoComplete(bankControl, this);
                        Field userInput = Field.newAccountTextboxField(getContext(), USER_TO + currencyCode, R.string.account_recipient, null, account20only, true, false);
                        formLayout.addAccountTextbox(userInput, account20only);
                        break;
                }
            }
            // The kinds list is loaded only after the loop, once every bank of this account has
            // been added.
            bankKindCombobox.validateLoadedData(banks);
            // Runs on each selection of a kind and shows only that kind's controls. For example,
            // OTHER shows the payee and the otherTo textbox and hides the rest. A null or
            // unrecognised kind hides all five.
            bankKindCombobox.setCallable(new Callable() {
                @Override
                public void methodToPass() {
                    DepositCloseFormAccount.Bank.BankKind kind = DepositCloseFormAccount.Bank.BankKind.getKind(bankKindCombobox.getValue());
                    int userVisibility, innerVisibility, otherVisibility, userBankVisibility, userToVisibility;
                    // All five start hidden, so any control a case leaves unset stays gone.
                    userVisibility = innerVisibility = otherVisibility = userBankVisibility = userToVisibility = View.GONE;
                    if (kind != null) {
                        switch (kind) {
                            case OWN:
                                userVisibility = View.GONE;
                                innerVisibility = View.VISIBLE;
                                otherVisibility = View.GONE;
                                userBankVisibility = View.GONE;
                                userToVisibility = View.GONE;
                                break;
                            case OTHER:
                                userVisibility = View.VISIBLE;
                                otherVisibility = View.VISIBLE;
                                userBankVisibility = View.GONE;
                                userToVisibility = View.GONE;
                                break;
                            case USER_INPUT:
                                userVisibility = View.VISIBLE;
                                otherVisibility = View.GONE;
                                userBankVisibility = View.VISIBLE;
                                userToVisibility = View.VISIBLE;
                                break;
                        }
                    }
                    // The lookup returns null for controls this section never created, e.g.
                    // innerTo when OWN was not offered, and setControlVisibility ignores them.
                    setControlVisibility(formLayout.getValidateControl(USER + currencyCode), userVisibility);
                    setControlVisibility(formLayout.getValidateControl(INNER_TO + currencyCode), innerVisibility);
                    setControlVisibility(formLayout.getValidateControl(OTHER_TO + currencyCode), otherVisibility);
                    setControlVisibility(formLayout.getValidateControl(USER_BANK + currencyCode), userBankVisibility);
                    setControlVisibility(formLayout.getValidateControl(USER_TO + currencyCode), userToVisibility);
                }
            });

            formLayout.addDivider();
        }

        // Reason controls exist only when the form lists at least one reason; otherwise reason
        // stays null.
        if (closeForm.getReasons() != null && !closeForm.getReasons().isEmpty()) {
            List<SelectItem> reasons = new ArrayList<>(closeForm.getReasons().size());
            for (Reason reason : closeForm.getReasons()) {
                reasons.add(new SelectItem(reason.getId(), reason.getName()));
            }
            Field close = Field.newCombobox(null, R.string.the_reason_for_closing, reasons, true, null);
            reason = formLayout.addCombobox(close);
            Field reasonComment = Field.newTextbox(null, R.string.reason_comment, R.string.empty, null, false, false, true);
            // The free-text comment must pass the name-pattern validator before the form can be
            // sent.
            reasonComment.addValidator(ValidatorUtils.getNamePatternValidator(getContext()));
            this.reasonComment = formLayout.addTextbox(reasonComment);
            // The comment field is shown only for a reason whose isNeedClarify is true. No
            // selection or an unknown id hides it.
            reason.setCallable(new Callable() {
                @Override
                public void methodToPass() {
                    Reason reason = closeForm.getReason(DepositCloseFragment.this.reason.getValue());
                    setControlVisibility(DepositCloseFragment.this.reasonComment,
                            reason != null && reason.isNeedClarify() ? View.VISIBLE : View.GONE);
                }
            });
        }

        // The agreement text from the form is always the last item in the layout.
        formLayout.addHtmlText(closeForm.getAgreement());
    }

    @Override
    public void onClick(View view) {
        // The only click listener set here is on the calculator link, so every click opens the
        // calculator for this deposit.
        innerClick(DepositCloseCalculatorFragment.newInstance(deposit.getId()));
    }

    private void setControlVisibility(ValidateControl control, int visibility) {
        // Null-tolerant so callers can pass lookups for keys that were never added.
        if (control != null) {
            control.setVisibility(visibility);
        }
    }

    @Override
    protected Request createRequest() {
        return new CloseDepositRequest(deposit.getId(), getServiceForm());
    }

    protected DepositCloseServiceForm getServiceForm() {
        // Starts from the service form carried in closeForm and fills in what the user chose in
        // the controls.
        DepositCloseServiceForm sendProps = closeForm.getServiceForm();
        if (reason != null) {
            // The comment is sent only while its field is visible, so text typed before switching
            // to a reason that needs none is dropped.
            sendProps.setReasonId(reason.getValue(), reasonComment.isVisible() ? reasonComment.getValue() : null);
        }

        List<DepositCloseServiceForm.Account> accounts = sendProps.getAccounts();
        if (accounts != null && !accounts.isEmpty()) {
            for (DepositCloseServiceForm.Account account : accounts) {
                String currencyCode = account.getCurrencyCode();
                // The kind combobox is keyed by the currency code alone, matching how createForm
                // added it.
                ValidateControl bankControl = formLayout.getValidateControl(currencyCode);
                DepositCloseFormAccount.Bank.BankKind kind = DepositCloseFormAccount.Bank.BankKind.getKind(bankControl.getValue());
                // The kind is stored even when it is null, and in that case no destination account
                // is filled in.
                account.setBankKind(kind);
                if (kind != null) {
                    ValidateControl toAccount;
                    switch (kind) {
                        case OTHER:
                            toAccount = formLayout.getValidateControl(OTHER_TO + currencyCode);
                            if (toAccount != null) {
                                account.setAccount(toAccount.getValue());
                            }
                            break;
                        case OWN:
                            toAccount = formLayout.getValidateControl(INNER_TO + currencyCode);
                            if (toAccount != null) {
                                account.setAccount(toAccount.getValue());
                            }
                            break;
                        case USER_INPUT:
                            ValidateControl bankControl2 = formLayout.getValidateControl(USER_BANK + currencyCode);
                            toAccount = formLayout.getValidateControl(USER_TO + currencyCode);
                            // USER_INPUT needs both the bank and the account; if either control is
                            // missing, neither value is set.
                            if (bankControl2 != null && toAccount != null) {
                                account.setUserAccount(bankControl2.getValue(), toAccount.getValue());
                            }
                            break;
                    }
                }
            }
        }
        return sendProps;
    }

    @Override
    public void accountsLoaded(int errorMsgId) {
        // Zero means no error, and the form is built. Any other value is a message id, shown in
        // place of the form with the submit button hidden.
        if (errorMsgId == 0) {
            checkForm();
        } else {
            viewsState.setEmptyShow(errorMsgId);
            viewsState.setEmptyImage(R.drawable.empty_payments);
            viewsState.setBtnHide();
        }
    }

    @Override
    public AccountsRequestHelper getAccountsRequestHelper() {
        return accountsRequestHelper;
    }

    @Override
    public String getConfirmMessage() {
        return getString(R.string.application_complete, getString(R.string.application_complete_go_to));
    }

    @Override
    public String getClickableSpanText() {
        // The link text appears only when the documents menu item has a positive order;
        // onSpanClick then selects that item in the drawer.
        return DrawerMenuHelper.DOCS_ORDER > 0 ? getString(R.string.application_complete_go_to) : null;
    }

    @Override
    public void onSpanClick() {
        DrawerMenuLayout menuLayout = getDrawerMenu();
        if (menuLayout != null) {
            menuLayout.setSelectedItem(DrawerMenuHelper.DOCS_ORDER);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that requestData reads, so a recreated fragment skips the form
        // request.
        outState.putParcelable("saved_bundle_data", closeForm);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_close_deposit", null);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_deposit_close_form;
    }

    protected static class FormRequestListener extends InsteadOfContentRequestListener<DepositCloseFragment> {

        FormRequestListener(DepositCloseFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // If the key is absent, closeForm becomes null and createForm rejects it; otherwise
            // the form is built from the new data.
            fragment.closeForm = bundle.getParcelable("json/depositCloseForm");
            fragment.checkForm();
        }
    }
}
