/*
 * Shows the form for opening one account product and sends the application. On first start it
 * fetches the product's form from the server; after recreation it restores the form, the chosen
 * currency and the exchange-rate state from the saved Bundle instead. Once a form is present,
 * createForm builds the screen, including currency chips, branch office, description, link,
 * attachments, replenishment block and agreement. Each currency choice looks up the matching term,
 * which rebuilds the replenishment block and the list of additional terms. On submit,
 * createRequest collects values only from controls that are visible.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.AccountOpenFormRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.OpenAccountRequest;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.AccountOpenForm;
import ru.taltavia.faktura.multibank.model.AccountProductTerm;
import ru.taltavia.faktura.multibank.model.AdditionalFieldForCombobox;
import ru.taltavia.faktura.multibank.model.Courses;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.FilialOffice;
import ru.taltavia.faktura.multibank.model.forms.AccountsControl;
import ru.taltavia.faktura.multibank.model.forms.AccountsRequestHelper;
import ru.taltavia.faktura.multibank.model.forms.Callable;
import ru.taltavia.faktura.multibank.model.forms.CheckboxControl;
import ru.taltavia.faktura.multibank.model.forms.ComboboxControl;
import ru.taltavia.faktura.multibank.model.forms.FileControl;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.model.forms.TransferTextboxControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.multibank.ui.adapter.CurrenciesAdapter;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuHelper;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuLayout;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.request.Request;

/**
 * Acts as host for the accounts loader, back handling, currency clicks, attachment downloads and
 * the exchange-rate panel, so those helpers call back into this fragment.
 */
