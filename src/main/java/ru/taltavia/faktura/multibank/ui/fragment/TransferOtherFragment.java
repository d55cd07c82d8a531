/*
 * Builds and submits a transfer-order form in one of four Section modes, picked from the mode name
 * that the newInstance factories store in the arguments. requestData fetches or restores the bank
 * or VAT list the mode needs; the listeners store that list and call checkForm, and createForm
 * lays out the mode's controls through formLayout. changeItem then reacts to combobox picks. In
 * the own-bank mode, a complete recipient account number schedules a lookup on handler after one
 * second, and its reply fills in the masked payee name. createRequest turns the form into a full
 * transfer request or a plain pay-order request, depending on the bank settings.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetNdsValues;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetNetworkBanksRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetUserByAccountNumber;
import ru.taltavia.faktura.multibank.api.datadroid.request.PayOrderRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.TransferToOtherAccountRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.model.BankInfo;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.Order;
import ru.taltavia.faktura.multibank.model.OrderForm;
import ru.taltavia.faktura.multibank.model.SelectItemWithBic;
import ru.taltavia.faktura.multibank.model.forms.AccountComboboxType;
import ru.taltavia.faktura.multibank.model.forms.AccountFieldWithType;
import ru.taltavia.faktura.multibank.model.forms.ComboboxControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.ValidatorUtils;
import ru.taltavia.faktura.multibank.util.ViewUtilsKt;
import ru.taltavia.faktura.network.request.Request;

/**
 * Acts as its own ComboboxControl change callback, so every combobox it registers reports to
 * changeItem, which tells them apart by view id.
 */
public class TransferOtherFragment extends SearchRequisitesFragment implements ComboboxControl.ChangeItemCalback {

    /**
     * Key of the amount textbox, read by getAmountControl and by createRequest for the pay-order
     * request.
     */
    private static final String AMOUNT = "amount";
    /**
     * Bundle keys for the bank and VAT lists that onSaveInstanceState keeps and requestData
     * restores.
     */
    private static final String BANKS_DATA = "banks_data";
    private static final String FROM = "from";
    private static final String NDS_DATA = "nds_data";
    private static final String PAYEE_BANK_ID = "payeeBankId";
    private static final String PAYEE_NAME = "payeeName";
    /**
     * Maximum recipient name length, enforced by a validator in getRecipientPrefixField.
     */
    private static final int PAYEE_NAME_MAX_LENGTH = 160;
    /**
     * Shared by the purpose combobox and the free-text purpose memo in the account-number forms.
     */
    private static final String PURPOSE = "purpose";
    private static final String PURPOSE_CODE = "purposeCode";
    /**
     * Maximum length of the free-text purpose memo.
     */
    private static final int PURPOSE_MAX_LENGTH = 210;
    private static final String REPAYMENT_AMOUNT = "repaymentAmount";
    private static final String SECTION_MODE = "section_mode";
    /**
     * Delay in milliseconds between a complete account number and the payee lookup; an incomplete
     * number entered in the meantime cancels the pending lookup.
     */
    private static final int TIME_DELAY_REQUEST = 1000;
    /**
     * View id of the bank combobox; stays 0 when the bank is shown as an autocomplete field
     * instead.
     */
    private int bankBicId;
    /**
     * Banks for the own-bank mode, filled by BanksRequestListener or restored from saved state;
     * showBankField may insert a placeholder at index 0.
     */
    protected ArrayList<SelectItem> banks;
    private boolean isAccount20only;
    /**
     * True when the last account number seen had 20 or 25 characters; it gates the bank-change
     * lookup in changeItem.
     */
    private boolean isAccountNumberDone = false;
    /**
     * Account number of the last scheduled lookup, read by runnable at the moment it fires.
     */
    private String accountNumber = "";
    private boolean isNeedShowMaskedAccountName;
    private boolean isReadOnly;
    /**
     * VAT options for the organization mode; getNdsField may insert a placeholder at index 0.
     */
    private ArrayList<SelectItem> nds;
    /**
     * Bank value that last triggered a lookup from changeItem, so picking the same bank again
     * sends nothing.
     */
    private String lastBic = "";
    private ComboboxControl purposeCodeCombo;
    private TextboxControl amountOfRecovery;
    /**
     * Generated view ids that let changeItem recognise the purpose combobox and find the memo
     * textbox.
     */
    private int purposeComboId;
    private int purposeId;
    private TextboxControl recipientView;
    /**
     * Payee lookup posted by accountNumberChanged; it is created in onViewCreated and removed from
     * handler in onDestroyView.
     */
    private Runnable runnable;
    private Section section;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Bank preselected by showBankField; its BIC is the fallback in getBicFromControl when no bank
     * combobox exists.
     */
    private SelectItem toBank;

