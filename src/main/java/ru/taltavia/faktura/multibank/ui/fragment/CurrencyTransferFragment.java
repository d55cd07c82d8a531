/*
 * Builds, validates and submits a currency transfer form on top of PaymentFragment.
 * checkFormParams takes the CurrencyTransferForm out of formParams, and createForm needs it set,
 * or it throws. createForm lays out payer, payee, payee bank, optional intermediary bank, purpose
 * lines, commission and amount controls, and links them with callables that are run once at the
 * end to set their first state. methodToPass gets changes from the autocomplete controls and
 * copies a picked bank's details into the other fields of the same bank block. validate adds bank
 * identifier checks, and createRequest builds a CurrencyTransferRequest from the form layout and
 * the chosen currency code.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.request.CurrencyTransferRequest;
import ru.taltavia.faktura.multibank.datamanager.AccountsListsHelper;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.CurrencyBankSelectItem;
import ru.taltavia.faktura.multibank.model.Order;
import ru.taltavia.faktura.multibank.model.forms.AccountComboboxType;
import ru.taltavia.faktura.multibank.model.forms.AccountsControl;
import ru.taltavia.faktura.multibank.model.forms.ChangeListener;
import ru.taltavia.faktura.multibank.model.forms.CheckboxControl;
import ru.taltavia.faktura.multibank.model.forms.CurrencyTransferForm;
import ru.taltavia.faktura.multibank.model.forms.DpAmountControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.FileControl;
import ru.taltavia.faktura.multibank.model.forms.SearchItemControl;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.ValidatorUtils;
import ru.taltavia.faktura.network.request.Request;

public class CurrencyTransferFragment extends PaymentFragment implements ChangeListener {

	/**
	 * Limits for the maxLength validators; the 34 limit is also reused for the clearing code and
	 * correspondent account fields in addBankBlock.
	 */
	private static final int CLEARING_CODE_MAX_LENGTH = 16;
	private static final int PAYEE_ACCOUNT_NUMBER_MAX_LENGTH = 34;
	private static final int PURPOSE_MAX_LENGTH = 35;
	private static final int PAYEE_NAME_MAX_LENGTH = 100;

	/**
	 * Set in checkFormParams and null when no formParams arrived, which makes createForm throw
	 * NoValidFormException.
	 */
	private CurrencyTransferForm currencyForm;

	/**
	 * Kept so that validate and methodToPass can reach the payee bank controls after the form is
	 * built.
	 */
	private BankFieldContainer payeeBank;
	/**
	 * Its checked state drives both the intermediary block's visibility and whether validate
	 * checks that block.
	 */
	private CheckboxControl viaIntermediaryBank;

	private BankFieldContainer intermediaryBank;

	/**
	 * Stays null unless the commission block adds a who-pays combobox, which never happens when
	 * FakturaApp.isTKB() is true.
	 */
	private ValidateControl expensesBears;

	private ValidateControl expensesAccount;

	private DpAmountControl amount;

	/**
	 * Shows a conversion note only while the amount currency differs from the payer account
	 * currency.
	 */
	private TextView conversionText;

	/**
	 * Built once in createForm from the form's engOnly flag and shared by most text fields,
	 * including those made in addBankBlock, addAddressBlock and addPurposeLine.
	 */
	private Validator swiftXValidator;

	@Override
	protected Order.Type getOrderType() {
		return Order.Type.TRANSFER_CUR;
	}

	@Override
	public String getTitleName() {
		return getString(R.string.currency_transfer);
	}

	@Override
	protected void requestData(Bundle savedInstanceState) {
		// The button label is set before handing over to the base loading flow.
		viewsState.setBtnText(R.string.btn_transfer);
		super.requestData(savedInstanceState);
	}

	@Override
	protected void checkFormParams() {
		super.checkFormParams();
		currencyForm = formParams != null ? formParams.getCurrencyTransferForm() : null;
	}

	@Override
	protected void createForm() throws NoValidFormException, NoPayAccountsException {
		if (currencyForm == null) {
			throw new NoValidFormException(getString(R.string.cur_error));
		}

		// This must come before any helper call below, since those helpers read the
		// swiftXValidator field when they attach validators.
		swiftXValidator = ValidatorUtils.getSwiftXValidator(getContext(), currencyForm.isEngOnly());

		// Payer
		formLayout.addMediumTitle(R.string.payment_payer);

		formLayout.addTextbox(Field.newTextbox(null, R.string.cur_name, R.string.empty, currencyForm.getPayerName()).setReadOnly(true));

		// An existing order supplies the initial account; the fragment is registered as the
		// control's listener.
		AccountsControl accountControl = formLayout.addAccountsControl(Field
				.newCombobox("from", R.string.cur_account, AccountComboboxType.CUR_TR,
						orderForm == null ? null : orderForm.getFrom(), order != null), this);
		accountControl.setBigTitle();

		// The payer address is either one raw line or three structured fields; the editable flag
		// from the form sets readOnly for both layouts.
		if (currencyForm.isRawPayerAddress()) {
			addAddressBlockInLine(currencyForm.getPayerAddressInRaw(), !currencyForm.isCanEditPayerAddress());
		} else {
			addAddressBlock("payer", currencyForm.getPayerCountry(),
					currencyForm.getPayerCity(), currencyForm.getPayerStreet(), !currencyForm.isCanEditPayerAddress());
		}

		// Payee
		formLayout.addMediumTitle(R.string.payment_payee);

		formLayout.addTextbox(Field.newTextbox("payeeName", R.string.cur_name, R.string.cur_payee_name,
				currencyForm.getPayeeName())
				.setRequired(true)
				.addValidator(Validator.maxLength(PAYEE_NAME_MAX_LENGTH))
				.addValidator(swiftXValidator));

		if (currencyForm.isPayeeNonResidentVisible()) {
			formLayout.addCheckbox(Field.newCheckbox("payeeNonResident",
					getString(R.string.cur_payee_is_not_resident),
					currencyForm.isPayeeNonResident(), false), this);
		}

		formLayout.addTextbox(Field.newTextbox("payeeAccountNumber", R.string.cur_account_to, R.string.billHint,
				currencyForm.getPayeeAccountNumber())
				.setRequired(true)
				.addValidator(Validator.maxLength(PAYEE_ACCOUNT_NUMBER_MAX_LENGTH))
				.addValidator(ValidatorUtils.getSwiftAccountValidator(getContext())));

		addAddressBlock("payee", currencyForm.getPayeeCountry(),
				currencyForm.getPayeeCity(), currencyForm.getPayeeStreet(), false);

		// Payee bank
		formLayout.addMediumTitle(R.string.cur_payee_bank);
		// setAddress attaches the payee bank's address fields, so setBankItem and changeVisibility
		// can fill or hide them together with the bank fields.
		payeeBank = addBankBlock("payee", currencyForm.getPayeeBankBicOrSwift(), currencyForm.getPayeeBankName(),
				currencyForm.getPayeeBankCorAccountNumber(), currencyForm.getPayeeBankClearingCode())
				.setAddress(addAddressBlock("payeeBank", currencyForm.getPayeeBankCountry(),
						currencyForm.getPayeeBankCity(), currencyForm.getPayeeBankStreet(), false));

		// Intermediary bank
		formLayout.addMediumTitle(R.string.cur_intermediary_bank);

		viaIntermediaryBank = formLayout.addCheckbox(Field.newCheckbox("hasMiddleBank",
				getString(R.string.cur_via_intermediary_bank),
				currencyForm.isHasMiddleBank(), false), this);

		intermediaryBank = addBankBlock("middle", currencyForm.getMiddleBankBicOrSwift(),
				currencyForm.getMiddleBankName(), currencyForm.getMiddleBankCorAccountNumber(),
				currencyForm.getMiddleBankClearingCode())
				.setAddress(addAddressBlock("middleBank", currencyForm.getMiddleBankCountry(),
						currencyForm.getMiddleBankCity(), currencyForm.getMiddleBankStreet(), false));

		// Hides or shows the whole intermediary block, address included; the first state is
		// applied by callMethodToPass near the end of createForm.
		viaIntermediaryBank.setCallable(() -> intermediaryBank.changeVisibility(viaIntermediaryBank.isChecked() ? View.VISIBLE : View.GONE));

		// Payment details
		formLayout.addMediumTitle(R.string.cur_transfer_details);
		formLayout.addTitle(R.string.payment_purpose);

		// Only the first of the four purpose lines is required.
		addPurposeLine("purpose0", currencyForm.getPurpose0(), R.string.cur_line_1, true);
		addPurposeLine("purpose1", currencyForm.getPurpose1(), R.string.cur_line_2, false);
		addPurposeLine("purpose2", currencyForm.getPurpose2(), R.string.cur_line_3, false);
		addPurposeLine("purpose3", currencyForm.getPurpose3(), R.string.cur_line_4, false);

		if (currencyForm.isAttachFileVisible()) {
			formLayout.addAllOptions(new FileControl(getContext()),
					new Field(R.string.cur_file, "file"), this);
		}

		if (currencyForm.isAdditionalBankInfoVisible()) {
			formLayout.addTextbox(Field.newTextbox("additionalInfo", R.string.cur_add_info,
					R.string.empty, currencyForm.getAdditionalInfo())
					.addValidator(Validator.maxLength(210))
					.addValidator(swiftXValidator));
		}

		if (!currencyForm.isEngOnly()) {
			formLayout.addCheckbox(Field.newCheckbox("translate", getString(R.string.cur_transliterate),
					currencyForm.isTranslate(), false), this);
		}

		// The commission block type selects the controls. ALL_VISIBLE builds the who-pays list
		// from emptyPayProducts and adds the account combobox only when paying products exist;
		// WITHOUT_ACC adds only who-pays; WITHOUT_WHO_PAY adds only the account.
		if (currencyForm.getCommissionBlock() != null) {
			if (currencyForm.getCommissionBlock() == CurrencyTransferForm.CommissionBlock.ALL_VISIBLE) {

				// Checks whether any account can pay the commission; when none can, the who-pays
				// options are built with true and no expense account control is added.
				boolean emptyPayProducts = AccountsListsHelper.validateAccountsInfo(
						accountsHelper.getAccountsInfo(), AccountComboboxType.CUR_COMM_TR, null, false,
						null).isEmptyPayProducts();

				if (!FakturaApp.isTKB()) {
					expensesBears = formLayout.addCombobox(Field.newCombobox("commissionMode",
							R.string.cur_expenses_bears,
							CurrencyTransferForm.CommissionBlock.getWhoPayTypes(emptyPayProducts),
							true, currencyForm.getCommissionMode()));

					if (!emptyPayProducts) {
						expensesAccount = formLayout.addAccountsControl(Field.newCombobox("commissionFrom",
								R.string.cur_account_for_expenses, AccountComboboxType.CUR_COMM_TR,
								currencyForm.getCommissionFrom(), order != null), this);
					}
				}
			} else if (currencyForm.getCommissionBlock() == CurrencyTransferForm.CommissionBlock.WITHOUT_ACC) {
				if (!FakturaApp.isTKB()) {
					expensesBears = formLayout.addCombobox(Field.newCombobox("commissionType",
							R.string.cur_expenses_bears,
							CurrencyTransferForm.CommissionBlock.getWhoPayTypes(false),
							true, currencyForm.getCommissionMode()));
				}
			} else if (currencyForm.getCommissionBlock() == CurrencyTransferForm.CommissionBlock.WITHOUT_WHO_PAY) {
				if (!FakturaApp.isTKB()) {
					expensesAccount = formLayout.addAccountsControl(Field.newCombobox("commissionFrom",
							R.string.cur_account_for_expenses, AccountComboboxType.CUR_COMM_TR,
							currencyForm.getCommissionFrom(), order != null), this);
				}
			}

			// Both controls exist only in the ALL_VISIBLE case with paying products; the account
			// is then hidden whenever the payee bears the expenses.
			if (expensesBears != null && expensesAccount != null) {
				expensesBears.setCallable(() -> expensesAccount.setVisibility(
						"PAYEE".equals(expensesBears.getValue()) ? View.GONE : View.VISIBLE));
			}
		}

		// Currency and amount
		amount = (DpAmountControl) formLayout.addControl(new DpAmountControl(getContext()), Field.newTextbox("amount",
				R.string.cur_amount, R.string.empty, orderForm == null ? null : orderForm.getSumS(),
				true, true, true));

		amount.setCurrencyTransfer(true);

		conversionText = formLayout.addText(null);

		// For example, a payer account in RUB with USD picked as the amount currency sets a
		// conversion message built from both codes; same currencies, or no account or currency,
		// clear it.
		amount.setCallable(() -> {
			Account account = accountControl.getAccount();
			if (account != null && amount.getSelectedCurrency() != null
					&& !amount.getSelectedCurrency().equals(account.getCurrency())) {

				conversionText.setText(getString(R.string.cur_conversion,
						account.getCurrencyCode(),
						amount.getSelectedCurrencyCode()));
			} else {
				conversionText.setText(null);
			}
		});

		// Fills the currency list from the first account and selects the order's target currency
		// when an order form is present.
		amount.setCurrenciesWithDefault(getCurrencies(accountControl.getAccount()),
				orderForm != null ? orderForm.getToCurrencyCode() : null, false);

		// Changing the account reloads the allowed currencies and reruns the amount callable so
		// the conversion text follows the new account.
		accountControl.setCallable(() -> {
			amount.setCurrencies(getCurrencies(accountControl.getAccount()));
			amount.callMethodToPass();
		});

		formLayout.addToLayout(UiUtils.getSpace(getContext(), Metrics.EDGE_MARGIN));
		// Runs the callables once after every control exists, so the first visibility matches the
		// loaded checkbox and who-pays values.
		viaIntermediaryBank.callMethodToPass();
		if (expensesBears != null) {
			expensesBears.callMethodToPass();
		}
		viewsState.setContentShow();
	}

	/**
	 * Returns null without an account. Because && binds tighter than ||, a rouble account always
	 * gets the form's full currency list; any other account gets it only when the selected bank
	 * allows exchange and the account allows debit, and otherwise gets just its own currency.
	 */
	private List<Currency> getCurrencies(Account account) {

		if (account != null) {
			BankSettings settings = BanksHelper.getSelectedBankSettings();
			if (Currency.isRu(account.getCurrencyCode())
					|| settings != null && settings.isCurTransferExchangeEnabled()
					&& account.getPermissions().isDebitAvailable()) {

				return currencyForm.getInterestCurrencies();
			} else {
				return Collections.singletonList(account.getCurrency());
			}
		} else {
			return null;
		}
	}

	/**
	 * Adds four controls whose names are the prefix plus a suffix, e.g. "payee" gives
	 * "payeeBankBicOrSwift", and returns them grouped; the caller still has to attach the address.
	 */
	private BankFieldContainer addBankBlock(
			String prefix, SelectItem bicOrSwift, SelectItem bankName,
			String corAccountNumber, String clearingCode) {

		SearchItemControl bicOrSwiftControl = formLayout
				.addAutoComplete(Field.newTextbox(prefix + "BankBicOrSwift",
						R.string.cur_swift_or_bic, R.string.cur_swift_or_bic_hint, null),
						"recent_search_CUR_SW_set", this)
				.updateValue(bicOrSwift);

		// Both autocompletes report to this fragment so that methodToPass can fill in the other
		// fields when a bank is picked.
		bicOrSwiftControl.setChangeListener(this);

		SearchItemControl bankNameControl = formLayout
				.addAutoComplete(Field.newTextbox(prefix + "BankName",
						R.string.cur_bank_name, R.string.empty, null)
						.setRequired(true)
						.addValidator(swiftXValidator),
						"recent_search_CUR_B_set", this)
				.updateValue(bankName);

		bankNameControl.setChangeListener(this);

		// The clearing code carries the 16 and 34 length validators, so the 16 limit is the one
		// that takes effect.
		TextboxControl clearingCodeControl = formLayout.addTextbox(Field.newTextbox(prefix + "BankClearingCode",
				R.string.cur_сlearing_code, R.string.empty, clearingCode)
				.addValidator(Validator.maxLength(CLEARING_CODE_MAX_LENGTH))
				.addValidator(Validator.maxLength(PAYEE_ACCOUNT_NUMBER_MAX_LENGTH))
				.addValidator(swiftXValidator));

		TextboxControl corrAccountControl = formLayout.addTextbox(Field.newTextbox(prefix + "BankCorAccountNumber",
				R.string.cur_сorrespondent_acc, R.string.empty, corAccountNumber)
				.addValidator(Validator.maxLength(PAYEE_ACCOUNT_NUMBER_MAX_LENGTH))
				.addValidator(swiftXValidator));

		return new BankFieldContainer(bicOrSwiftControl, bankNameControl, clearingCodeControl, corrAccountControl);
	}

	/**
	 * The title view is returned with the fields so changeVisibility can hide the heading along
	 * with them.
	 */
	private AddressFieldContainer addAddressBlock(
			String prefix, ComboboxAdapter.IItem countryId, String city, String street, boolean readOnly) {

		View title = formLayout.addTitle(R.string.cur_address);

		SearchItemControl country = formLayout
				.addAutoComplete(Field.newTextbox(prefix + "CountryId",
						R.string.cur_country, R.string.empty, null)
						.setRequired(true)
						.setReadOnly(readOnly),
						"recent_search_CUR_CO_set", this)
				.updateValue(countryId);

		TextboxControl cityControl = formLayout.addTextbox(Field.newTextbox(prefix + "City",
				R.string.cur_city, R.string.empty, city)
				.setReadOnly(readOnly)
				.setRequired(true)
				.addValidator(swiftXValidator));

		TextboxControl streetControl = formLayout.addTextbox(Field.newTextbox(prefix + "Street",
				R.string.cur_street_and_house, R.string.empty, street)
				.setReadOnly(readOnly)
				.setRequired(true)
				.addValidator(swiftXValidator));

		return new AddressFieldContainer(title, country, cityControl, streetControl);
	}

	/**
	 * Uses its own validator built with the English-only flag set to true, whatever the form's own
	 * setting.
	 */
	private void addAddressBlockInLine(String addressInRaws, boolean readOnly) {
		formLayout.addTextbox(Field.newTextbox("payerAddressRaw",
				R.string.cur_address, R.string.empty, addressInRaws)
				.setRequired(true)
				.addValidator(ValidatorUtils.getSwiftXValidator(getContext(), true))
				.setReadOnly(readOnly));
	}

	/**
	 * The field hint is left empty and the line hint goes straight onto the EditText; length is
	 * capped on the control at 35 characters instead of through a validator.
	 */
	private void addPurposeLine(String name, String text, int hint, boolean required) {
		TextboxControl purposeControl = formLayout.addTextbox(Field.newTextbox(name,
				R.string.empty, R.string.empty, text)
				.setRequired(required)
				.addValidator(swiftXValidator));

		purposeControl.setMaxLength(PURPOSE_MAX_LENGTH);
		purposeControl.getEditText().setHint(hint);
	}

	/**
	 * After the base checks pass, a bank needs a SWIFT/BIC or a clearing code. Empty SWIFT and
	 * empty clearing code in the payee bank fail; the intermediary bank is checked the same way
	 * only while its checkbox is ticked.
	 */
	@Override
	protected boolean validate() {
		if (super.validate()) {
			if (TextUtils.isEmpty(payeeBank.swiftOrBic.getValue())
					&& TextUtils.isEmpty(payeeBank.clearingCode.getValue())) {
				showValidateError(R.string.cur_payee_bank_error);
				return false;
			} else if (viaIntermediaryBank.isChecked() &&
					TextUtils.isEmpty(intermediaryBank.swiftOrBic.getValue())
					&& TextUtils.isEmpty(intermediaryBank.clearingCode.getValue())) {
				showValidateError(R.string.cur_intermediary_bank_error);
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	protected Request createRequest() {
		return new CurrencyTransferRequest(amount.getSelectedCurrencyCode(), formLayout,
				getTemplateId(), getPfmCategoryCode());
	}

	/**
	 * The updating flag is set while bank fields are filled, so updates made by setBankItem cannot
	 * run this handler again. Only autocomplete controls are handled; a country autocomplete
	 * matches neither bank and changes nothing.
	 */
	@Override
	public void methodToPass(int viewId) {
		if (!formLayout.isUpdating()) {
			ValidateControl control = (ValidateControl) formLayout.getChildById(viewId);
			if (control instanceof SearchItemControl) {
				formLayout.setUpdating(true);
				ComboboxAdapter.IItem selectItem = ((SearchItemControl) control).getSelectItem();
				// Items that are not CurrencyBankSelectItem become null, which setBankItem
				// ignores.
				CurrencyBankSelectItem bankItem = selectItem instanceof CurrencyBankSelectItem ? (CurrencyBankSelectItem) selectItem : null;

				if (viewId == payeeBank.swiftOrBic.getId() || viewId == payeeBank.bank.getId()) {
					payeeBank.setBankItem(viewId, bankItem);
				} else if (viewId == intermediaryBank.swiftOrBic.getId() || viewId == intermediaryBank.bank.getId()) {
					intermediaryBank.setBankItem(viewId, bankItem);
				}

				formLayout.setUpdating(false);
			}
		}
	}

	@Override
	protected String getAnalyticsCategory() {
		return "transfers";
	}

	@Override
	protected String getAnalyticsScreenName() {
		return "screen_currency_pay";
	}

	/**
	 * Left empty, so a currency change from a control has no effect here.
	 */
	@Override
	public void currencyChange(Currency currency) {
	}

	/**
	 * Groups one bank's controls so one picked bank item can fill them and so the group can be
	 * shown or hidden as one unit.
	 */
	protected static class BankFieldContainer {

		SearchItemControl swiftOrBic;
		SearchItemControl bank;

		TextboxControl clearingCode;
		TextboxControl corrAccount;

		/**
		 * Set through setAddress after construction; setBankItem and changeVisibility both read
		 * it.
		 */
		AddressFieldContainer address;

		BankFieldContainer(SearchItemControl swiftOrBic, SearchItemControl bank,
						   TextboxControl clearingCode, TextboxControl corrAccount) {
			this.swiftOrBic = swiftOrBic;
			this.bank = bank;
			this.clearingCode = clearingCode;
			this.corrAccount = corrAccount;
		}

		public BankFieldContainer setAddress(AddressFieldContainer address) {
			this.address = address;

			return this;
		}

		/**
		 * Does nothing for null or fake results. Picking by SWIFT fills the bank name, and picking
		 * by name fills the SWIFT; both cases also set the correspondent account, country, city
		 * and street, while the clearing code stays as it is.
		 */
		void setBankItem(int viewId, CurrencyBankSelectItem bankItem) {

			if (bankItem != null && !bankItem.isFakeResult()) {

				if (viewId == swiftOrBic.getId()) {
					bank.updateValue(bankItem.createBankName());
				} else {
					swiftOrBic.updateValue(bankItem.createBicOrSwift());
				}

				corrAccount.setNewDefValue(bankItem.getCorAccount());

				address.country.updateValue(bankItem.getCountry());
				address.city.setNewDefValue(bankItem.getCity());
				address.street.setNewDefValue(bankItem.getStreet());
			}
		}

		/**
		 * Applies one visibility to all eight views, the bank fields and the address title and
		 * fields.
		 */
		void changeVisibility(int visibility) {
			UiUtils.setVisibility(visibility,
					swiftOrBic, bank,
					clearingCode, corrAccount,
					address.title, address.city,
					address.country, address.street);
		}
	}

	/**
	 * Holds one address block's title and fields so a bank block can fill or hide them.
	 */
	protected static class AddressFieldContainer {

		View title;

		SearchItemControl country;
		TextboxControl city;
		TextboxControl street;

		AddressFieldContainer(View title,
							  SearchItemControl country, TextboxControl city, TextboxControl street) {
			this.title = title;
			this.country = country;
			this.city = city;
			this.street = street;
		}
	}

}