public class AccountOpenFormFragment extends FormFragment implements AccountsRequestHelper.Host, BackInterface,
		CurrenciesAdapter.ClickListener, FileControl.IDownloadListener, Courses.CoursesView {

	/**
	 * Value of the extra "add funds later" entry in the account combobox; when it is selected, the
	 * amount and rate views are hidden, so no sum is sent.
	 */
	private static final String EMPTY_VALUE = "-1";
	private static final String PRODUCT = "acproduct";
	private static final String SAVED_FORM = "saved_form";
	private static final String CURRENCY_KEY = "currency_key";

	/**
	 * Product id read from the arguments; it is sent with the form request and the open request
	 * and identifies the attachment downloads.
	 */
	private long productId;

	/**
	 * Stays null until the server response arrives or the saved state is restored; a non-null
	 * value means the fetch is skipped.
	 */
	private AccountOpenForm form;
	private AccountsRequestHelper accountsRequestHelper;
	/**
	 * Currency restored from saved state and handed to the adapter so the same chip is selected
	 * again after recreation.
	 */
	private Currency savedCurrency;

	private RecyclerView currenciesList;
	private ComboboxControl office;
	private ViewGroup termsView;
	private ViewGroup replenishView;
	private TransferTextboxControl amount;
	private AccountsControl account;
	private Courses courses;

	public static Fragment newInstance(long id, boolean oneProduct) {
		AccountOpenFormFragment fragment = new AccountOpenFormFragment();
		Bundle args = new Bundle();
		args.putLong(PRODUCT, id);
		// Flag stored under a literal key rather than a constant.
		args.putBoolean("opk_one_prod", oneProduct);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void requestData(Bundle savedInstanceState) {
		// Assumes the fragment was built through newInstance; getArguments() returns null
		// otherwise.
		productId = getArguments().getLong(PRODUCT);
		accountsRequestHelper = new AccountsRequestHelper(this, savedInstanceState);
		viewsState.setBtnText(R.string.open_account);
		if (savedInstanceState != null) {
			savedCurrency = savedInstanceState.getParcelable(CURRENCY_KEY);
			form = savedInstanceState.getParcelable(SAVED_FORM);
		}
		// Courses is created before the fetch check, so it exists whether the form is restored or
		// still loading.
		courses = Courses.create(savedInstanceState, this, viewsState.getContent());
		// Only a missing form triggers the network request; a restored form is reused as it is.
		if (form == null) {
			sendRequest(new AccountOpenFormRequest(productId).addListener(new OpenFormRequestListener(this)));
		}
	}

	@Override
	protected boolean checkForm() {
		// Accounts are checked only when the form has account fields; a failed check stops the
		// base check from running.
		if (form != null && form.containsAccountsFields() && !accountsRequestHelper.checkAccounts()) {
			return false;
		}
		return super.checkForm();
	}

	@Override
	protected void createForm() throws NoPayAccountsException, NoValidFormException {
		// A missing form, or one the server marks as not openable, turns into an error asking the
		// user to contact the bank.
		if (form == null || !form.canOpen()) {
			throw new NoValidFormException(getString(R.string.to_open_account_contact_your_bank));
		}
		currenciesList = formLayout.findViewById(R.id.currencies_list);
		currenciesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
		currenciesList.setAdapter(new CurrenciesAdapter(this, form.getCurrencies(), savedCurrency));

		office = formLayout.findViewById(R.id.bank_branch);
		List<FilialOffice> offices = form.getOffices();
		if (offices == null || offices.isEmpty()) {
			office.setVisibility(View.GONE);
		} else {
			// A single office is shown read-only since there is nothing to choose.
			office.setReadOnly(offices.size() == 1);
			office.validateLoadedData(offices);
		}

		String description = form.getDescription();
		TextView descriptionText = formLayout.findViewById(R.id.description);
		descriptionText.setText(UiUtils.getHtmlFromString(description));

		String url = form.getUrl();
		View urlText = formLayout.findViewById(R.id.url);
		if (TextUtils.isEmpty(url)) {
			urlText.setVisibility(View.GONE);
			// The spacer is hidden only when the link is hidden and the description view is
			// already gone.
			if (descriptionText.getVisibility() == View.GONE) {
				formLayout.findViewById(R.id.description_space).setVisibility(View.GONE);
			}
		} else {
			urlText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The URL is read from the form at click time, not when the listener is set
					// up.
					ActionUtils.actionView(getContext(), form.getUrl());
				}
			});
		}

		List<String> fileNames = form.getFileNames();
		if (fileNames != null) {
			ViewGroup attachContainer = formLayout.findViewById(R.id.attach_container);
			// Clearing first keeps repeated builds from adding the attachment controls twice.
			attachContainer.removeAllViews();
			for (int k = 0, size = fileNames.size(); k < size; k++) {
				String fileName = fileNames.get(k);
				FileControl fileControl = new FileControl(getContext());
				// The loop index identifies the file within the product, so the second name is
				// downloaded with index 1.
				fileControl.setDownloadMode("ACCOUNT_PRODUCT", fileName, productId, k);
				fileControl.setFragment(this);
				attachContainer.addView(fileControl);
			}
		}

		termsView = formLayout.findViewById(R.id.additional_terms);
		replenishView = formLayout.findViewById(R.id.replenish_block);
		amount = replenishView.findViewById(R.id.amount);
		amount.selectCurrencyTo();
		account = replenishView.findViewById(R.id.account);
		account.setFragment(this);
		// Runs on every account change: the "later" entry hides amount and rates, and a real
		// account sets conversion from that account's currency to the selected product currency.
		account.setCallable(new Callable() {
			@Override
			public void methodToPass() {
				int visibility = EMPTY_VALUE.equals(account.getValue()) ? View.GONE : View.VISIBLE;
				amount.setVisibility(visibility);
				courses.setVisibility(visibility);
				if (!account.isEmptyProduct()) {
					amount.setCurrencyFromTo(account.getBankId(), account.getCurrency(), getCurrency(), true);
					courses.accountChanged();
				}
			}
		});
		account.setNewDefValue(EMPTY_VALUE);

		// Builds the replenish block and terms for the first selected currency; it must come after
		// amount and account are bound, because both are used there.
		onCurrencyClick();

		// Each amount edit refreshes the exchange-rate hint.
		amount.setCallable(new Callable() {
			@Override
			public void methodToPass() {
				courses.updateHintCourse(true);
			}
		});

		CheckboxControl toAgree = formLayout.findViewById(R.id.agreement);
		toAgree.setAgreementText(form.getAgreement(), true);
		toAgree.setValidateText(getString(R.string.account_agree_warning));
		toAgree.setFragment(this);
	}

	@Override
	public void setTitle() {
		// The generic title is used until the form arrives, then the product name.
		setTitle(form == null ? getString(R.string.open_account) : getString(R.string.open_product_name,
				form.getName()));
	}

	@Override
	public void onCurrencyClick() {
		// Called by the adapter on each chip click and once from createForm; the term found for
		// the current currency drives both blocks.
		AccountProductTerm term = form.getTerm(getCurrency());
		generateReplenishBlock(term);
		generateAdditionalTerms(term);
	}

	private void generateReplenishBlock(AccountProductTerm term) {
		List<SelectItem> accounts = term == null ? null : term.getAccountsForOpen();
		// No term, or a term with no accounts for funding, hides the whole replenishment block.
		if (accounts == null || accounts.isEmpty()) {
			replenishView.setVisibility(View.GONE);
		} else {
			replenishView.setVisibility(View.VISIBLE);
			Currency currency = term.getCurrency();
			amount.setCurrency(currency);
			// Validators are cleared on every currency switch so limits from the previous term do
			// not pile up.
			amount.clearValidators();
			Double minEntrySum = term.getMinEntryAmount();
			Double maxEntrySum = term.getMaxEntryAmount();
			Currency minCurrency = term.getMinEntryCurrency();
			Currency maxCurrency = term.getMaxEntryCurrency();
			if (currency != null) {
				amount.addValidator(Validator.SUM_VALIDATOR);
				// A limit applies only if its currency matches the term currency; for example, a
				// rouble term with a dollar minimum gets only the sum validator.
				if (currency.equals(minCurrency) && minEntrySum != null) {
					amount.addValidator(Validator.minValue(minEntrySum));
				}
				if (currency.equals(maxCurrency) && maxEntrySum != null) {
					amount.addValidator(Validator.maxValue(maxEntrySum));
				}
			}
			String errorHint = null;
			// A fixed entry amount makes the field read-only with the minimum as its value;
			// otherwise the range is shown as the error hint.
			if (term.hasStaticEntryAmount()) {
				amount.setReadOnly(true);
				amount.setNewDefValue(minEntrySum + "");
			} else {
				amount.setReadOnly(false);
				errorHint = StringUtils.generateFromToAmountsWithDash(getContext(), minEntrySum, minCurrency, maxEntrySum, maxCurrency);
			}
			amount.setErrorHint(errorHint);
			account.setIds(accounts, true);
			try {
				// The term's accounts plus the "later" entry fill the combobox; a
				// missing-pay-accounts failure is only recorded, and the screen still opens.
				account.addToAccountsRequestHelper(this, new AdditionalFieldForCombobox(EMPTY_VALUE,
						getString(R.string.add_funds_to_account_later)));
			} catch (NoPayAccountsException e) {
				FakturaApp.crashlytics.recordException(e);
			}
		}
	}

	private void generateAdditionalTerms(AccountProductTerm term) {
		// Removes children from the end down to index 1 and keeps the first child; with four
		// children, indexes 3, 2 and 1 go.
		for (int i = termsView.getChildCount() - 1; i > 0; i--) {
			termsView.removeViewAt(i);
		}
		termsView.setVisibility(View.GONE);
		if (term != null) {
			Context context = getContext();
			List<String> terms = new ArrayList<>(5);
			// A null flag means the term says nothing, so no line is added; true and false pick
			// opposite texts.
			if (term.isCreditEnabled() != null) {
				terms.add(getString(term.isCreditEnabled() ? R.string.product_credit_yes : R.string.product_credit_no));
			}
			if (term.isDebitEnabled() != null) {
				terms.add(getString(term.isDebitEnabled() ? R.string.product_debit_yes : R.string.product_debit_no));
			}
			// An empty result, meaning no limits, adds no line.
			String initialSum = StringUtils.generateFromToAmounts(context, term.getMinEntryAmount(), term.getMinEntryCurrency(),
					term.getMaxEntryAmount(), term.getMaxEntryCurrency());
			if (!TextUtils.isEmpty(initialSum)) {
				terms.add(getString(R.string.product_initial_amount, initialSum));
			}
			String additionalFees = StringUtils.generateFromToAmounts(context, term.getMinCreditAmount(), term.getMinCreditCurrency(),
					term.getMaxCreditAmount(), term.getMaxCreditCurrency());
			if (!TextUtils.isEmpty(additionalFees)) {
				terms.add(getString(R.string.product_additional_contributions, additionalFees));
			}
			String minBalance = null;
			// An absolute minimum balance wins over a percentage; the amount gets the currency
			// symbol when one is known, while a percentage of 5 reads "5%".
			if (term.getMinBalanceAmount() != null) {
				Currency minBalanceCurrency = term.getMinBalanceCurrency();
				minBalance = NumberUtils.formatSum(term.getMinBalanceAmount()) +
						(minBalanceCurrency == null ? "" : " " + minBalanceCurrency.getCurrencySymbol());
			} else if (term.getMinBalancePercent() != null) {
				minBalance = term.getMinBalancePercent() + "%";
			}
			if (!TextUtils.isEmpty(minBalance)) {
				terms.add(getString(R.string.product_minimum_balance, minBalance));
			}
			// The block stays hidden when no term line was produced.
			if (!terms.isEmpty()) {
				termsView.setVisibility(View.VISIBLE);
				LayoutInflater inflater = LayoutInflater.from(context);
				for (String text : terms) {
					View view = inflater.inflate(R.layout.dot_text, termsView, false);
					((TextView) view.findViewById(R.id.text)).setText(text);
					termsView.addView(view);
				}
			}
		}
	}

	private Currency getCurrency() {
		// Returns null until createForm has bound the list and adapter.
		CurrenciesAdapter adapter = currenciesList == null ? null : (CurrenciesAdapter) currenciesList.getAdapter();
		return adapter == null ? null : adapter.getCurrent();
	}

	@Override
	public boolean customBackBehaviour() {
		return oneProductBackBehaviour();
	}

	@Override
	public void download(FileControl hostControl) {
		// The control is stored before the permission-gated action so the download knows which
		// file it is for.
		this.hostControl = hostControl;
		PermissionUtils.safeCalledAction(this);
	}

	@Override
	protected boolean validate() {
		// Paying in from an account in another currency needs debit permission on that account;
		// otherwise an error is shown and submission stops.
		if (amount.isCurrencyExchange()) {
			Account account = this.account.getAccount();
			if (account != null && !account.getPermissions().isDebitAvailable()) {
				showValidateError(R.string.no_conversion_from_account);
				return false;
			}
		}
		return super.validate();
	}

	@Override
	protected Request createRequest() {
		Currency currency = getCurrency();
		// Hidden controls send null, so a hidden office or replenish block adds nothing to the
		// request.
		String officeId = office.getVisibility() == View.VISIBLE ? office.getValue() : null;
		boolean replenishVisible = replenishView.getVisibility() == View.VISIBLE;
		String replenishId = replenishVisible && account.getVisibility() == View.VISIBLE ? account.getValue() : null;
		String sum = replenishVisible && amount.getVisibility() == View.VISIBLE ? amount.getValue() : null;
		return new OpenAccountRequest(productId, currency != null ? currency.getCode() : null, officeId, replenishId, sum);
	}

	@Override
	public Courses getCourses() {
		return courses;
	}

	@Override
	public int getCoursesText() {
		// With exchange and a chosen account, the text depends on online-rate permission, and 0
		// means no text; without exchange the empty string resource is used.
		return amount.isCurrencyExchange() && account.getAccount() != null ?
				(account.getAccount().getPermissions().isOnlineRateAvailable() ? R.string.currency_exchange_empty_course : 0) : R.string.empty;
	}

	@Override
	public TransferTextboxControl getSumView() {
		return amount;
	}

	// AccountsRequestHelper.Host

	@Override
	public AccountsRequestHelper getAccountsRequestHelper() {
		return accountsRequestHelper;
	}

	@Override
	public void accountsLoaded(int errorMsgId) {
		// The form is rechecked after accounts load, whatever error id was passed.
		checkForm();
	}

	@Override
	public String getConfirmMessage() {
		return getString(R.string.application_complete, getString(R.string.application_complete_go_to));
	}

	@Override
	public String getClickableSpanText() {
		// The clickable link to documents appears only when that drawer item has a positive
		// position.
		return DrawerMenuHelper.DOCS_ORDER > 0 ? getString(R.string.application_complete_go_to) : null;
	}

	@Override
	public void onSpanClick() {
		DrawerMenuLayout drawerMenu = getDrawerMenu();
		if (drawerMenu != null) {
			drawerMenu.setSelectedItem(DrawerMenuHelper.DOCS_ORDER);
		}
	}

	@Override
	public void onScreenView() {
		Analytics.onScreenView("screen_open_account", null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the form, current currency and rate state; requestData reads them back, and
		// restoring the form skips the fetch.
		super.onSaveInstanceState(outState);
		outState.putParcelable(SAVED_FORM, form);
		outState.putParcelable(CURRENCY_KEY, getCurrency());
		courses.saveState(outState);
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_account_open_form;
	}

	/**
	 * Receives the form fetch result and applies it to the fragment.
	 */
	protected static class OpenFormRequestListener extends InsteadOfContentRequestListener<AccountOpenFormFragment> {

		OpenFormRequestListener(AccountOpenFormFragment fragment) {
			super(fragment, null);
		}

		@Override
		public void setBundle(Bundle data) {
			// The form is read under this key, and the title and form check are updated right
			// after.
			fragment.form = data.getParcelable("json/accountOpenForm");
			fragment.setTitle();
			fragment.checkForm();
		}
	}
}
