/*
 * Runs a four-page loan application inside the form fragment base class and sends it when the last
 * page passes validation. requestData restores the page index and starts loading; when the
 * fragment is not the main variant, it first sends a main-variant request whose listener then asks
 * for the user form. ProductsRequestListener stores the parsed CreditUserForm before calling
 * checkForm, and createForm refuses to build without it. The createStep methods fill the shared
 * formLayouts array, indexed by the StepView's current step. The button, back handling, checkbox
 * callbacks and createRequest all read pages from that array.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.CreditUserFormRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.SendCreditFormRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.SetMainVariantRequest;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.CreditProduct;
import ru.taltavia.faktura.multibank.model.CreditUserForm;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.forms.AddressControl;
import ru.taltavia.faktura.multibank.model.forms.ChangeListener;
import ru.taltavia.faktura.multibank.model.forms.CheckboxControl;
import ru.taltavia.faktura.multibank.model.forms.CreditFormLayout;
import ru.taltavia.faktura.multibank.model.forms.DateControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.multibank.model.forms.MultipleAddLayout;
import ru.taltavia.faktura.multibank.model.forms.SearchItemControl;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.multibank.ui.adapter.CreditVariantsAdapter;
import ru.taltavia.faktura.multibank.ui.view.ExtendScrollView;
import ru.taltavia.faktura.multibank.ui.view.StepView;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.BundleUtils;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.ValidatorUtils;
import ru.taltavia.faktura.network.request.Request;

/**
 * Implements ChangeListener through methodToPass, which checkboxes call back on change, and
 * BackInterface through customBackBehaviour. It serves SearchItemFragment.NestedHost through
 * getChildById.
 */
public class CreditFormFragment extends FormFragment implements ChangeListener, BackInterface, SearchItemFragment.NestedHost {

	/**
	 * Argument keys shared by the newInstance factories, sendRequestUserForm, requestData and
	 * createRequest.
	 */
	private static final String PRODUCT_ID = "lpid";
	private static final String PRODUCT_AMOUNT = "lpa";
	private static final String PRODUCT_TERM = "lpt";
	private static final String PRODUCT_INS = "lpins";
	private static final String VARIANT_ID = "variant_id";
	private static final String PPR_ID = "pprid";
	/**
	 * Key under which onSaveInstanceState stores the page index and requestData reads it back.
	 */
	private static final String CURRENT_STEP = "step";
	/**
	 * Handed to CreditFormLayout.setStartId at the start of requestData, before any page is built.
	 */
	private static final int START_ID = 1000;

