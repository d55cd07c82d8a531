/*
 * Shows and submits a form for issuing a virtual card. requestData loads the form description with
 * VCardIssueFormRequest, unless one was restored from saved state, and starts the account check
 * through AccountsRequestHelper. Both the form response and the account callback call checkForm,
 * which goes on only when the accounts loaded successfully. createForm then builds the controls
 * from the form. Changing the amount requests a commission whose result fills the read-only
 * commission and total fields, and the button submits the request built by createRequest. The bank
 * id always comes from the card product argument if present, otherwise from the selected bank.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.VCardIssueFormRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.VCardIssueRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.AdditionalFieldForCombobox;
import ru.taltavia.faktura.multibank.model.CardProduct;
import ru.taltavia.faktura.multibank.model.Commission;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.VCardIssueForm;
import ru.taltavia.faktura.multibank.model.forms.AccountsControl;
import ru.taltavia.faktura.multibank.model.forms.AccountsRequestHelper;
import ru.taltavia.faktura.multibank.model.forms.Callable;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuHelper;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuLayout;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.request.Request;

@SuppressWarnings("ConstantConditions")
public class VCardIssueFormFragment extends FormFragment implements AccountsRequestHelper.Host, CompoundButton.OnCheckedChangeListener, Callable, TextView.OnEditorActionListener {

    /**
     * Value of the extra "open new account" combobox entry; createRequest compares the attach-to
     * control's value with it to set the open-new-account flag of the issue request.
     */
    private static final String EMPTY_VALUE = "-1";
    private static final String SAVED_FORM = "saved_form";

    private CardProduct cardProduct;
    private VCardIssueForm form;
    /**
     * Last commission shown, kept so that onFormCreated can redisplay it instead of requesting it
     * again.
     */
    private Commission commission;
    private AccountsControl accountControl;
    private AccountsControl accountForDebitingControl;
    private TextboxControl amountControl;
    private TextboxControl commissionAmount;
    private TextboxControl totalAmount;

    private AccountsRequestHelper accountsHelper;

    private static final String CARD_PRODUCT = "card_product";

    /**
     * The card product travels as a parcelable argument; its bank id is preferred over
     * BanksHelper's selected bank in every request this fragment sends.
     */
    public static Fragment newInstance(CardProduct cardProduct) {
        Fragment fragment = new VCardIssueFormFragment();

        final Bundle args = new Bundle();
        args.putParcelable(CARD_PRODUCT, cardProduct);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments cardProduct stays null and every bank id lookup falls back to
        // BanksHelper.getSelectedBankId().
        final Bundle args = getArguments();
        if (args != null) {
            cardProduct = args.getParcelable(CARD_PRODUCT);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void setTitle() {
        setTitle(R.string.virtual_card);
    }

    @Override
    protected void requestData(Bundle savedInstance) {
        // The helper is given savedInstance so it can work from restored state; it reports back
        // through accountsLoaded.
        accountsHelper = new AccountsRequestHelper(this, savedInstance);

        // The button stays disabled until the agreement checkbox is checked, see onCheckedChanged.
        viewsState.getBtn().setEnabled(false);
        viewsState.setBtnText(R.string.virtual_card_issue);

        // A form restored by onSaveInstanceState makes the network request below unnecessary.
        if (savedInstance != null) {
            form = savedInstance.getParcelable(SAVED_FORM);
        }

        if (form == null) {
            final long bankId = cardProduct != null ? cardProduct.getBankId() : BanksHelper.getSelectedBankId();
            sendRequest(new VCardIssueFormRequest(bankId)
                    .addListener(new OpenFormRequestListener(this)));
        }

        // Runs whether or not the form request was sent, so accounts are checked on every call.
        accountsHelper.checkAccounts();
    }

    @Override
    protected boolean checkForm() {
        // Short-circuits: super.checkForm runs only after the accounts helper reports success, so
        // whichever of the two callbacks finishes last lets the form proceed.
        return accountsHelper.isAccountLoadedSuccessfully() && super.checkForm();
    }

    @Override
    protected void createForm() throws NoPayAccountsException, NoValidFormException {
        // A missing or invalid form aborts form creation with a message telling the user to
        // contact the bank.
        if (form == null || !form.isValid()) {
            throw new NoValidFormException(getString(R.string.to_issue_virtual_card_contact_your_bank));
        }

        // The "open new account" entry is offered only when the form enables it; otherwise no
        // extra entry is passed.
        final AdditionalFieldForCombobox additionalField = form.isOpenAccountEnabled()
                ? new AdditionalFieldForCombobox(EMPTY_VALUE, getString(R.string.open_new_account)) : null;

        final Field field = Field.newCombobox(null, R.string.virtual_card_attach_to,
                        form.getAccounts(), true, null);
        accountControl = formLayout.addAccountsControl(field, this, additionalField, false);
        accountControl.setBigTitle();

        amountControl = formLayout.addTextbox(Field.newTextbox(null, R.string.virtual_card_add_funds, R.string.empty, null,
                        true, true, true));
        amountControl.setCurrency(Currency.RUB);

        // With a static entry amount the field is fixed to the minimum sum and gets no validators
        // or callable, so the commission is requested only once, from onFormCreated.
        if (form.hasStaticEntryAmount()) {
            amountControl.setReadOnly(true);
            amountControl.setNewDefValue(String.valueOf(form.getMinSum()));
        } else {
            formLayout.setWithHardRequestFocus(true);
            amountControl.getEditText().setOnEditorActionListener(this);
            amountControl.addValidator(Validator.SUM_VALIDATOR);
            // Each limit is optional; a null bound adds no validator for that side.
            if (form.getMinSum() != null) {
                amountControl.addValidator(Validator.minValue(form.getMinSum().doubleValue()));
            }
            if (form.getMaxSum() != null) {
                amountControl.addValidator(Validator.maxValue(form.getMaxSum().doubleValue()));
            }
            amountControl.setErrorHint(StringUtils.generateFromToAmountsWithDash(getContext(),
                    form.getMinSum(), Currency.RUB, form.getMaxSum(), Currency.RUB));
            // Registers this fragment as the Callable, which is how the amount control reaches
            // methodToPass.
            amountControl.setCallable(this);
        }

        formLayout.addToLayout(UiUtils.getSpace(getContext(), Metrics.EDGE_MARGIN));

        commissionAmount = formLayout.addTextbox(Field.newTextbox(null, R.string.virtual_card_commission, R.string.empty, null,
                        true, true, true).setReadOnly(true));

        totalAmount = formLayout.addTextbox(Field.newTextbox(null, R.string.virtual_card_total, R.string.empty, null,
                        true, true, true).setReadOnly(true));

        accountForDebitingControl = formLayout.addAccountsControl(Field.newCombobox(null, R.string.virtual_card_debit_from,
                        form.getAccountsForDebiting(), true, null), this, null, true);
        accountForDebitingControl.setBigTitle();

        // The form's own agreement text wins; an empty or null one falls back to the bundled
        // string.
        String agreement = !TextUtils.isEmpty(form.getAgreement()) ? form.getAgreement() :
                getString(R.string.virtual_card_agreement);
        formLayout.addCheckbox(Field.newAgreement(agreement, null), this)
                .setListener(this);

        ((TextView) ((ScrollView) viewsState.getContent().findViewById(R.id.scroll))
                .findViewById(R.id.bottom_block))
                .setText(R.string.virtual_card_props_2);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The submit button is enabled exactly while the agreement is checked.
        viewsState.getBtn().setEnabled(isChecked);
    }

    @Override
    protected void onFormCreated() {
        UiUtils.setInfoBlock(form != null ? form.getInfoBlock() : null, (ScrollView) viewsState.getContent().findViewById(R.id.scroll));

        // A commission kept from earlier is shown again; otherwise one is requested for the
        // current amount.
        if (commission == null) {
            methodToPass();
        } else {
            showDpCommission(commission);
        }
    }

    @Override
    public void methodToPass() {
        // Skipped while the layout is updating.
        if (formLayout.isUpdating()) return;
        // Clears both fields first, so values from an earlier amount do not stay visible while the
        // request runs or after the amount turns invalid.
        showDpCommission(null);
        // No request is sent for an empty or unparseable amount or one that fails its validators,
        // for example an amount below the form's minimum.
        if (amountControl.getDoubleValue() == null || !amountControl.validate()) return;
        final String amount = amountControl.getValue();
        final long bankId = cardProduct != null ? cardProduct.getBankId() : BanksHelper.getSelectedBankId();
        final VCardIssueRequest request = VCardIssueRequest.getCommission(amount, bankId);
        request.addListener(new CommissionListener(this));
        sendRequest(request);
    }

    /**
     * A null commission is replaced by an empty Commission so the fields are still reset; the
     * result is stored in this.commission.
     */
    private void showDpCommission(Commission commission) {
        if (commission == null) {
            commission = new Commission(null);
        }
        commissionAmount.setNewDefValue(String.valueOf(commission.getCommissionAmount()));
        commissionAmount.setCurrency(commission.getCommissionCurrency());

        totalAmount.setNewDefValue(String.valueOf(commission.getTotalAmount()));
        totalAmount.setCurrency(commission.getTotalCurrency());

        this.commission = commission;
    }

    @Override
    public void onBtnClick() {
        // Nothing happens unless the whole form validates.
        if (!validate()) return;

        // While the amount field has focus the first click only moves focus away from it, and a
        // second click sends the request.
        if (amountControl.getEditText().isFocused()) {
            formLayout.requestFocus();
        } else {
            sendActionRequest();
        }
    }

    @Override
    protected Request createRequest() {
        final Account account = accountControl.getAccount();
        final Account debitAccount = accountForDebitingControl.getAccount();
        // The debit account id is null when no debit account is selected.
        Long debitAccountId = accountForDebitingControl == null || debitAccount == null ? null : debitAccount.getId();

        final long bankId = cardProduct != null ? cardProduct.getBankId() : BanksHelper.getSelectedBankId();
        // When "open new account" was chosen the EMPTY_VALUE comparison sets the flag, and the
        // account id is null if the control returns no account.
        return VCardIssueRequest.issue(account != null ? account.getId() : null, amountControl.getValue(),
                commissionAmount.getValue(), totalAmount.getValue(), debitAccountId,
                EMPTY_VALUE.equals(accountControl.getValue()), bankId);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the key event to the default editor handling after the keyboard
        // is hidden and focus is moved.
        UiUtils.hideKeyboard(getActivity());
        formLayout.requestFocus();
        return false;
    }

    @Override
    public AccountsRequestHelper getAccountsRequestHelper() {
        return accountsHelper;
    }

    @Override
    public void accountsLoaded(int errorMsgId) {
        // 0 means the accounts were loaded successfully
        if (errorMsgId == 0) {
            // 0 lets checkForm continue; any other value is a string id shown as an empty state
            // with an image, and the button is hidden.
            checkForm();
        } else {
            viewsState.setEmptyShow(errorMsgId);
            viewsState.setEmptyImage(R.drawable.empty_payments);
            viewsState.setBtnHide();
        }
    }

    @Override
    public String getConfirmMessage() {
        return getString(R.string.application_complete, getString(R.string.application_complete_go_to));
    }

    @Override
    public String getClickableSpanText() {
        // The clickable part of the confirmation exists only when the documents drawer item has a
        // positive order; onSpanClick selects that same item.
        return DrawerMenuHelper.DOCS_ORDER > 0 ? getString(R.string.application_complete_go_to) : null;
    }

    @Override
    public void onSpanClick() {
        DrawerMenuLayout drawerMenuLayout = getDrawerMenu();
        if (drawerMenuLayout != null) {
            drawerMenuLayout.setSelectedItem(DrawerMenuHelper.DOCS_ORDER);
        }
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_card_virtual_issue", null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the form lets requestData restore it and skip the form request after recreation.
        outState.putParcelable(SAVED_FORM, form);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_pay_form;
    }

    /**
     * Handles the form response: stores the parsed form under its bundle key and calls checkForm,
     * which also waits for the accounts.
     */
    protected static class OpenFormRequestListener extends InsteadOfContentRequestListener<VCardIssueFormFragment> {
        OpenFormRequestListener(VCardIssueFormFragment dataFragment) {
            super(dataFragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            fragment.form = bundle.getParcelable("json/vCardIssueForm");
            fragment.checkForm();
        }
    }

    /**
     * Handles the commission response by passing the parsed commission to showDpCommission; a
     * missing one resets the fields to an empty Commission.
     */
    protected static class CommissionListener extends OverContentRequestListener<VCardIssueFormFragment> {
        CommissionListener(VCardIssueFormFragment dataFragment) {
            super(dataFragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            fragment.showDpCommission(bundle.getParcelable("json/vCardIssueCommission"));
        }
    }
}
