/*
 * Runs a two-step form for creating or editing a phone auto-payment. requestData loads either the
 * existing payment's form (edit) or the operator list (new), and checks accounts alongside. The
 * listeners store what the server returns in the fragment's fields and call checkForm, which
 * builds the form from them. Step one shows only the phone and operator control. Submitting it
 * fetches a PhoneAutoPayForm through FormOverRequestListener. Step two adds account, amount and
 * agreement fields, and submitting it sends PhoneAutoPayRequest.edit, handled by
 * ActionRequestListener. form, services and agreementText are saved so a recreated fragment
 * resumes the same step.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.ConfirmationRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetPhoneServiceRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.PhoneAutoPayFormRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.PhoneAutoPayRequest;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.CityService;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.PhoneAutoPay;
import ru.taltavia.faktura.multibank.model.PhoneAutoPayForm;
import ru.taltavia.faktura.multibank.model.forms.AccountComboboxType;
import ru.taltavia.faktura.multibank.model.forms.AccountsControl;
import ru.taltavia.faktura.multibank.model.forms.AccountsRequestHelper;
import ru.taltavia.faktura.multibank.model.forms.CheckboxControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.MobileServiceControl;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

public class PhoneAutoPaymentFormFragment extends FormFragment implements MobileServiceControl.IGetOperator, AccountsRequestHelper.HostWithDefaultType, BackInterface, Currency.FormHost {
	private static final String AUTO_PAYMENT_KEY = "auto_key";
	private static final String SERVICES_KEY = "services_key";
	/**
	 * Also used as the field name of the threshold control, whether it is built as a textbox or a
	 * combobox.
	 */
	private static final String THRESHOLD_AMOUNT = "thresholdAmount";

	/**
	 * Read from arguments; null means a new auto-payment is being created, non-null means an
	 * existing one is edited or deleted.
	 */
	@Nullable
	private PhoneAutoPay phoneAutoPay;
	@Nullable
	private ArrayList<CityService> services;
	/**
	 * Stays null until the server returns a form; whether it is set decides which request
	 * createRequest builds and which listener handles it.
	 */
	@Nullable
	private PhoneAutoPayForm form;
	/**
	 * Created only once, so a null value tells createForm it is on its first pass.
	 */
	@Nullable
	private MobileServiceControl mobileServiceControl;
	private AccountsRequestHelper accountsHelper;
	/**
	 * When non-empty, createForm adds an agreement checkbox that enables or disables the submit
	 * button.
	 */
	private String agreementText;
	@Nullable
	private CheckboxControl agreementCheckbox;

	/**
	 * The target fragment later gets a silent refresh through ListHost if it implements it; the
	 * "opk_one_prod" flag is cleared by ActionRequestListener after a successful action.
	 */
	public static Fragment newInstance(PhoneAutoPay phoneAutoPay, Fragment targetFragment, boolean oneProduct) {
		Fragment fragment = new PhoneAutoPaymentFormFragment();
		Bundle args = new Bundle();
		args.putParcelable(AUTO_PAYMENT_KEY, phoneAutoPay);
		args.putBoolean("opk_one_prod", oneProduct);
		fragment.setArguments(args);
		fragment.setTargetFragment(targetFragment, 42);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Restores saved state first. When editing, the form is always requested. For a new payment
	 * the operator list is requested only if none was restored, so a recreated fragment reuses
	 * saved services without a network call.
	 */
	@Override
	protected void requestData(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		phoneAutoPay = args == null ? null : args.getParcelable(AUTO_PAYMENT_KEY);
		services = savedInstanceState == null ? null : savedInstanceState.getParcelableArrayList(SERVICES_KEY);
		form = savedInstanceState == null ? null : savedInstanceState.getParcelable("saved_bundle_data");
		agreementText = savedInstanceState == null ? null : savedInstanceState.getString("agreementText");
		accountsHelper = new AccountsRequestHelper(this, savedInstanceState);

		if (phoneAutoPay == null) {
			if (services == null) {
				GetPhoneServiceRequest request = GetPhoneServiceRequest.getList();
				request.addListener(new FormRequestListener(this));
				sendRequest(request);
			}
		} else {
			PhoneAutoPayFormRequest phoneAutoPayFormRequest = new PhoneAutoPayFormRequest(phoneAutoPay.getPhoneNumber(), null, phoneAutoPay == null ? null : phoneAutoPay.getId());
			phoneAutoPayFormRequest.addListener(new FormRequestListener(this));
			sendRequest(phoneAutoPayFormRequest);
		}
		// Runs regardless of the branch above; its result comes back through accountsLoaded.
		accountsHelper.checkAccounts();
	}

	@Override
	public void setTitle() {
		setTitle(R.string.auto_payment);
	}

	@Override
	protected boolean checkForm() {
		// Keeps the form from being considered ready until accounts have loaded successfully.
		return accountsHelper.isAccountLoadedSuccessfully() && super.checkForm();
	}

	@Override
	protected void createForm() throws NoPayAccountsException, NoValidFormException {
		// A new payment cannot proceed without at least one operator to pick.
		if (phoneAutoPay == null && (services == null || services.isEmpty())) {
			throw new NoValidFormException(getString(R.string.no_auto_payments_available));
		}
		boolean mobileForm = false;
		if (mobileServiceControl == null) {
			mobileServiceControl = new MobileServiceControl(getContext());
			formLayout.addToLayout(mobileServiceControl);
			mobileServiceControl.setFragment(this);
			mobileForm = true;
			// When editing, phone and operator are fixed: the control is read-only and offers only
			// the payment's own service.
			if (phoneAutoPay != null) {
				mobileServiceControl.setReadOnly(true);
				mobileServiceControl.setPhone(phoneAutoPay.getPhoneNumber());
				if (phoneAutoPay.getService() != null) {
					mobileServiceControl.setServices(Collections.singletonList(phoneAutoPay.getService()));
					mobileServiceControl.setRequestData(phoneAutoPay.getService().getId());
				}
			} else {
				mobileServiceControl.setServices(services);
			}
			viewsState.setBtnText(R.string.continue_btn);
		}
		// The form is required when editing an existing payment or once the phone step has already been shown
		if (form == null && (phoneAutoPay != null || !mobileForm)) {
			throw new NoValidFormException(getString(R.string.no_auto_payment_info_available));
		}
		// Second step: the phone part is frozen and the payment fields from the form are appended
		// below it.
		if (form != null) {
			mobileServiceControl.setReadOnly(true);
			mobileServiceControl.hidePersonBtn();
			// The source-account combobox starts from the form's "from" value and reports currency
			// changes back to this fragment.
			AccountsControl accountsControl = formLayout.addAccountsControl(Field.newCombobox("from", R.string.payment_write_off_with, AccountComboboxType.P_FSG, form.getFrom(), phoneAutoPay != null), this);

			final TextboxControl amountField;
			PhoneAutoPayForm.Field thresholdAmount = form.getThresholdAmount();
			if (thresholdAmount != null) {
				final ArrayList<SelectItem> li = thresholdAmount.getAmountList();
				// With no preset amounts the threshold is typed in; otherwise it is chosen from
				// the list.
				if (li == null || li.isEmpty()) {
					formLayout.addTextbox(Field.newTextbox(THRESHOLD_AMOUNT, R.string.auto_payment_refill_when, R.string.empty, thresholdAmount.getAmount(), true, true, true).addValidators(thresholdAmount.createAmountValidators())).setErrorHint(thresholdAmount.createAmountHint(R.string.auto_payment_specify_threshold, getContext()));
				} else {
					// Prepends a prompt item unless the first item has no id. For example, ids
					// [100, 300] become [prompt, 100, 300].
					if (li.get(0).getId() != null) {
						li.add(0, new SelectItem(R.string.auto_payment_refill_when));
					}
					formLayout.addCombobox(Field.newCombobox(THRESHOLD_AMOUNT, R.string.auto_payment_refill_when, li, true, null)).setHideNameWhenEmpty(true);
				}
			}
			if (form.getAmount() != null) {
				amountField = formLayout.addTextbox(Field.newTextbox("amount", R.string.auto_payment_refill_amount, R.string.empty, form.getAmount().getAmount(), true, true, true).addValidators(form.getAmount().createAmountValidators()));
				amountField.setErrorHint(form.getAmount().createAmountHint(R.string.auto_payment_specify_refill_amount, getContext()));
			} else {
				amountField = null;
			}
			if (form.getMonthlyLimitAmount() != null) {
				final TextboxControl monthlyLimitAmount = formLayout.addTextbox(Field.newTextbox("monthlyLimitAmount", R.string.auto_payment_refill_limit, R.string.empty, form.getMonthlyLimitAmount().getAmount(), true, true, true).addValidators(form.getMonthlyLimitAmount().createAmountValidators()));
				monthlyLimitAmount.setErrorHint(form.getMonthlyLimitAmount().createAmountHint(R.string.auto_payment_specify_refill_limit_per_month, getContext()));
				if (amountField != null) {
					// Cross-field check: a refill amount of 500 with a monthly limit of 300 fails
					// with the message, while an empty value in either field passes.
					amountField.addValidator(new Validator(Validator.ValidatorType.SPECIFIC, null, getString(R.string.auto_payment_amount_more_than_limit)) {
						@Override
						protected String specificValidate(String fieldValue) {
							Double amount = amountField.getDoubleValue();
							Double limit = monthlyLimitAmount.getDoubleValue();
							return amount != null && limit != null && amount > limit ? getMessage() : null;
						}
					});
				}
			}
			createAgreementTextControl();
			viewsState.setBtnText(phoneAutoPay == null ? R.string.bar_add : R.string.bar_save);
			// Applies the selected account's currency to the form's fields right after building
			// them.
			currencyChange(accountsControl.getCurrency());
		}
	}

	@Override
	protected Request createRequest() {
		// Before a form exists, the entered phone and operator are sent to fetch the form;
		// afterwards all form fields are submitted together with the payment id, which is null for
		// a new payment.
		String phonePayment = mobileServiceControl == null ? null : mobileServiceControl.getPhoneValue();
		String serviceId = mobileServiceControl == null ? null : mobileServiceControl.getValue();
		final Long id = phoneAutoPay == null ? null : phoneAutoPay.getId();
		return form == null ? new PhoneAutoPayFormRequest(phonePayment, serviceId, id) :
				PhoneAutoPayRequest.edit(phonePayment, serviceId, id, formLayout.getFields());
	}

	@Override
	protected RequestListener getVerifyListener() {
		// Step one shows the fetched form over the current content, while step two ends in a
		// confirmation.
		return form == null ? new FormOverRequestListener(this) : new ActionRequestListener(this);
	}

	@Override
	public String getConfirmMessage() {
		return getString(phoneAutoPay == null ? R.string.auto_payment_success_add : R.string.auto_payment_success_edit);
	}

	/**
	 * Drops pending requests and looks up the operator for the typed phone; the listener gets the
	 * control position to update.
	 */
	@Override
	public void phoneChanged(String phone, int position) {
		requestList.clear();
		sendRequest(GetPhoneServiceRequest.getOperator(phone).addListener(new GetPhoneServiceRequest.GetOperatorListener(this, position)), false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Delete is offered only for an existing payment that allows it, so phoneAutoPay is
		// non-null whenever delete_btn is selected.
		if (phoneAutoPay != null && phoneAutoPay.canDelete()) {
			inflater.inflate(R.menu.menu_delete, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete_btn) {
			sendRequest(PhoneAutoPayRequest.delete(phoneAutoPay.getId())
					.addListener(new DeleteRequestListener(this)));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void currencyChange(Currency currency) {
		formLayout.currencyChange(currency);
	}

	@Override
	public void accountsLoaded(int errorMsgId) {
		// Zero means accounts loaded; any other value is a message id shown in place of the form,
		// with the button hidden.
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
		return accountsHelper;
	}

	@Override
	public AccountComboboxType getDefaultType() {
		return AccountComboboxType.P_FSG;
	}

	@Override
	public boolean customBackBehaviour() {
		return oneProductBackBehaviour();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key "saved_bundle_data" must match the one requestData reads it back with.
		outState.putParcelable("saved_bundle_data", form);
		outState.putString("agreementText", agreementText);
		outState.putParcelableArrayList(SERVICES_KEY, services);
	}

	@Override
	public void onScreenView() {
		Analytics.onScreenView("screen_auto_payment_form", null);
	}

	/**
	 * Requires the fragment's view, since the submit button is looked up by id.
	 */
	private void createAgreementTextControl() {
		if (!TextUtils.isEmpty(agreementText) && getView() != null) {
			//noinspection ConstantConditions
			final Button buttonView = (Button) getView().findViewById(R.id.btn);

			agreementCheckbox = formLayout.addCheckbox(Field.newAgreement(agreementText, null), this);
			agreementCheckbox.setListener((checkboxView, checked) -> {
				buttonView.setClickable(agreementCheckbox.isChecked());
				buttonView.setEnabled(agreementCheckbox.isChecked());
			});
			// Sets the button state immediately so it matches the checkbox before any toggle.
			buttonView.setEnabled(agreementCheckbox.isChecked());
		}
	}

	/**
	 * Implemented by a target fragment that should reload its list quietly after an add, edit or
	 * delete.
	 */
	public interface ListHost {
		void requestInfo(boolean silent);
	}

	/**
	 * Supplies the delete confirmation text, then lets ActionRequestListener refresh the target
	 * and show it.
	 */
	protected static class DeleteRequestListener extends ActionRequestListener {

		DeleteRequestListener(PhoneAutoPaymentFormFragment fragment) {
			super(fragment);
		}

		@Override
		public void setBundle(Bundle bundle) {
			if (bundle != null) {
				bundle.putString("confirmHtml", fragment.getString(R.string.auto_payment_success_delete));
			}
			super.setBundle(bundle);
		}
	}

	/**
	 * After a successful save or delete, clears the one-product flag in the arguments and asks the
	 * target list to refresh silently before showing the confirmation.
	 */
	protected static class ActionRequestListener extends ConfirmationRequestListener {

		ActionRequestListener(PhoneAutoPaymentFormFragment fragment) {
			super(fragment);
		}

		@Override
		public void setBundle(Bundle bundle) {
			if (fragment.getArguments() != null) {
				fragment.getArguments().putBoolean("opk_one_prod", false);
			}
			if (fragment.getTargetFragment() instanceof ListHost) {
				((ListHost) fragment.getTargetFragment()).requestInfo(true);
			}
			super.setBundle(bundle);
		}
	}

	/**
	 * Handles the answer to step one: it keeps the returned form and agreement text, then re-runs
	 * checkForm so the second step appears.
	 */
	protected static class FormOverRequestListener extends OverContentRequestListener<PhoneAutoPaymentFormFragment> {
		FormOverRequestListener(PhoneAutoPaymentFormFragment fragment) {
			super(fragment);
		}

		@Override
		public void setBundle(Bundle bundle) {
			fragment.form = bundle.getParcelable("json/getPhoneAutoPayForm");
			fragment.agreementText = bundle.getString("agreementText");
			fragment.formLayout.fixValidatePosition();
			fragment.checkForm();
		}
	}

	/**
	 * Serves both initial requests and tells them apart by which key the bundle holds. A non-empty
	 * operator list gets a placeholder entry at index 0, so [A, B] becomes [prompt, A, B].
	 */
	protected static class FormRequestListener extends InsteadOfContentRequestListener<PhoneAutoPaymentFormFragment> {
		FormRequestListener(PhoneAutoPaymentFormFragment fragment) {
			super(fragment, null);
		}

		@Override
		public void setBundle(Bundle bundle) {
			if (bundle.containsKey("json/getPhoneAutoPayForm")) {
				fragment.form = bundle.getParcelable("json/getPhoneAutoPayForm");
				fragment.agreementText = bundle.getString("agreementText");
			} else {
				fragment.services = bundle.getParcelableArrayList("json/getPhoneServiceList");
				if (fragment.services != null && !fragment.services.isEmpty()) {
					fragment.services.add(0, new CityService(R.string.phone_operator));
				}
			}
			fragment.checkForm();
		}
	}
}