    /**
     * Maps an order type to a mode; every type other than the three listed, TRANSFER_ORG included,
     * opens the organization mode.
     */
    public static Fragment newInstance(Order.Type type) {
        switch (type) {
            case TRANSFER_OWN_OTHER_BANK:
                return newInstance(Section.OWN_ACC_OTHER_BANK);

            case TRANSFER_OTHER_INSIDE_BANK:
                return newInstance(Section.OTHER_ACC_OWN_BANK);

            case TRANSFER_OTHER_BANK_ACCOUNT:
                return newInstance(Section.OTHER_ACC_OTHER_BANK);

            default:
                return newInstance(Section.ORG_OTHER_BANK);
        }
    }

    /**
     * Inverse of newInstance(Order.Type). ORG_OTHER_BANK maps to TRANSFER_ORG, so TRANSFER_ORG
     * comes back as TRANSFER_ORG. The mode is read from the arguments on each call, so this works
     * before requestData sets section.
     */
    @Override
    protected Order.Type getOrderType() {
        switch (Section.fromArgs(getArguments())) {
            case OWN_ACC_OTHER_BANK:
                return Order.Type.TRANSFER_OWN_OTHER_BANK;

            case OTHER_ACC_OWN_BANK:
                return Order.Type.TRANSFER_OTHER_INSIDE_BANK;

            case OTHER_ACC_OTHER_BANK:
                return Order.Type.TRANSFER_OTHER_BANK_ACCOUNT;

            default:
                return Order.Type.TRANSFER_ORG;
        }
    }

