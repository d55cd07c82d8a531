/*
 * Shows a form for closing an account, where the user chooses where the remaining money goes: to
 * one of their own accounts, or to another person's account at a given bank. On start it restores
 * the close form and any already-sent application from saved state, and it requests the form from
 * the server only when neither was saved. FormRequestListener stores the server's form, and
 * accountsLoaded reacts to the account check; both then call checkForm so that createForm can
 * build the screen. createForm either shows the already-sent application as a card or builds the
 * transfer controls. The direction combobox switches those controls on and off and tells Courses
 * to refresh, while the anonymous sum view gives Courses the amount and currency pair.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.AccountCloseFormRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.CloseAccountRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.AccountCloseForm;
import ru.taltavia.faktura.multibank.model.AccountDoc;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.ConversionInOutPair;
import ru.taltavia.faktura.multibank.model.Courses;
import ru.taltavia.faktura.multibank.model.forms.AccountsControl;
import ru.taltavia.faktura.multibank.model.forms.AccountsRequestHelper;
import ru.taltavia.faktura.multibank.model.forms.Callable;
import ru.taltavia.faktura.multibank.model.forms.ComboboxControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.adapter.DocsAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.FinancesAdapter;
import ru.taltavia.faktura.multibank.ui.inner.FinanceLimitDecoration;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuHelper;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuLayout;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

public class AccountCloseFragment extends FormFragment implements AccountsRequestHelper.Host, SearchItemFragment.Host, Courses.CoursesView, View.OnClickListener, Callable {

	/**
	 * KIND names the direction combobox field and is also the bundle key under which the sent
	 * application is saved.
	 */
	private static final String KIND = "transferDirection";
	private static final String INNER_TO = "payeeProduct";
	private static final String OTHER_TO = "payeeAccountNumber";
	private static final String OTHER_USER = "payeeName";
	private static final String OTHER_BANK = "payeeBankId";

	private AccountsControl to;
	private Account account;
	private AccountsRequestHelper accountsRequestHelper;
	private AccountCloseForm closeForm;
	private AccountDoc sentDocument;
	private Courses.CoursesSumView coursesSumView;
	private Courses courses;

	@Override
	protected void requestData(Bundle savedInstanceState) {
		// Courses is created before anything else because the form callbacks and
		// onSaveInstanceState both use it.
		courses = Courses.create(savedInstanceState, this, viewsState.getContent());
		account = AccountDetailFragment.getAccount(getArguments());
		accountsRequestHelper = new AccountsRequestHelper(this, savedInstanceState);
		closeForm = savedInstanceState == null ? null : savedInstanceState.<AccountCloseForm>getParcelable(
				"saved_bundle_data");
		sentDocument = savedInstanceState == null ? null : savedInstanceState.<AccountDoc>getParcelable(KIND);
		// A form or application restored from state skips the network call; otherwise
		// FormRequestListener fills closeForm when the response arrives.
		if (closeForm == null && sentDocument == null) {
			AccountCloseFormRequest closeFormRequest = new AccountCloseFormRequest(account.getId());
			sendRequest(closeFormRequest.addListener(new FormRequestListener(this)));
		}
		// This runs on every start, restored or not; its result comes back through accountsLoaded.
		accountsRequestHelper.checkAccounts();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.account_list);
		FinancesAdapter adapter = new FinancesAdapter(getContext(), account);
		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration(new FinanceLimitDecoration(getContext()));
	}

	@Override
	public void setTitle() {
		setTitle(R.string.closing_account);
	}

	@Override
	protected boolean checkForm() {
		// Once the sent-application card is shown, the content tag is set, so this returns false
		// without calling super.checkForm. A late form or accounts response then cannot build the
		// screen a second time.
		return viewsState.getContent().getTag() == null && super.checkForm();
	}

	@Override
	protected void createForm() throws NoPayAccountsException, NoValidFormException {
		// When both a sent application and a form exist, the application wins and the editable
		// form is hidden.
		if (sentDocument != null) { // приоритетная форма
			formLayout.setVisibility(View.GONE);
			ViewGroup offerBlock = (ViewGroup) viewsState.getContent().findViewById(R.id.offer_block);
			offerBlock.setVisibility(View.VISIBLE);
			DocsAdapter.FreeDocHolder holder = DocsAdapter.FreeDocHolder.createHolder(LayoutInflater.from(getContext()), offerBlock);
			holder.bind(sentDocument, null);
			holder.itemView.setOnClickListener(this);
			offerBlock.addView(holder.itemView);
			viewsState.getContent().setBackgroundColor(UiUtils.TRANSPARENT);
			// The tag is the marker that checkForm tests to stop later rebuilds.
			viewsState.getContent().setTag(sentDocument);
			return;
		}
		// This also fires while the form has not been loaded yet, because closeForm is still null
		// then.
		if (closeForm == null || !closeForm.isValid()) {
			throw new NoValidFormException(getString(R.string.to_close_account_contact_your_bank));
		}

		formLayout.addColorTitle(R.string.close_account_transfer_money);

		Field kindList = Field.newCombobox(KIND, R.string.empty, null,
				true, null);
		final ComboboxControl kind = formLayout.addCombobox(kindList);
		kind.hideName();
		final List<SelectItem> selectItems = new ArrayList<>(3);
		// Each item stores the direction's enum name as its value, and the callback below parses
		// it back with getDirection. Only OWN and OTHER add controls; any other direction adds
		// just a choice.
		for (AccountCloseForm.TransferDirections transfers : closeForm.getTransferDirections()) {
			selectItems.add(new SelectItem(transfers.getDirection().name(), transfers.getName(getContext())));
			switch (transfers.getDirection()) {
				case OWN:
					Field accountCloseField = Field.newCombobox(INNER_TO, R.string.payment_to, transfers.getAccounts(),
							true, null);
					// to is set only when the form offers an OWN direction. Otherwise it stays
					// null, and the sum view, getCoursesText and the callable registration all
					// check for that.
					to = (AccountsControl) formLayout.addAccountsControl(accountCloseField, this).setColorTitle();
					break;
				case OTHER:
					BankSettings settings = BanksHelper.getSelectedBankSettings();
					// This is true only when selected bank settings exist and account20only()
					// returns true; the same flag goes to both the field and the textbox.
					boolean account20 = settings != null && settings.account20only();
					Field otherToField = Field.newAccountTextboxField(getContext(),
							OTHER_TO, R.string.account_recipient, null, account20, true, false);
					formLayout.addAccountTextbox(otherToField, account20);
					Field otherUserField = Field.newTextbox(OTHER_USER,
							R.string.fio_recipient, R.string.fio_recipient_hint, null)
							.setRequired(true);
					// The recipient name is required and limited to 160 characters.
					otherUserField.addValidator(Validator.maxLength(160));
					formLayout.addTextbox(otherUserField);
					Field otherField = Field.newTextbox(OTHER_BANK, R.string.account_props_bank,
							R.string.bank_hint, null).setRequired(true);
					formLayout.addAutoComplete(otherField, this);
					break;
			}
		}
		kind.validateLoadedData(selectItems);
		kind.setCallable(new Callable() {
			@Override
			public void methodToPass() {
				// Every direction control starts hidden, and only those for the chosen value are
				// shown. A value that parses to null leaves all of them hidden. For example,
				// choosing OTHER shows the account, name and bank fields and hides to.
				AccountCloseForm.Direction value = AccountCloseForm.Direction.getDirection(kind.getValue());
				int inner = View.GONE;
				int otherAccount = View.GONE;
				int otherUser = View.GONE;
				int otherBank = View.GONE;
				if (value != null) {
					switch (value) {
						case OWN:
							inner = View.VISIBLE;
							break;
						case OTHER:
							otherAccount = View.VISIBLE;
							otherUser = View.VISIBLE;
							otherBank = View.VISIBLE;
							break;
					}
				}
				setControlVisibility(to, inner);
				setControlVisibility(formLayout.getValidateControl(OTHER_TO), otherAccount);
				setControlVisibility(formLayout.getValidateControl(OTHER_USER), otherUser);
				setControlVisibility(formLayout.getValidateControl(OTHER_BANK), otherBank);
				// The exchange state depends on whether to is visible, so rates are refreshed
				// after every direction change.
				courses.accountChanged();
			}
		});

		coursesSumView = new Courses.CoursesSumView() {
			@Override
			public Double getDoubleValue() {
				// The amount is always the whole pay sum of the account being closed.
				return account.getPaySum(null);
			}

			@Override
			public ConversionInOutPair getPair() {
				return to == null ? null : new ConversionInOutPair(account.getBankId(),
						account.getCurrency(), to.getCurrency());
			}

			@Override
			public boolean isCurrencyExchange() {
				// This is true only when the OWN account control is visible and the two currency
				// codes differ, for example a USD account closing into a RUB account.
				return to != null && to.getVisibility() == View.VISIBLE &&
						account.getCurrencyCode() != null &&
						!account.getCurrencyCode().equals(to.getCurrencyCode());
			}

			@Override
			public boolean isThisWriteOff() {
				return true;
			}
		};

		if (to != null) {
			to.setCallable(this);
		}
	}

	@Override
	public void methodToPass() {
		// This is registered only when to is non-null, and it is fired by that control. Picking an
		// empty product does not trigger a rate refresh.
		if (to.isEmptyProduct()) {
			return;
		}
		courses.accountChanged();
	}

	private void setControlVisibility(ValidateControl control, int inner) {
		if (control != null) {
			control.setVisibility(inner);
		}
	}

	@Override
	protected void onFormCreated() {
		// The submit button is hidden while the sent application is shown.
		viewsState.getBtn().setVisibility(sentDocument == null ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		// The only view given this listener is the sent-application card, so a click opens that
		// document.
		innerClick(AccountDocFragment.newInstance(sentDocument));
	}

	@Override
	protected Request createRequest() {
		// The request takes its field values from the current formLayout controls.
		return new CloseAccountRequest(account.getId(), formLayout);
	}

	@Override
	public boolean showCustomErrorDialog(CustomRequestException e, Request request, int listenerType) {
		// Every error code except REQUEST_ALREADY_SENT keeps the default dialog handling.
		if (e.getErrorCode() != ErrorHandler.REQUEST_ALREADY_SENT) {
			return super.showCustomErrorDialog(e, request, listenerType);
		} else {
			// The server sends the existing application in the error details under the same key as
			// the form. If details are missing, sentDocument becomes null.
			sentDocument = e.getDetails() == null ? null : // вместо ошибки получаем заявку
					e.getDetails().<AccountDoc>getParcelable("json/accountCloseForm");
			checkForm(); // заполняем форму
			// Returning true suppresses the default error dialog, because the application card
			// replaces it.
			return true;
		}
	}

	@Override
	public Courses getCourses() {
		return courses;
	}

	@Override
	public int getCoursesText() {
		// This uses the same test as isCurrencyExchange. With no exchange it returns
		// R.string.empty. With an exchange it returns the empty-course text when online rates are
		// allowed, and 0 when they are not.
		return to != null && to.getVisibility() == View.VISIBLE &&
				account.getCurrencyCode() != null &&
				!account.getCurrencyCode().equals(to.getCurrencyCode())
				? (account.getAccount().getPermissions().isOnlineRateAvailable() ? R.string.currency_exchange_empty_course : 0)
				: R.string.empty;
	}

	@Override
	public Courses.CoursesSumView getSumView() {
		return coursesSumView;
	}

	@Override
	public void accountsLoaded(int errorMsgId) {
		// A zero id means the accounts check passed. Any other id is shown as an empty state, and
		// the submit button is hidden.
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
		// The clickable link text appears only when DOCS_ORDER is positive, and onSpanClick opens
		// that drawer item.
		return DrawerMenuHelper.DOCS_ORDER > 0 ? getString(R.string.application_complete_go_to) : null;
	}

	@Override
	public void onSpanClick() {
		DrawerMenuLayout menu = getDrawerMenu();
		if (menu != null) {
			menu.setSelectedItem(DrawerMenuHelper.DOCS_ORDER);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values are saved so that requestData can restore them without fetching the form
		// again.
		outState.putParcelable("saved_bundle_data", closeForm);
		outState.putParcelable(KIND, sentDocument); // сохраняем состояние заявления
		courses.saveState(outState);
	}

	@Override
	public void onScreenView() {
		Analytics.onScreenView("screen_close_account", null);
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_account_close_form;
	}

	protected static class FormRequestListener extends InsteadOfContentRequestListener<AccountCloseFragment> {

		FormRequestListener(AccountCloseFragment fragment) {
			super(fragment, null);
		}

		/**
		 * The form is read from the response bundle under "json/accountCloseForm", and then
		 * checkForm builds the screen if the fragment is ready.
		 */
		@Override
		public void setBundle(Bundle bundle) {
			((AccountCloseFragment) fragment).closeForm = bundle.getParcelable("json/accountCloseForm");
			fragment.checkForm();
		}
	}
}