	/**
	 * Variant without PPR_ID, so sendRequestUserForm passes null for it and requestData has no
	 * VARIANT_ID to send.
	 */
	public static CreditFormFragment newInstance(String id, double amount, CreditProduct.Period term, boolean ins) {
		Bundle args = new BundleUtils().putString(PRODUCT_ID, id).putDouble(PRODUCT_AMOUNT, amount).putParcelable(PRODUCT_TERM, term)
				.putBoolean(PRODUCT_INS, ins).getBundle();
		CreditFormFragment fragment = new CreditFormFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Also stores the variant id and the increase-limit flag; when the flag is set,
	 * sendRequestUserForm passes 12 to the user-form request.
	 */
	public static CreditFormFragment newInstance(String id, double amount, CreditProduct.Period term, boolean ins,
												 String variantId, Long pprid, boolean isRequestTypeIncreaseLimit) {
		Bundle args = new BundleUtils().putString(PRODUCT_ID, id).putDouble(PRODUCT_AMOUNT, amount).putParcelable(PRODUCT_TERM, term)
				.putBoolean(PRODUCT_INS, ins).putString(VARIANT_ID, variantId).putLong(PPR_ID, pprid)
				.putBoolean("is_request_type_increase_limit", isRequestTypeIncreaseLimit).getBundle();
		CreditFormFragment fragment = new CreditFormFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Stores no PRODUCT_ID or PRODUCT_AMOUNT, so createRequest sends null for both and the
	 * user-form request gets a null product id.
	 */
	public static CreditFormFragment newInstance(long pprId, boolean isProtecting) {
		Bundle args = new BundleUtils().putLong(PPR_ID, pprId).putBoolean(PRODUCT_INS, isProtecting).getBundle();
		CreditFormFragment fragment = new CreditFormFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * One page per step, with index equal to the StepView step. Its length of 4 makes index 3 the
	 * page whose button sends the application.
	 */
	private CreditFormLayout[] formLayouts = new CreditFormLayout[4];
	private StepView stepView;
	/**
	 * Set only by addRelativesArray. The "no cohabiting relatives" checkbox hides or shows it, and
	 * stays null when the relatives list is empty.
	 */
	private MultipleAddLayout ma;

	/**
	 * Toggled by the "no cohabiting relatives" checkbox and passed into SendCreditFormRequest.
	 */
	private boolean isNoCohabitingRelative = false;
	/**
	 * When false, requestData first sends SetMainVariantRequest; its listener then requests the
	 * user form.
	 */
	private boolean isMainVariant = true;
	/**
	 * Stays null until ProductsRequestListener fills it. While it is null, requestData starts
	 * loading again, and createForm throws NoValidFormException.
	 */
	private CreditUserForm creditForm;
	private ScrollView scrollView;
	/**
	 * Shared by the previous-name row and the contact-person name row; both require the name
	 * pattern and at least two words.
	 */
	private List<Validator> fioValidators;

	public void setMainVariant(boolean mainVariant) {
		isMainVariant = mainVariant;
	}

	/**
	 * The args bundle is the saved state rather than the fragment arguments; it supplies only the
	 * page index.
	 */
	@Override
	protected void requestData(Bundle args) {
		// Must run before createForm builds any CreditFormLayout.
		CreditFormLayout.setStartId(START_ID);

		fioValidators = Arrays.asList(ValidatorUtils.getNameLoanPatternValidator(getContext()),
				ValidatorUtils.getMinTwoWordsValidator(getContext()));

		ViewState viewState = getViewState();
		// When there is no view state, stepView stays unassigned here.
		if (viewState != null) {
			scrollView = (ScrollView) viewState.getContent().findViewById(R.id.scroll);
			stepView = (StepView) viewState.getContent().findViewById(R.id.step_view);
		}

		if (creditForm == null && isMainVariant) {
			sendRequestUserForm();
		} else if (creditForm == null) {
			Bundle arg = getArguments();
			if (arg != null) {
				String variantId = arg.getString(PRODUCT_ID);
				String formId = arg.getString(VARIANT_ID);
				SetMainVariantRequest requestMain = new SetMainVariantRequest(NumberUtils.parseLong(variantId != null ? variantId : "", 0L),
						NumberUtils.parseLong(formId != null ? formId : "", 0L));
				requestMain.addListener(new MainVariantListener(this));
				sendRequest(requestMain);
			}
		}

		// Defaults to page 0 on first start; after recreation the page saved by
		// onSaveInstanceState is restored and the button label updated to match.
		int step = 0;
		if (args != null) {
			step = args.getInt(CURRENT_STEP);
		}
		stepView.go(step);
		updateBtnText(step);
	}

	/**
	 * Requests the applicant's form data. PPR_ID is sent only when present in the arguments,
	 * otherwise null, and the third argument is 12 only for increase-limit requests.
	 */
	private void sendRequestUserForm() {
		Bundle arg = getArguments();
		if (arg != null) {
			CreditUserFormRequest request = new CreditUserFormRequest(arg.getString(PRODUCT_ID),
					arg.containsKey(PPR_ID) ? Long.valueOf(arg.getLong(PPR_ID)) : null,
					arg.getBoolean("is_request_type_increase_limit") ? Integer.valueOf(12) : null);
			request.addListener(new ProductsRequestListener(this));
			sendRequest(request);
		}
	}

	@Override
	public void setTitle() {
		setTitle(R.string.loan_application);
	}

	/**
	 * Example: step 3 equals length 4 minus 1, so it shows the send label; steps 0 to 2 show
	 * "continue".
	 */
	private void updateBtnText(int step) {
		viewsState.setBtnText(step == formLayouts.length - 1 ? R.string.send_application_btn : R.string.text_continue);
	}

	/**
	 * Validates only the visible page. Invalid input shows a toast and stays put; a valid inner
	 * page swaps visibility to the next page; a valid last page sends the request. Example: valid
	 * at step 3 gives newStep 4, which is not below 4, so sendActionRequest runs.
	 */
	@Override
	public void onBtnClick() {
		int currentStep = stepView.getCurrentStep();
		if (formLayouts[currentStep].validate()) {
			int newStep = currentStep + 1;
			if (newStep < formLayouts.length) {
				formLayouts[currentStep].setVisibility(View.GONE);
				formLayouts[newStep].setVisibility(View.VISIBLE);
				stepView.go(newStep);
				updateBtnText(newStep);

				// Delayed so focus and the scroll to the top happen after the newly shown page is
				// laid out, rather than keeping the previous page's scroll offset.
				stepView.postDelayed(() -> {
					stepView.requestFocus();
					scrollView.fullScroll(ScrollView.FOCUS_UP);
				}, 2);
			} else {
				sendActionRequest();
			}
		} else {
			UiUtils.showCenterToast(getContext(), R.string.loan_application_not_valid);
		}
	}

	/**
	 * Returns true only when it moves one page back. On page 0, before the view exists, or once
	 * getBackStepCountAfterConfirm has disabled stepView, it returns false and back is left to the
	 * default handling.
	 */
	@Override
	public boolean customBackBehaviour() {
		if (stepView == null) {
			return false;
		}

		int currentStep = stepView.getCurrentStep();
		if (stepView.isEnabled() && currentStep > 0) {
			formLayouts[currentStep].setVisibility(View.GONE);
			formLayouts[currentStep - 1].setVisibility(View.VISIBLE);
			stepView.go(currentStep - 1);
			updateBtnText(currentStep - 1);
			stepView.requestFocus();
			scrollView.fullScroll(ScrollView.FOCUS_UP);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds pages 0 to 3 in order, from the personal, address, work and other sections of the
	 * loaded form.
	 */
	@Override
	protected void createForm() throws NoPayAccountsException, NoValidFormException {
		if (creditForm == null) {
			throw new NoValidFormException(getString(R.string.no_objects));
		}
		createStepZero(creditForm.getPersonalInfo());
		createStepOne(creditForm.getAddressInfo());
		createStepTwo(creditForm.getWorkInfo());
		createStepThree(creditForm.getOtherInfo());

		// Only the current page is shown, so a restored step reopens on the page the user left.
		formLayouts[stepView.getCurrentStep()].setVisibility(View.VISIBLE);
	}

	/**
	 * Page 0 reuses the base class's formLayout; the other pages are looked up by id in the
	 * content view. Identity fields from the server are shown read-only, while previous name,
	 * gender, phone and email can be edited.
	 */
	private void createStepZero(CreditUserForm.PersonalInfo personalInfo) {
		// Cast and reused as the page 0 entry of formLayouts.
		CreditFormLayout fl = (CreditFormLayout) formLayout;
		formLayouts[0] = fl.setFragment(this, null);

		fl.addCreditTitle(R.string.loan_passport_data);

		if (personalInfo.getFio() != null) {
			fl.addRow(personalInfo.getFio().create(R.string.loan_fio, "fio").setReadOnly(true));
		}

		if (personalInfo.getPreviousName() != null) {
			fl.addRow(personalInfo.getPreviousName().create(R.string.loan_prev_fio, "previousName")
					.addValidators(fioValidators));
		}

		if (personalInfo.getBirthDate() != null) {
			fl.addRow(personalInfo.getBirthDate().create(R.string.loan_birthdate, "birthDate").setReadOnly(true));
		}

		if (personalInfo.getGender() != null) {
			// If the server sends no choices, a single item is built from the gender's own id and
			// name so the select is not empty.
			List<SelectItem> values = personalInfo.getGender().getValues();
			if (values == null) {
				values = new ArrayList<>(1);
			}
			if (values.isEmpty()) {
				values.add(new SelectItem(personalInfo.getGender().getId(), personalInfo.getGender().getName()));
			}
			// Gender can be edited only while it has no value; once a value is present, the row is
			// locked.
			fl.addRow(personalInfo.getGender().create(R.string.loan_gender, "gender").setValues(values)
					.setReadOnly(!TextUtils.isEmpty(personalInfo.getGender().getValue())).setRequired());
		}

		if (personalInfo.getCitizenship() != null) {
			fl.addRow(personalInfo.getCitizenship().create(R.string.loan_citizenship, "citizenship").setReadOnly(true));
		}

		if (personalInfo.getDocument() != null) {
			fl.addRow(personalInfo.getDocument().create(R.string.loan_document, "document").setReadOnly(true));
		}

		if (personalInfo.getBirthPlace() != null) {
			fl.addRow(personalInfo.getBirthPlace().create(R.string.loan_birthplace, "birthPlace").setReadOnly(true));
		}

		if (personalInfo.getMobilePhone() != null || personalInfo.getEmail() != null) {
			fl.addCreditTitle(R.string.loan_contact_data);

			if (personalInfo.getMobilePhone() != null) {
				fl.addRow(personalInfo.getMobilePhone().create(R.string.loan_phone, "mobilePhone").setType(CreditFormLayout.Type.NEWMOBILEBOX).setRequired());
			}

			if (personalInfo.getEmail() != null) {
				// Email must match Android's standard email address regular expression.
				ValidateControl vc = fl.addRow(personalInfo.getEmail().create(R.string.loan_email, "email").setRequired().addValidator(
						new Validator(Validator.ValidatorType.REGEXP, Patterns.EMAIL_ADDRESS.pattern(), null)));
				// The email keyboard is set only when the created control is a text box; other
				// control types keep their default input.
				if (vc instanceof TextboxControl) {
					TextboxControl tbc = (TextboxControl) vc;
					tbc.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				}
			}
		}
	}

	/**
	 * Builds the address page, stores it as formLayouts[1], and links each optional block to a
	 * checkbox by view id so methodToPass can show or hide it.
	 */
	private void createStepOne(CreditUserForm.AddressInfo addressInfo) {
		final CreditFormLayout fl = (CreditFormLayout) viewsState.getContent().findViewById(R.id.form_layout_address);
		formLayouts[1] = fl.setFragment(this, null);

		if (addressInfo.getPermanentRegAddr() != null) {
			fl.addCreditTitle(R.string.loan_permanent_address);
			fl.addAddress(addressInfo.getPermanentRegAddr(), "permanentRegAddr", 0, 0);
		}

		if (addressInfo.getPermanentRegAddrOwnership() != null) {
			fl.addRow(addressInfo.getPermanentRegAddrOwnership().create(R.string.loan_in_property, "permanentRegAddrOwnership").setRequired());
		}

		// Every row from the registration date onward needs the activity's resources, so without
		// an activity only the permanent address and ownership rows are added.
		if (getActivity() != null) {
			Resources res = getActivity().getResources();

			if (addressInfo.getPermanentRegDate() != null) {
				// The date row is added with the same label string that is then passed to
				// initSaveData.
				DateControl dc = (DateControl) fl.addRow(
						addressInfo.getPermanentRegDate().create(
								R.string.loan_date_of_permanent_reg, "permanentRegDate"
						).setType(CreditFormLayout.Type.DATE).setVariable(true),
						res.getString(R.string.loan_date_of_permanent_reg)
				);
				if (dc != null) {
					dc.initSaveData(getActivity(), res.getString(R.string.loan_date_of_permanent_reg));
				}
			}

			if (addressInfo.getTemporaryReg() != null) {
				// Each change of this checkbox calls back into methodToPass with
				// R.id.have_temp_reg.
				fl.addCheckbox(addressInfo.getTemporaryReg().create(R.string.loan_have_temp_reg, "temporaryReg"), R.id.have_temp_reg)
						.hideSpace().setChangeListener(this);
			}

			if (addressInfo.getTemporaryRegAddr() != null) {
				fl.addCreditTitle(R.string.loan_temp_address).setId(R.id.temp_address_title);
				fl.addAddress(addressInfo.getTemporaryRegAddr(), "temporaryRegAddr", R.id.temp_address, 0);
			}

			if (addressInfo.getTemporaryRegAddrFromDate() != null) {
				DateControl dc = (DateControl) fl.addRow(
						addressInfo.getTemporaryRegAddrFromDate().create(
								R.string.loan_temp_date, "temporaryRegAddrFromDate"
						).setType(CreditFormLayout.Type.DATE).setRequired().setVariable(true),
						R.id.date_of_temp, -1, res.getString(R.string.loan_temp_date)
				);
				if (dc != null) {
					dc.initSaveData(getActivity(), res.getString(R.string.loan_temp_date));
				}
			}

			if (addressInfo.getTemporaryRegAddrToDate() != null) {
				DateControl dc = (DateControl) fl.addRow(
						addressInfo.getTemporaryRegAddrToDate().create(
								R.string.loan_temp_date_prior_to, "temporaryRegAddrToDate"
						).setType(CreditFormLayout.Type.DATE).setRequired(),
						R.id.date_of_temp_prior_to, -1, res.getString(R.string.loan_temp_date_prior_to)
				);
				if (dc != null) {
					dc.initSaveData(getActivity(), res.getString(R.string.loan_temp_date_prior_to));
				}
			}

			// Sets the starting visibility of the temporary-registration views from the checkbox.
			// If the checkbox was not added, the views are shown.
			methodToPass(R.id.have_temp_reg);

			boolean addRes = false;
			// The "residence equals registration" checkbox is added only when the server sends a
			// non-empty value for it.
			if (addressInfo.getResidenceEqualsRegAddr() != null &&
					addressInfo.getResidenceEqualsRegAddr().getValue() != null &&
					!addressInfo.getResidenceEqualsRegAddr().getValue().isEmpty()) {
				addRes = true;
			}

			if (addRes) {
				fl.addCheckbox(addressInfo.getResidenceEqualsRegAddr().create(R.string.loan_address_of_residence_coincides_with_req,
						"residenceEqualsRegAddr"), R.id.residence_equals_reg).hideSpace().setChangeListener(this);
			}

			// The residence address block is added whenever the checkbox is absent, so the user
			// can still enter a residence address; with the checkbox, it needs server data.
			if (!addRes || addressInfo.getResidenceAddr() != null) {
				fl.addCreditTitle(R.string.loan_residence_address).setId(R.id.residence_address_title);
				fl.addAddress(addressInfo.getResidenceAddr(), "residenceAddr", R.id.residence_address, 0);
			}

			if (addressInfo.getResidenceAddrOwnership() != null) {
				fl.addRow(addressInfo.getResidenceAddrOwnership().create(R.string.loan_in_property, "residenceAddrOwnership")
						.setRequired(), R.id.residence_property, -1);
			}

			if (addressInfo.getResidenceStayFromDate() != null) {
				DateControl dc = (DateControl) fl.addRow(
						addressInfo.getResidenceStayFromDate().create(
								R.string.loan_date_of_residence, "residenceStayFromDate"
						).setType(CreditFormLayout.Type.DATE).setRequired().setVariable(true),
						R.id.date_of_residence, -1, res.getString(R.string.loan_date_of_residence)
				);
				if (dc != null) {
					dc.initSaveData(getActivity(), res.getString(R.string.loan_date_of_residence));
				}
			}

			// Hides the residence views when the checkbox is checked. Without the checkbox they
			// stay visible.
			if (addRes) {
				methodToPass(R.id.residence_equals_reg);
			}
		}
	}

	/**
	 * Called both during building, to set the starting state, and from checkbox change listeners.
	 * Each checkbox id maps to the views it controls on page 1 or page 3; unknown ids do nothing.
	 */
	@Override
	public void methodToPass(int id) {
		if (id == R.id.have_temp_reg) {
			setVisibleByCheckbox(formLayouts[1], View.VISIBLE, id, R.id.temp_address_title, R.id.temp_address, R.id.date_of_temp, R.id.date_of_temp_prior_to);
		} else if (id == R.id.residence_equals_reg) {
			setVisibleByCheckbox(formLayouts[1], View.GONE, id, R.id.residence_address_title, R.id.residence_address, R.id.residence_property, R.id.date_of_residence);
		} else if (id == R.id.have_adults_dependents) {
			setVisibleByCheckbox(formLayouts[3], View.VISIBLE, id, R.id.quantity_of_adults_dependents);
		} else if (id == R.id.have_children_dependents) {
			setVisibleByCheckbox(formLayouts[3], View.VISIBLE, id, R.id.quantity_of_children_dependents);
		}
	}

	/**
	 * Finds the checkbox in parent and applies one visibility to every listed view found there,
	 * skipping ids not present. Example: VISIBLE mode with an unchecked box gives GONE; GONE mode
	 * with a checked box gives GONE.
	 */
	private void setVisibleByCheckbox(ViewGroup parent, int visibility, int checkboxId, int... visibleIds) {
		CheckboxControl cc = (CheckboxControl) parent.findViewById(checkboxId);
		int visibility_ = visibility == View.VISIBLE ? // show views when checked
				cc == null || cc.isChecked() ? View.VISIBLE : View.GONE : // if null = shown
				cc != null && !cc.isChecked() ? View.VISIBLE : View.GONE; // show views when unchecked, if null = hidden
		for (int id : visibleIds) {
			View v = parent.findViewById(id);
			if (v != null) {
				v.setVisibility(visibility_);
			}
		}
	}

	/**
	 * Builds the work page, stores it as formLayouts[2], and links the organisation search to the
	 * office address.
	 */
	private void createStepTwo(CreditUserForm.WorkInfo workInfo) {
		CreditFormLayout fl = (CreditFormLayout) viewsState.getContent().findViewById(R.id.form_layout_work);
		formLayouts[2] = fl.setFragment(this, null);

		SearchItemControl sic = null;

		if (workInfo.getOrgName() != null) {
			sic = (SearchItemControl) fl.addRow(workInfo.getOrgName().create(R.string.loan_org_name, "orgName")
					.setType(CreditFormLayout.Type.SEARCH_ORG).setRequired());
		}

		if (workInfo.getEconomySector() != null) {
			fl.addRow(workInfo.getEconomySector().create(R.string.loan_economy_sector, "economySector")
					.setType(CreditFormLayout.Type.SEARCH_BY_ITEMS).setRequired());
		}

		if (workInfo.getOrgAddr() != null) {
			final AddressControl ac = fl.addAddress(workInfo.getOrgAddr(), "orgAddr", 0, R.string.loan_office);
			if (ac != null && sic != null) {
				// Copied into a final local so the lambda can capture it. Picking an organisation
				// fills the address control with that organisation's address, and clearing the
				// choice sets it to null.
				SearchItemControl sic_ = sic;
				sic.setCallable(() -> {
					CreditUserForm.OrgInfo item = (CreditUserForm.OrgInfo) sic_.getSelectItem();
					ac.setAddress(item == null ? null : item.getOrgAddr());
				});
			}
		}

		// The city phone is added only when both the code and the number fields exist.
		if (workInfo.getOrgPhoneCode() != null && workInfo.getOrgPhone() != null) {
			fl.addCityPhone(workInfo.getOrgPhoneCode().getValue(), workInfo.getOrgPhone().getValue(), R.string.loan_org_phone, true,
					"orgPhoneCode", "orgPhone");
		}

		if (workInfo.getPosition() != null) {
			fl.addRow(workInfo.getPosition().create(R.string.loan_position, "position").setType(CreditFormLayout.Type.SEARCH_BY_ITEMS).setRequired());
		}

		if (workInfo.getExperience() != null) {
			ValidateControl vc = fl.addRow(workInfo.getExperience().create(R.string.loan_experience, "experience").setRequired().setDigitOnly());
			if (vc instanceof TextboxControl) {
				TextboxControl tc = (TextboxControl) vc;
				// Limits work experience to three digits, for example at most 999.
				tc.setMaxLength(3);
			}
		}

		if (workInfo.getSalary() != null) {
			fl.addTextbox(workInfo.getSalary().create(R.string.loan_salary, "salary").setRequired().setSum())
					.setCurrency(Currency.RUB);
		}

		if (workInfo.getWorkplacePhoneCode() != null && workInfo.getWorkplacePhone() != null) {
			fl.addCityPhone(workInfo.getWorkplacePhoneCode().getValue(), workInfo.getWorkplacePhone().getValue(), R.string.loan_work_phone, true,
					"workplacePhoneCode", "workplacePhone");
		}

		if (workInfo.getEducation() != null) {
			fl.addRow(workInfo.getEducation().create(R.string.loan_education, "education").setRequired());
		}
	}

	/**
	 * Builds the last page, stores it as formLayouts[3], and calls isEmpty directly on the
	 * incomes, expenses and relatives lists.
	 */
	private void createStepThree(CreditUserForm.OtherInfo otherInfo) {
		final CreditFormLayout fl = (CreditFormLayout) viewsState.getContent().findViewById(R.id.other_layout_work);
		formLayouts[3] = fl.setFragment(this, null);

		if (!otherInfo.getIncomes().isEmpty()) {
			addMoneyArray(fl, otherInfo.getIncomes(), R.string.loan_additional_income, R.string.loan_income_type, R.string.loan_income_amount, "incomes");
		}

		if (!otherInfo.getExpenses().isEmpty()) {
			addMoneyArray(fl, otherInfo.getExpenses(), R.string.loan_expense, R.string.loan_expense_type, R.string.loan_expense_amount, "expenses");
		}

		if (!otherInfo.getCohabitingRelatives().isEmpty()) {
			addRelativesArray(fl, otherInfo.getCohabitingRelatives());
		}

		// Always added, whether or not a relatives list exists. When checked, it hides the
		// relatives layout, records the choice for createRequest and scrolls to the checkbox.
		final CheckboxControl checkboxControl = fl.addCheckbox(new Field("У меня нет совместно проживающих", null), 0);
		checkboxControl.setListener((buttonView, isChecked) -> {
			if (isChecked) {
				if (ma != null) {
					ma.setVisibility(View.GONE);
				}
				isNoCohabitingRelative = true;
				startProgramScrollTo(checkboxControl);
			} else {
				if (ma != null) {
					ma.setVisibility(View.VISIBLE);
				}
				isNoCohabitingRelative = false;
			}
		});

		if (otherInfo.getContactPerson() != null) {
			// The contact person gets its own nested layout under the key "contactPerson", so its
			// fio and phone keys are grouped separately from the page's own fields.
			CreditFormLayout cl = new CreditFormLayout(getContext());
			cl.setFragment(this, "contactPerson");
			cl.addCreditTitle(R.string.loan_contact_person);

			if (otherInfo.getContactPerson().getFio() != null) {
				cl.addRow(otherInfo.getContactPerson().getFio().create(R.string.loan_fio, "fio")
						.setRequired().addValidators(fioValidators));
			}

			if (otherInfo.getContactPerson().getPhone() != null) {
				cl.addRow(otherInfo.getContactPerson().getPhone().create(R.string.loan_phone, "phone").setType(CreditFormLayout.Type.NEWMOBILEBOX).setRequired());
			}

			if (otherInfo.getContactPerson().getRelationDegree() != null) {
				cl.addRow(
						otherInfo.getContactPerson().getRelationDegree().create(
								R.string.loan_relation_degree, "relationDegree"
						).setRequired()
				);
			}

			fl.addToLayout(cl);
		}

		boolean hasDependents = otherInfo.getAdultDependents() != null || otherInfo.getChildrenDependents() != null;
		if (hasDependents) {
			fl.addCreditTitle(R.string.loan_dependents);

			if (otherInfo.getAdultDependents() != null) {
				// The checkbox carries no server value. The quantity row below has its own view id
				// so methodToPass can show it only while the box is checked.
				fl.addCheckbox(new Field(R.string.loan_adults_dependents, null), R.id.have_adults_dependents).setChangeListener(this);
				fl.addRow(
						otherInfo.getAdultDependents().create(
								R.string.loan_quantity_of_dependents, "adultDependents"
						).setDigitOnly(true).setRequired(), R.id.quantity_of_adults_dependents, -1
				);

				methodToPass(R.id.have_adults_dependents);
			}

			if (otherInfo.getChildrenDependents() != null) {
				fl.addCheckbox(new Field(R.string.loan_children_dependents, null), R.id.have_children_dependents).setChangeListener(this);
				fl.addRow(
						otherInfo.getChildrenDependents().create(
								R.string.loan_quantity_of_dependents, "childrenDependents"
						).setDigitOnly(true).setRequired(), R.id.quantity_of_children_dependents, -1
				);

				methodToPass(R.id.have_children_dependents);
			}
		}

		boolean hasAuto = otherInfo.getAuto() != null || otherInfo.getOtherVehicles() != null;
		if (hasAuto) {
			fl.addCreditTitle(R.string.loan_owned_vehicles);

			if (otherInfo.getAuto() != null) {
				// The car fields are grouped in a nested layout under the key "auto"; none of them
				// is required.
				CreditFormLayout cl = new CreditFormLayout(getContext());
				cl.setFragment(this, "auto");

				if (otherInfo.getAuto().getModel() != null) {
					cl.addRow(otherInfo.getAuto().getModel().create(R.string.loan_auto_model, "model"));
				}

				if (otherInfo.getAuto().getNumber() != null) {
					cl.addRow(otherInfo.getAuto().getNumber().create(R.string.loan_auto_number, "number"));
				}

				if (otherInfo.getAuto().getMadeYear() != null) {
					cl.addRow(otherInfo.getAuto().getMadeYear().create(R.string.loan_auto_made_year, "madeYear"));
				}

				if (otherInfo.getAuto().getBuyYear() != null) {
					cl.addRow(otherInfo.getAuto().getBuyYear().create(R.string.loan_auto_buy_year, "buyYear"));
				}

				fl.addToLayout(cl);
			}

			if (otherInfo.getOtherVehicles() != null) {
				fl.addRow(otherInfo.getOtherVehicles().create(R.string.loan_other_vehicle, "otherVehicles"));
			}
		}

		boolean hasStead = otherInfo.getSteadWithoutBuildings() != null || otherInfo.getSteadWithBuilding() != null
				|| otherInfo.getFlatInHouse() != null || otherInfo.getIndividualHouseForPermanentResidence() != null;
		if (hasStead) {
			fl.addCreditTitle(R.string.loan_property);

			if (otherInfo.getSteadWithoutBuildings() != null) {
				fl.addCheckbox(
						otherInfo.getSteadWithoutBuildings().create(
								R.string.loan_stead_with_buildings, "steadWithoutBuildings"
						), 0
				);
			}

			if (otherInfo.getSteadWithBuilding() != null) {
				fl.addCheckbox(
						otherInfo.getSteadWithBuilding().create(
								R.string.loan_stead_with_building, "steadWithBuilding"
						), 0
				);
			}

			if (otherInfo.getFlatInHouse() != null) {
				fl.addCheckbox(otherInfo.getFlatInHouse().create(R.string.loan_flat_in_house, "flatInHouse"), 0);
			}

			if (otherInfo.getIndividualHouseForPermanentResidence() != null) {
				fl.addCheckbox(
						otherInfo.getIndividualHouseForPermanentResidence().create(
								R.string.loan_house_for_permanent_residence, "individualHouseForPermanentResidence"
						), 0
				);
			}
		}
	}

	/**
	 * Waits 100 ms so the scroll runs after the relatives layout has been hidden, then scrolls
	 * smoothly so its top edge lands at v's bottom.
	 */
	private void startProgramScrollTo(final View v) {
		if (getView() != null) {
			final ExtendScrollView scroll = (ExtendScrollView) getView().findViewById(R.id.scroll);
			scroll.postDelayed(() -> scroll.smoothScrollTo(0, v.getBottom()), 100);
		}
	}

	/**
	 * Builds a repeatable list of type-and-amount entries under key. Each entry is prefilled and
	 * committed with addClick; the last entry is skipped when it has no values. Example: three
	 * entries with an empty last one give two commits. The title and list are added only if
	 * isValidAndResetFields passes. The local ma is separate from the relatives field.
	 */
	private void addMoneyArray(CreditFormLayout fl, List<CreditUserForm.MoneyField> moneyFields, int title, int type, int amount, String key) {
		MultipleAddLayout ma = new MultipleAddLayout(getContext());
		ma.setFragment(this, key);
		int moneyFieldsCount = moneyFields.size();
		for (int i = 0; i < moneyFieldsCount; i++) {
			ma.resetFields();
			CreditUserForm.MoneyField mf = moneyFields.get(i);

			if (mf.getType() != null) {
				ma.addField(mf.getType().create(type, "type").setRequired());
			}

			if (mf.getAmount() != null) {
				Field field = mf.getAmount().create(amount, "amount").setRequired().setSum();
				// Only incomes get the extra sum validator; expense amounts do not.
				if (amount == R.string.loan_income_amount) {
					field.addValidator(Validator.SUM_VALIDATOR);
				}
				ma.addField(field);
			}

			// the last entry is added only when it has values
			if (i >= moneyFieldsCount - 1 && !mf.hasValues()) {
				continue;
			}
			ma.addClick();
		}
		if (ma.isValidAndResetFields()) {
			fl.addCreditTitle(title);
			fl.addToLayout(ma);
		}
	}

	/**
	 * Same pattern as addMoneyArray, but the result is stored in the ma field so the "no
	 * cohabiting relatives" checkbox can toggle it. Relative names need at least three words.
	 */
	private void addRelativesArray(CreditFormLayout fl, List<CreditUserForm.CohabitingRelative> cohabitingRelatives) {
		ma = new MultipleAddLayout(getContext());
		ma.setFragment(this, "cohabitingRelatives");

		int cohabitingRelativesCount = cohabitingRelatives.size();
		for (int i = 0; i < cohabitingRelativesCount; i++) {
			ma.resetFields();
			CreditUserForm.CohabitingRelative cr = cohabitingRelatives.get(i);

			if (cr.getFio() != null) {
				ma.addField(cr.getFio().create(R.string.loan_fio, "fio").setRequired()
						.addValidator(ValidatorUtils.getNameLoanPatternValidator(getContext()))
						.addValidator(ValidatorUtils.getMinThreeWordsValidator(getContext())));
			}

			if (cr.getBirthDate() != null) {
				ma.addField(cr.getBirthDate().create(
						R.string.loan_birthdate, "birthDate"
				).setType(CreditFormLayout.Type.DATE).setRequired().setVariable(true));
			}

			if (cr.getRelationDegree() != null) {
				ma.addField(cr.getRelationDegree().create(R.string.loan_relation_degree, "relationDegree"));
			}

			if (cr.getOrgName() != null) {
				ma.addField(cr.getOrgName().create(R.string.loan_org_name, "orgName")
						.setType(CreditFormLayout.Type.SEARCH_ORG));
			}

			if (cr.getEconomySector() != null) {
				ma.addField(cr.getEconomySector().create(R.string.loan_economy_sector, "economySector")
						.setType(CreditFormLayout.Type.SEARCH_BY_ITEMS).setRequired());
			}

			if (cr.getPosition() != null) {
				ma.addField(cr.getPosition().create(R.string.loan_position, "position")
						.setType(CreditFormLayout.Type.SEARCH_BY_ITEMS));
			}

			if (cr.getSalary() != null) {
				ma.addField(cr.getSalary().create(R.string.loan_salary, "salary").setSum());
			}

			// the last entry is added only when it has values
			if (i >= cohabitingRelativesCount - 1 && !cr.hasValues()) {
				continue;
			}
			ma.addClick();
		}

		if (ma.isValidAndResetFields()) {
			fl.addCreditTitle(R.string.loan_cohabiting_relatives);
			fl.addToLayout(ma);
		}

		// A single empty relative means nothing was committed, so the list is opened for entry.
		if (cohabitingRelatives.size() == 1 && !cohabitingRelatives.get(0).hasValues()) {
			ma.open();
		}
	}

	/**
	 * Amount and product id are sent only when present in the arguments, otherwise null. All four
	 * pages and the no-relatives flag are passed for the request to read.
	 */
	@Override
	protected Request createRequest() {
		Bundle arg = getArguments();

		return new SendCreditFormRequest(
				arg.containsKey(PPR_ID) ? Long.valueOf(arg.getLong(PPR_ID)) : null,
				arg.containsKey(PRODUCT_AMOUNT) ?
						Double.valueOf(arg.getDouble(PRODUCT_AMOUNT)) :
						null,
				(CreditProduct.Period) arg.getParcelable(PRODUCT_TERM),
				arg.getBoolean(PRODUCT_INS),
				formLayouts[0], formLayouts[1], formLayouts[2], formLayouts[3],
				isNoCohabitingRelative,
				false,
				arg.containsKey(PRODUCT_ID) ?
						arg.getString(PRODUCT_ID) :
						null,
				null
		);
	}

	@Override
	public String getConfirmMessage() {
		return getString(R.string.unformal_application_complete);
	}

	/**
	 * Resolves a view on the current page. A non-zero formId naming a nested FormLayout narrows
	 * the search to that layout; otherwise the page itself is searched.
	 */
	@Override
	public View getChildById(int formId, int viewId) {
		FormLayout formLayout = this.formLayouts[this.stepView.getCurrentStep()];
		if (formId != 0 && formLayout.getId() != formId) {
			View view = formLayout.getChildById(formId);
			if (view instanceof FormLayout) {
				formLayout = (FormLayout) view;
			}
		}

		return formLayout.getChildById(viewId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(CURRENT_STEP, stepView.getCurrentStep());
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_credit_form;
	}

	/**
	 * Disables stepView so customBackBehaviour stops moving between pages. It returns the
	 * back-stack size, or 3 or 2 by the adapter flag when there is no fragment manager.
	 */
	@Override
	public int getBackStepCountAfterConfirm() {
		stepView.setEnabled(false);
		if (getFragmentManager() != null) {
			return getFragmentManager().getBackStackEntryCount();
		}
		return CreditVariantsAdapter.getOneMoreStepBack() ? 3 : 2;
	}

	/**
	 * Reads the parsed form from the result bundle under its request key, stores it on the
	 * fragment, then calls checkForm.
	 */
	protected static class ProductsRequestListener extends InsteadOfContentRequestListener<CreditFormFragment> {
		ProductsRequestListener(CreditFormFragment fragment) {
			super(fragment, null);
		}

		@Override
		public void setBundle(Bundle bundle) {
			fragment.creditForm = (CreditUserForm) bundle.getParcelable("json/getCreditUserForm");
			fragment.checkForm();
		}
	}

	/**
	 * Runs after the main-variant request completes and only starts loading the user form.
	 */
	protected static class MainVariantListener extends InsteadOfContentRequestListener<CreditFormFragment> {
		MainVariantListener(CreditFormFragment fragment) {
			super(fragment, null);
		}

		@Override
		public void setBundle(Bundle bundle) {
			fragment.sendRequestUserForm();
		}
	}
}