    public static Fragment newInstance(Section section) {
        Fragment fragment = new TransferOtherFragment();

        Bundle bundle = new Bundle();

        // Section.fromArgs reads this name back with valueOf.
        bundle.putString(SECTION_MODE, section.name());
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Returns null when both ownAccount and ownBank are true, the only pair with no mode; for
     * example, (false, true) gives OTHER_ACC_OWN_BANK and (false, false) gives
     * OTHER_ACC_OTHER_BANK. The organization mode cannot be reached from here.
     */
    public static Fragment newInstance(boolean ownAccount, boolean ownBank) {
        Section section = null;

        if (ownAccount) {
            if (!ownBank) {
                section = Section.OWN_ACC_OTHER_BANK;
            }
        } else if (ownBank) {
            section = Section.OTHER_ACC_OWN_BANK;
        } else {
            section = Section.OTHER_ACC_OTHER_BANK;
        }

        if (section == null) {
            return null;
        }

        return newInstance(section);
    }

    @Override
    protected boolean hasCommissionType() {
        return Session.getInstance().isMW();
    }

    @Override
    protected TextboxControl getAmountControl() {
        return (TextboxControl) formLayout.getValidateControl(AMOUNT);
    }

    @Override
    protected void requestData(Bundle savedInstanceState) {
        // section is set here and is read by getTitleName, createForm and the list builders, so
        // they depend on this step having run first.
        section = Section.fromArgs(getArguments());

        viewsState.setBtnText(R.string.btn_transfer);
        if (section == Section.OTHER_ACC_OWN_BANK) {
            // The assignment inside the condition restores banks from saved state; the network
            // request is sent only when there is no saved state or the saved list is absent.
            if (savedInstanceState == null
                    || (banks = savedInstanceState.getParcelableArrayList(BANKS_DATA)) == null) {
                sendRequest(new GetNetworkBanksRequest().addListener(
                        new TransferOtherFragment.BanksRequestListener(this)));
            }
        }

        if (section == Section.ORG_OTHER_BANK) {
            // Same restore-or-request pattern for the VAT list, used only by the organization
            // form.
            if (savedInstanceState == null || (nds = savedInstanceState.
                    getParcelableArrayList(NDS_DATA)) == null) {
                sendRequest(new GetNdsValues().addListener(new VatRequestListener(this)));
            }
        }

        super.requestData(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getBicFromControl reads from getView when the lookup runs, and accountNumber is read at
        // run time rather than when the lambda is built.
        runnable = () -> sendRequest(new GetUserByAccountNumber(accountNumber, getBicFromControl())
                .addListener(new TransferOtherFragment.UserNameByAccountNumberListener(this)));
    }

    @Override
    public void onDestroyView() {
        // Drops a pending lookup so it cannot run after the view it reads from is gone.
        handler.removeCallbacks(runnable);
        super.onDestroyView();
    }

    @Override
    public String getTitleName() {
        // Uses section, which requestData sets.
        return getString(section.title);
    }

    @Override
    protected void createForm() throws NoPayAccountsException {
        BankSettings bank = BanksHelper.getSelectedBankSettings();
        // The form is read-only when there are no bank settings or when they hide other transfers;
        // under the same condition createRequest falls back to a pay-order request.
        isReadOnly = bank == null || !bank.isShowOtherTransfers();
        isAccount20only = bank != null && bank.account20only();

        // Both other-bank modes share one builder, which branches on section only for the
        // income-type code fields.
        switch (section) {
            case OWN_ACC_OTHER_BANK:
            case OTHER_ACC_OTHER_BANK:
                createOtherBankTransferForm();
                break;
            case OTHER_ACC_OWN_BANK:
                createOwnBankTransferForm();
                break;
            case ORG_OTHER_BANK:
                createOrganizationForm();
                break;
            default:
                break;
        }
    }

    /**
     * Lays out the source account, recipient account, recipient name, bank, the income-type code
     * fields (other-account mode only), a purpose combobox with a hidden memo, and the amount.
     */
    private void createOtherBankTransferForm() throws NoPayAccountsException {
        AccountFieldWithType field = Field.newCombobox(FROM, R.string.payment_from, AccountComboboxType.P_B_OTH,
                orderForm == null ? null : orderForm.getFrom(), order != null);
        accountsControl = formLayout.addAccountsControl(field, this);
        accountsControl.setBigTitle();

        formLayout.addTitle(R.string.payment_to);
        formLayout.addAccountTextbox(getAccountField(
                orderForm == null ? null : orderForm.getToAccNumber(), isReadOnly, isAccount20only),
                isAccount20only);
        addRecipientView();

        showBankField();
        if (section == Section.OTHER_ACC_OTHER_BANK) {
            addPurposeCodeViews();
        }

        // The id is generated before the combobox exists, so setIdIfViewNotNull can assign it once
        // the control is added.
        purposeComboId = View.generateViewId();
        ComboboxControl purposeComboboxControl = formLayout
                .addCombobox(Field.newCombobox(PURPOSE, R.string.payment_purpose,
                        getPurposeList(), false, null))
                .setChangeItemCalback(this);

        // A saved purpose preselects the item whose name matches it, or the last item (other
        // purpose) when it matches none; see getValuePurposeCombo.
        if (orderForm != null && orderForm.getPurpose() != null && !orderForm.getPurpose().isEmpty()) {
            purposeComboboxControl.setNewDefValue(getValuePurposeCombo(orderForm.getPurpose()));
        }

        setIdIfViewNotNull(purposeComboboxControl, purposeComboId);

        TextboxControl purposeTextbox = (formLayout.addTextbox(Field.newMemo(PURPOSE, R.string.payment_purpose,
                PURPOSE_MAX_LENGTH, false, orderForm == null ? null : orderForm.getPurpose())
                .setReadOnly(isReadOnly)));

        purposeId = View.generateViewId();
        setIdIfViewNotNull(purposeTextbox, purposeId);

        // The memo starts hidden and changeItem reveals it only for the other-purpose choice.
        ViewUtilsKt.setVisibility(purposeTextbox, false, true);

        // A saved free-text purpose shows the memo at once, filled with that text.
        if (isHaveCustomValuePurposeCombo(orderForm)) {
            purposeTextbox.setVisibility(View.VISIBLE);
            purposeTextbox.setValue(orderForm.getPurpose());
        }

        formLayout.addTextbox(Field.newTextbox(AMOUNT, R.string.payment_sum, R.string.empty,
                orderForm == null ? null : orderForm.getSumS(), true, true, true),
                this).setTag("amountForCrossService");
    }

    /**
     * Unlike the other-bank form, the bank field comes before the recipient name, and the
     * income-type code fields are always offered when the bank enables them.
     */
    private void createOwnBankTransferForm() throws NoPayAccountsException {
        AccountFieldWithType field = Field.newCombobox(FROM, R.string.payment_from,
                AccountComboboxType.P_B_OWN,
                orderForm == null ? null : orderForm.getFrom(), order != null);
        accountsControl = formLayout.addAccountsControl(field, this);
        accountsControl.setBigTitle();
        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();

        formLayout.addTitle(R.string.payment_to);
        // Must be set before addRecipientView, which makes the recipient name read-only when the
        // masked name will fill it.
        isNeedShowMaskedAccountName = bankSettings != null && bankSettings.isShowMaskedAccountName();
        TextboxControl recipientAccount = formLayout.addAccountTextbox(getAccountField(
                orderForm == null ? null : orderForm.getToAccNumber(), isReadOnly, isAccount20only),
                isAccount20only);

        // Each change of the account field goes to accountNumberChanged, and the observation
        // follows this fragment's lifecycle.
        if (isNeedShowMaskedAccountName) {
            recipientAccount.getLiveValue().observe(this, this::accountNumberChanged);
        }

        showBankField();
        addRecipientView();

        purposeComboId = View.generateViewId();
        addPurposeCodeViews();

        ComboboxControl purposeComboboxControl = formLayout
                .addCombobox(Field.newCombobox(PURPOSE, R.string.payment_purpose,
                        getPurposeList(), false, null))
                .setChangeItemCalback(this);

        if (orderForm != null && orderForm.getPurpose() != null && !orderForm.getPurpose().isEmpty()) {
            purposeComboboxControl.setNewDefValue(getValuePurposeCombo(orderForm.getPurpose()));
        }

        setIdIfViewNotNull(purposeComboboxControl, purposeComboId);

        TextboxControl purposeTextbox = formLayout.addTextbox(Field.newMemo(PURPOSE, R.string.payment_purpose,
                PURPOSE_MAX_LENGTH, false, orderForm == null ? null : orderForm.getPurpose())
                .setReadOnly(isReadOnly));

        purposeId = View.generateViewId();
        setIdIfViewNotNull(purposeTextbox, purposeId);

        ViewUtilsKt.setVisibility(purposeTextbox, false, true);

        if (isHaveCustomValuePurposeCombo(orderForm)) {
            purposeTextbox.setVisibility(View.VISIBLE);
            purposeTextbox.setValue(orderForm.getPurpose());
        }

        formLayout.addTextbox(
                Field.newTextbox(AMOUNT, R.string.payment_sum, R.string.empty,
                        orderForm == null ? null : orderForm.getSumS(), true, true, true),
                this).setTag("amountForCrossService");
    }

    /**
     * The organization form has no purpose combobox, so its memo is always visible; it adds INN,
     * KPP, VAT and house-and-utility fields.
     */
    private void createOrganizationForm() throws NoPayAccountsException {
        AccountFieldWithType field = Field.newCombobox(FROM, R.string.payment_from, AccountComboboxType.P_B_ORG,
                orderForm == null ? null : orderForm.getFrom(), order != null);
        accountsControl = formLayout.addAccountsControl(field, this);
        accountsControl.setBigTitle();

        formLayout.addTitle(R.string.payment_to);

        // With the masked name off, the recipient name's read-only state follows isReadOnly alone.
        isNeedShowMaskedAccountName = false;

        formLayout.addAccountTextbox(getAccountField(orderForm == null ? null
                : orderForm.getToAccNumber(), isReadOnly, isAccount20only), isAccount20only);

        showBankField();

        formLayout.addTextbox(getInnField(orderForm == null ? null : orderForm.getToInn(),
                isReadOnly), this);
        addRecipientView();

        formLayout.addTextbox(getKppField(orderForm == null ? null : orderForm.getToKpp(),
                isReadOnly));

        // Needs nds already filled by VatRequestListener or saved state. With no order form the
        // first VAT option becomes the default; when nds is empty the default is null, and
        // getNdsField then inserts the placeholder.
        String defId = nds.isEmpty() ? null : nds.get(0).getId();
        formLayout.addCombobox(getNdsField(orderForm != null ? orderForm.getNdsValueId() : defId,
                isReadOnly));

        TextboxControl purposeTextbox = formLayout.addTextbox(Field.newMemo(PURPOSE,
                R.string.payment_purpose, PURPOSE_MAX_LENGTH, false, orderForm == null ? null
                : orderForm.getPurpose()).setReadOnly(isReadOnly));

        // The purpose tooltip is added only when FakturaApp.isRazvitistolica() is true.
        if (FakturaApp.isRazvitistolica()) {
            purposeTextbox.setTooltip(getString(R.string.payment_purpose_hint));
        }

        purposeId = View.generateViewId();
        setIdIfViewNotNull(purposeTextbox, purposeId);

        addHouseAndUtilityFields(true, isReadOnly);

        formLayout.addTextbox(Field.newTextbox(AMOUNT, R.string.payment_sum, R.string.empty,
                orderForm != null ? orderForm.getSumS() : null, true, true, true),
                this).setTag("amountForCrossService");
    }

    /**
     * Adds the income-type code combobox and the recovery amount only when the selected bank
     * enables purpose codes; otherwise both fields stay null and changeItem skips their branch.
     */
    private void addPurposeCodeViews() {
        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        boolean isEnabled = bankSettings != null && bankSettings.isPurposeCodeEnabled();

        if (isEnabled) {
            // The combobox is created with a null key; changeItem assigns its request key once a
            // code is picked.
            purposeCodeCombo = formLayout.addCombobox(Field.newCombobox(null, R.string.income_type_code,
                    getPurposeCodeList(), false, orderForm == null ? null : orderForm.getPurposeCode()), this)
                    .setChangeItemCalback(this);

            // A saved recovery amount is turned into text with String.valueOf; the field stays
            // hidden until changeItem sees code 1 or 3.
            amountOfRecovery = formLayout.addTextbox(Field.newTextbox(REPAYMENT_AMOUNT,
                    R.string.recovery_amount, R.string.recovery_amount_hint,
                    orderForm != null && orderForm.getAmountOfRecovery() != null
                            ? String.valueOf(orderForm.getAmountOfRecovery()) : null, true, true, false), this);
            amountOfRecovery.setVisibility(View.GONE);
        }
    }

    /**
     * With no order form, the bank defaults to the only bank when banks holds exactly one, and to
     * none otherwise; with an order form, its saved bank is used. A single bank also makes the
     * field read-only.
     */
    private void showBankField() {
        boolean oneBank = banks != null && banks.size() == 1;
        toBank = orderForm == null ? oneBank ? banks.get(0) : null : orderForm.getToBank();
        boolean bankReadOnly = oneBank || isReadOnly;

        // Only the own-bank mode with an editable choice gets a combobox listing the banks after a
        // placeholder; every other case gets an autocomplete field showing toBank.
        if (section == Section.OTHER_ACC_OWN_BANK && !bankReadOnly) {
            if (banks != null) {
                // Inserts the placeholder into the banks field itself, not into a copy.
                banks.add(0, SelectItem.SELECT_VALUE);
            }
            bankBicId = View.generateViewId();
            ComboboxControl control = formLayout.addCombobox(Field.newCombobox(PAYEE_BANK_ID,
                    R.string.account_props_bank, banks, true,
                    toBank != null ? toBank.getId() : null))
                    .setChangeItemCalback(this);
            setIdIfViewNotNull(control, bankBicId);
        } else {
            formLayout.addAutoComplete(Field.newTextbox(PAYEE_BANK_ID,
                    R.string.account_props_bank, R.string.bank_hint, null)
                    .setRequired(true).setReadOnly(bankReadOnly), this)
                    .updateValue(toBank);
        }
    }

    /**
     * The name field is read-only when the form is read-only or when the masked payee name will
     * fill it.
     */
    private void addRecipientView() {
        recipientView = formLayout.addTextbox(getRecipientPrefixField(orderForm == null ? null
                        : orderForm.getToName(),
                isReadOnly || isNeedShowMaskedAccountName));
    }

    /**
     * True when the saved purpose matches no item name, for example free text or null. An empty
     * purpose matches the blank first item and gives false, and a null orderForm also gives false.
     */
    private boolean isHaveCustomValuePurposeCombo(OrderForm orderForm) {
        if (orderForm == null) {
            return false;
        }
        for (SelectItem selectItem : getPurposeList()) {
            if (selectItem.getName().equals(orderForm.getPurpose())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the index of the item whose name equals the purpose, otherwise the last index, which
     * is other purpose. For OWN_ACC_OTHER_BANK an unlisted text gives index 3 of 4; an empty list
     * gives -1.
     */
    private int getValuePurposeCombo(String choosePurpose) {
        List<SelectItem> purposes = getPurposeList();

        for (int i = 0; i < purposes.size(); i++) {
            if (purposes.get(i).getName().equals(choosePurpose)) {
                return i;
            }
        }
        return purposes.size() - 1;
    }

    /**
     * Each list has a blank first item, mode-specific texts, and other purpose last, which
     * changeItem uses to show the memo. The organization mode and a fragment without a context get
     * an empty list.
     */
    private List<SelectItem> getPurposeList() {
        List<SelectItem> purposes = new ArrayList<>();

        if (getContext() == null) {
            return purposes;
        }

        Resources resources = getContext().getResources();

        switch (section) {
            case OWN_ACC_OTHER_BANK:
                purposes.add(new SelectItem("", ""));
                purposes.add(new SelectItem(resources.getString(R.string.transfer_own_without_nds),
                        R.string.transfer_own_without_nds));
                purposes.add(new SelectItem(resources.getString(R.string.repayment_without_nds),
                        R.string.repayment_without_nds));
                purposes.add(new SelectItem(resources.getString(R.string.other_purpose),
                        R.string.other_purpose));
                break;
            case OTHER_ACC_OWN_BANK:
            case OTHER_ACC_OTHER_BANK:
                purposes.add(new SelectItem("", ""));
                purposes.add(new SelectItem(resources.getString(R.string.transfer_money_without_nds),
                        R.string.transfer_money_without_nds));
                purposes.add(new SelectItem(resources.getString(R.string.repayment_without_nds),
                        R.string.repayment_without_nds));
                purposes.add(new SelectItem(resources.getString(R.string.transfer_family_without_nds),
                        R.string.transfer_family_without_nds));
                purposes.add(new SelectItem(resources.getString(R.string.transfer_time_without_nds),
                        R.string.transfer_time_without_nds));

                purposes.add(new SelectItem(resources.getString(R.string.other_purpose),
                        R.string.other_purpose));
                break;
            default:
                break;
        }
        return purposes;
    }

    /**
     * Four income-type codes; each item takes its name from the matching _value string and its id
     * from the code string, and changeItem compares the selected value with those code strings.
     */
    private List<SelectItem> getPurposeCodeList() {
        List<SelectItem> purposes = new ArrayList<>();

        if (getContext() != null) {
            Resources resources = getContext().getResources();

            purposes.add(new SelectItem(resources.getString(R.string.income_type_code_0_value),
                    R.string.income_type_code_0));
            purposes.add(new SelectItem(resources.getString(R.string.income_type_code_1_value),
                    R.string.income_type_code_1));
            purposes.add(new SelectItem(resources.getString(R.string.income_type_code_2_value),
                    R.string.income_type_code_2));
            purposes.add(new SelectItem(resources.getString(R.string.income_type_code_3_value),
                    R.string.income_type_code_3));
        }
        return purposes;
    }

    /**
     * Gives a control its generated id, so changeItem and getBicFromControl can find it again by
     * id.
     */
    private void setIdIfViewNotNull(View view, Integer id) {
        if (view != null) {
            view.setId(id);
        }
    }

    // Looks up the masked payee name shortly after a complete account number is entered
    private void accountNumberChanged(String accountNumber) {
        // Only numbers of 20 or 25 characters count as complete. An incomplete number, or the one
        // already scheduled, cancels any pending lookup; a new complete number is stored and the
        // lookup is posted one second later. Example: typing the 20th digit schedules the lookup,
        // and deleting a digit before it fires cancels it.
        isAccountNumberDone = accountNumber.length() == 20 || accountNumber.length() == 25;

        if (!isAccountNumberDone || accountNumber.equals(this.accountNumber)) {
            handler.removeCallbacks(runnable);
        } else {
            this.accountNumber = accountNumber;
            handler.postDelayed(runnable, TIME_DELAY_REQUEST);
        }
    }

    /**
     * BIC order: the bank combobox's selected item when it carries a BIC; without a combobox,
     * toBank's BIC; otherwise the BIC of the main-branch head bank, or empty when none is flagged.
     * It reads getView, so the view must exist.
     */
    private String getBicFromControl() {
        ComboboxControl control = getView().findViewById(bankBicId);
        String bic;

        if (control != null && control.getSelectItem() instanceof SelectItemWithBic) {
            bic = ((SelectItemWithBic) control.getSelectItem()).getBic();
        } else if (control == null && toBank instanceof SelectItemWithBic) {
            bic = ((SelectItemWithBic) toBank).getBic();
        } else {
            bic = "";
        }

        if (!bic.isEmpty()) {
            return bic;
        } else {
            return getBicFromHead();
        }
    }

    /**
     * Returns the BIC of the first head bank flagged as the main branch.
     */
    private String getBicFromHead() {
        for (BankInfo head : BanksHelper.getHeadBankInfos()) {
            if (head.isMainBranch()) {
                return head.getBic();
            }
        }
        return "";
    }

    @Override
    protected Request createRequest() {
        // Without bank settings, or with other transfers hidden (the read-only form), only the
        // source account and amount are sent, along with the order and template ids; otherwise the
        // mode name and the whole form go into the transfer request.
        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        if (bankSettings == null || !bankSettings.isShowOtherTransfers()) {
            String from = formLayout.getValue(FROM);
            String sumS = formLayout.getValue(AMOUNT);
            return new PayOrderRequest(from, sumS, getOrderId(), getTemplateId(),
                    getPfmCategoryCode());
        }

        return new TransferToOtherAccountRequest(section.name(), formLayout,
                getTemplateId(), getPfmCategoryCode(), getSrvCodes());
    }

    /**
     * Recipient account field registered as payeeAccountNumber; the flag before isReadOnly is
     * false only in the organization mode.
     */
    private Field getAccountField(String account, boolean isReadOnly,
                                  boolean isAccount20only) {
        return Field.newAccountTextboxField(getContext(), "payeeAccountNumber",
                R.string.account_recipient, account, isAccount20only,
                section != Section.ORG_OTHER_BANK, isReadOnly);
    }

    /**
     * Chooses the title and hint by mode and adds the 160-character limit; returns null for
     * OWN_ACC_OTHER_BANK, and also for any mode that leaves title at 0.
     */
    private Field getRecipientPrefixField(String payeeName, boolean isReadOnly) {
        if (section == Section.OWN_ACC_OTHER_BANK) {
            return null;
        }

        Field field = null;
        int title = 0;
        int hint = 0;

        if (section == Section.OTHER_ACC_OWN_BANK || section == Section.OTHER_ACC_OTHER_BANK) {
            title = R.string.fio_recipient;
            hint = R.string.fio_recipient_hint;
        } else if (section == Section.ORG_OTHER_BANK) {
            title = R.string.name_recipient;
            hint = R.string.name_recipient_hint;
        }

        if (title != 0) {
            field = Field.newTextbox(PAYEE_NAME, title, hint, payeeName).setRequired(true).setReadOnly(isReadOnly);
            field.addValidator(Validator.maxLength(PAYEE_NAME_MAX_LENGTH));
        }
        return field;
    }

    /**
     * The INN field exists only in the organization mode; other modes get null.
     */
    private Field getInnField(String inn, boolean isReadOnly) {
        if (section != Section.ORG_OTHER_BANK) {
            return null;
        }

        Field field = Field.newTextbox(getInnKey(),
                R.string.account_props_inn_short, R.string.empty, inn,
                false, true, true);
        field.addValidator(ValidatorUtils.getInnValidator(getContext()));
        field.setReadOnly(isReadOnly);
        return field;
    }

    /**
     * Called only from the organization form, so it has no mode check.
     */
    private Field getKppField(String kpp, boolean isReadOnly) {
        Field field = Field.newTextbox(getKppKey(),
                R.string.account_props_kpp_short, R.string.kpp_hint, kpp);
        field.addValidator(ValidatorUtils.getKppValidator(getContext()));
        field.setReadOnly(isReadOnly);
        return field;
    }

    /**
     * When no value is preselected, adds the placeholder to nds itself before building the VAT
     * combobox.
     */
    private Field getNdsField(String value, boolean isReadOnly) {
        if (TextUtils.isEmpty(value)) {
            nds.add(0, SelectItem.SELECT_VALUE);
        }

        Field field = Field.newCombobox("nds", R.string.vat, nds, true, value);
        field.setReadOnly(isReadOnly);
        return field;
    }

    /**
     * These keys match the keys under which getInnField and the recipient name field register
     * their controls.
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
        return PAYEE_NAME;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Either list is null when its request has not answered yet; after recreation, requestData
        // then sends that request again.
        outState.putParcelableArrayList(BANKS_DATA, banks);
        outState.putParcelableArrayList(NDS_DATA, nds);
    }

    @Override
    protected String getAnalyticsScreenName() {
        // Reads the mode from the arguments, not from the section field.
        return Section.fromArgs(getArguments()).analyticsScreenName;
    }

    /**
     * Shows the masked name read-only when both it and the BIC are non-empty; otherwise it
     * restores the order form's name, or empty, and makes the field editable again.
     */
    private void setPayeeName(String maskedPayeeName, String bankBic) {
        if (recipientView != null) {
            boolean need = !maskedPayeeName.equals("") && !bankBic.equals("") && formLayout != null;
            String value = "";

            if (orderForm != null && !TextUtils.isEmpty(orderForm.getToName())) {
                value = orderForm.getToName();
            }

            recipientView.setValue(need ? maskedPayeeName : value);
            recipientView.setReadOnly(need);
        }
    }

    /**
     * Dispatches by view id in a fixed order: purpose combobox, then the bank combobox for the
     * masked-name lookup, then the income-type code. The purpose branch applies only while its
     * view is in the layout.
     */
    @Override
    public void changeItem(int idView, String selectedValue) {
        if (idView == purposeComboId && formLayout.findViewById(purposeComboId) != null) {
            TextboxControl purposeTextbox = formLayout.findViewById(purposeId);
            // The memo appears only for other purpose, and every pick resets its text to the saved
            // custom purpose or to empty.
            boolean visible = selectedValue.equals(getContext().getResources()
                    .getString(R.string.other_purpose));

            purposeTextbox.setValue(isHaveCustomValuePurposeCombo(orderForm) ? orderForm.getPurpose() : "");
            ViewUtilsKt.setVisibility(purposeTextbox, visible, true);
        } else if (isNeedShowMaskedAccountName && recipientView != null
                && section == Section.OTHER_ACC_OWN_BANK && isAccountNumberDone
                && (recipientView.getValue().isEmpty() || recipientView.isReadOnly())
                && idView == bankBicId && !lastBic.equals(selectedValue)) {
            // This lookup runs only in the own-bank masked-name mode after a complete number,
            // while the name is empty or still read-only from a masked value, and only when the
            // bank value differs from lastBic.
            sendRequest(new GetUserByAccountNumber(accountNumber, getBicFromControl())
                    .addListener(new TransferOtherFragment.UserNameByAccountNumberListener(this)));
            lastBic = selectedValue;
        } else if (purposeCodeCombo != null && purposeCodeCombo.getId() == idView) {

            // Code 0 switches the request key to the R.string.empty text; any other code uses
            // PURPOSE_CODE.
            String key = !selectedValue.equals(getResources().getString(R.string.income_type_code_0)) ? PURPOSE_CODE : getResources().getString(R.string.empty);
            purposeCodeCombo.setReqKey(key);

            // The recovery amount is visible for codes 1 and 3; codes 0 and 2 also clear its
            // value.
            ViewUtilsKt.setVisibility(amountOfRecovery, selectedValue.equals(getResources()
                    .getString(R.string.income_type_code_1)) ||
                    selectedValue.equals(getResources().getString(R.string.income_type_code_3)), true);

            if (selectedValue.equals(getResources().getString(R.string.income_type_code_0)) ||
                    selectedValue.equals(getResources().getString(R.string.income_type_code_2))) {
                amountOfRecovery.setValue(getResources().getString(R.string.empty));
            }
        }
    }

    @Override
    protected String getAnalyticsCategory() {
        return "transfers";
    }

    /**
     * On a reply, stores the network bank list in the fragment and calls checkForm so the form can
     * use it.
     */
    protected static class BanksRequestListener extends
            InsteadOfContentRequestListener<TransferOtherFragment> {

        BanksRequestListener(TransferOtherFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle content) {
            fragment.banks = content.getParcelableArrayList("com.ftc.faktura.extra.networkBanks");
            fragment.checkForm();
        }
    }

    /**
     * On a reply, stores the VAT options in the fragment and calls checkForm so the organization
     * form can use them.
     */
    protected static class VatRequestListener
            extends InsteadOfContentRequestListener<TransferOtherFragment> {

        VatRequestListener(TransferOtherFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle content) {
            fragment.nds = content.getParcelableArrayList("com.ftc.faktura.extra.ndsValues");
            fragment.checkForm();
        }
    }

    /**
     * Holds the title and analytics screen name for each mode; the two other-bank modes share
     * both.
     */
    public enum Section {
        OWN_ACC_OTHER_BANK(R.string.by_account_number_other_bank, "screen_transfer_by_account_number_other_bank"),
        OTHER_ACC_OWN_BANK(R.string.by_account_number_own_bank, "screen_transfer_by_account_number_own_bank"),
        ORG_OTHER_BANK(R.string.transfer_organization, "screen_transfer_organization"),
        OTHER_ACC_OTHER_BANK(R.string.by_account_number_other_bank, "screen_transfer_by_account_number_other_bank");

        int title;
        String analyticsScreenName;

        Section(int title, String analyticsScreenName) {
            this.title = title;
            this.analyticsScreenName = analyticsScreenName;
        }

        /**
         * A null bundle defaults to ORG_OTHER_BANK; otherwise the bundle must hold the name stored
         * by newInstance(Section), because valueOf rejects any other string.
         */
        static Section fromArgs(Bundle bundle) {
            if (bundle == null) {
                return ORG_OTHER_BANK;
            }

            return Section.valueOf(bundle.getString(TransferOtherFragment.SECTION_MODE));
        }
    }

    /**
     * Hides the progress indicator, then passes maskedPayeeName and bankBic from the reply to
     * setPayeeName.
     */
    private static class UserNameByAccountNumberListener extends InsteadOfContentRequestListener<TransferOtherFragment> {

        UserNameByAccountNumberListener(TransferOtherFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle content) {
            fragment.viewsState.progressHide();
            fragment.setPayeeName(content.getString("maskedPayeeName"),
                    content.getString("bankBic"));
        }
    }
}
