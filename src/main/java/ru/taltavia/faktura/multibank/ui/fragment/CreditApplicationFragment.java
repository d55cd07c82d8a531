/*
 * Shows one credit application passed in through the fragment arguments as a read-only list of
 * rows: its state, the request, the bank's decision, the insurance terms and document links. It
 * also offers one main button and an optional cancel menu item. onCreate reads the application,
 * and onCreateView builds every row and decides the button label and whether an agreement checkbox
 * gates the button. onBtnClick and the cancel item send requests whose confirmation listeners then
 * call getConfirmMessage and getBackStepCountAfterConfirm on this fragment. Every callback after
 * creation reads the shared application field.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.ConfirmationRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.CreditApplicationActonRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.DeliveryCreditApplicationRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.DownloadFile;
import ru.taltavia.faktura.multibank.model.CreditApplication;
import ru.taltavia.faktura.multibank.model.CreditState;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.Pair;
import ru.taltavia.faktura.multibank.model.forms.CheckboxControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.multibank.ui.PropsHelper;
import ru.taltavia.faktura.multibank.ui.dialog.ISimpleDialogListener;
import ru.taltavia.faktura.multibank.ui.view.StateView;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.ui.view.ViewStateWithBtn;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.multibank.util.StringUtils;

public class CreditApplicationFragment extends DataDroidFragment
		implements ViewStateWithBtn.Host, ISimpleDialogListener, BackInterface, CompoundButton.OnCheckedChangeListener, PermissionUtils.Host {
	/**
	 * Argument key under which newInstance stores the application and onCreate reads it back.
	 */
	private static final String PRODUCT = "arg_doc_prod";

	/**
	 * Packs the application parcelable and the one-product flag into the arguments, which Android
	 * keeps across fragment recreation.
	 */
	public static Fragment newInstance(CreditApplication documentProperty, boolean oneProduct) {
		CreditApplicationFragment fragment = new CreditApplicationFragment();
		Bundle data = new Bundle();
		data.putParcelable(PRODUCT, documentProperty);
		data.putBoolean("opk_one_prod", oneProduct);
		fragment.setArguments(data);
		return fragment;
	}

	protected ViewStateWithBtn viewState;
	private CreditApplication application;

	private FormLayout formLayout;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// The application stays null when there are no arguments, and onCreateView then shows the
		// no-objects error instead of content.
		application = args == null ? null : args.getParcelable(PRODUCT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_document, container, false);
		// The fragment is passed as host, so presses of the bottom R.id.btn button reach
		// onBtnClick.
		viewState = new ViewStateWithBtn(v, savedInstanceState, false, R.id.btn, this);
		formLayout = v.findViewById(R.id.props);

		// formLayout and propsHelper wrap the same R.id.props container, so rows and the agreement
		// checkbox are appended to one list in call order.
		PropsHelper propsHelper = new PropsHelper((LinearLayout) v.findViewById(R.id.props));
		if (application != null) {
			viewState.setContentShow();
			StateView stateView = (StateView) viewState.getContent().findViewById(R.id.state);
			CreditState state = application.getState();
			stateView.setState(state);
			// The state date is set only when a non-empty comment is shown, so a state without a
			// comment shows no date here.
			if (application.getComment() != null && !application.getComment().isEmpty()) {
				TextView textView = (TextView) stateView.findViewById(R.id.comment);
				textView.setText(application.getComment());
				textView.setTextColor(getResources().getColor(R.color.primary_text));
				if (state != null)
					stateView.setDpState(state.getDate());
			}
			propsHelper.addTitle(
					getString(R.string.application_for,
							StringUtils.generateHint(application.getId(), application.getDate(), true))
			);
			propsHelper.addPropsView(R.string.loan_product, application.getProductName());
			// The requested amount row is skipped when the amount is null or zero.
			if (application.getAmount() != null && !NumberUtils.isZero(application.getAmount()))
				propsHelper.addDetailSum(R.string.loan_requested_amount, application.getAmount(), application.getCurrency());
			propsHelper.addPropsView(R.string.loan_requested_period, application.getRequestedPeriod());
			CreditApplication.DecisionInfo decisionInfo = application.getDecisionInfo();
			boolean isExpress = FakturaApp.isExpress();
			// The decision section appears when there is decision info or the state carries a
			// non-empty comment. The state comment becomes its first line, coloured by the state
			// code when one exists.
			if (decisionInfo != null || (state != null && !TextUtils.isEmpty(state.getComment()))) {
				propsHelper.addMediumPropsName(getString(R.string.loan_application_decision));
				TextView comment = propsHelper.addPropsName(state != null ? state.getComment() : null, false);
				if (comment != null && state != null && state.getCode() != null)
					comment.setTextColor(ContextCompat.getColor(getContext(), state.getCode().getColor()));
				// Built before the null check but only attached where the terms link is non-null,
				// so the link is read safely at click time.
				View.OnClickListener onClickListener = v1 -> ActionUtils.actionView(getContext(), decisionInfo.getTermsLink().getValue());
				if (decisionInfo != null) {
					propsHelper.addDetailSum(R.string.loan_application_amount, decisionInfo.getAmount(), decisionInfo.getCurrency());
					propsHelper.addPropsView(R.string.loan_application_period, decisionInfo.getPeriod());
					if (decisionInfo.getInterestRates() != null) {
						List<String> infos = new ArrayList<>();
						// Each rate adds its value and then its name, so the list alternates; for
						// example, two rates give four entries: value, name, value, name.
						for (Pair interestRate : decisionInfo.getInterestRates()) {
							infos.add(interestRate.getValue());
							infos.add(interestRate.getName());
						}
						propsHelper.addInfos(getString(R.string.loan_application_interest_rate), infos);
					}
					// Outside express mode the terms link sits in the decision block and the
					// documents link comes later, after the insurance section.
					if (!isExpress && decisionInfo.getTermsLink() != null) {
						propsHelper.addLink(decisionInfo.getTermsLink().getName())
								.setOnClickListener(onClickListener);
					}
				}
				// In express mode the documents link appears inside the decision section, ahead of
				// the terms link, so it is shown only when that section is.
				if (isExpress) {
					if (application.isDocsAvailable()) {
						propsHelper.addPropsName(application.getDocsAvailableTextHint(), false);
						propsHelper.addLink(getString(R.string.loan_get_documents))
								.setOnClickListener(v2 -> PermissionUtils.safeCalledAction(this));
					}
					if (decisionInfo != null
							&& decisionInfo.getTermsLink() != null) {
						propsHelper.addLink(decisionInfo.getTermsLink()  .getName())
								.setOnClickListener(onClickListener);
					}
				}

			}
			CreditApplication.InsuranceInfo insuranceInfo = application.getInsuranceInfo();
			if (insuranceInfo != null) {
				propsHelper.addMediumPropsName(getString(R.string.loan_insurance_terms));
				propsHelper.addPropsView(R.string.loan_insurance_program, insuranceInfo.getName());
				// The insured amount is always shown in roubles, whatever the application's own
				// currency is.
				propsHelper.addDetailSum(R.string.loan_insured_amount, insuranceInfo.getAmount(), Currency.RUB);
				propsHelper.addPropsView(R.string.loan_period_of_insurance, insuranceInfo.getPeriod());
				propsHelper.addPropsView(R.string.loan_payment_period_of_insurance, insuranceInfo.getPeriodPayment());
				if (insuranceInfo.getSchedulePayments() != null && !insuranceInfo.getSchedulePayments().isEmpty())
					propsHelper.addLink(getString(R.string.loan_insurance_payments))
							.setOnClickListener(v1 -> innerClick(InsuranceScheduleFragment.newInstance(insuranceInfo.getSchedulePayments())));
				if (insuranceInfo.getLimitPercent() != null) {
					List<String> infos = new ArrayList<>(2);
					infos.add(insuranceInfo.getLimitPercent().getValue());
					infos.add(insuranceInfo.getLimitPercent().getName());
					propsHelper.addInfos(getString(R.string.loan_percent_from_limit), infos);
				}
				if (insuranceInfo.getMaxPayment() != null) {
					List<String> infos = new ArrayList<>(2);
					// The maximum payment is shown as the formatted amount plus the rouble sign,
					// followed by its text hint.
					infos.add(NumberUtils.formatSum(insuranceInfo.getMaxPayment().getAmount()) + " " + SumTextView.formatCurrency(Currency.RUB, false));
					infos.add(insuranceInfo.getMaxPayment().getTextHint());
					propsHelper.addInfos(getString(R.string.loan_max_pay), infos);
				}
			}
			if (!isExpress && application.isDocsAvailable()) {
				propsHelper.addPropsName(application.getDocsAvailableTextHint(), false);
				propsHelper.addLink(getString(R.string.loan_get_documents))
						.setOnClickListener(v1 -> PermissionUtils.safeCalledAction(this));
			}
			// When the insurance has agreement text, the button starts enabled only if the
			// checkbox is already checked, and onCheckedChanged keeps the two in step.
			if (insuranceInfo != null && !TextUtils.isEmpty(insuranceInfo.getAgreementText())) {
				CheckboxControl checkboxControl = formLayout.addCheckbox(Field.newAgreement(insuranceInfo.getAgreementText(), null), this);
				checkboxControl.setListener(this);
				viewState.getBtn().setEnabled(checkboxControl.isChecked());
			}
			// Actions are matched by enum name strings. GET_CREDIT wins over SIGN_DOC, and with
			// neither action the button stays hidden.
			if (application.getActions() != null) {
				if (application.getActions().contains(CreditApplication.Action.GET_CREDIT.name())) {
					// Card products get their own label for the same action.
					viewState.setBtnText(application.isCard() ? R.string.loan_get_credit_card : R.string.loan_get_credit);
					viewState.setBtnShow();
				} else if (application.getActions().contains(CreditApplication.Action.SIGN_DOC.name())) {
					viewState.setBtnText(R.string.loan_sign_documents);
					viewState.setBtnShow();
				}
			}
		} else {
			viewState.setErrorShow(R.string.no_objects);
		}
		return v;
	}

	@Override
	public void setTitle() {
		setTitle(R.string.loan_application);
	}

	@Override
	public ViewStateInterface getViewState() {
		return viewState;
	}

	/**
	 * Registered only on the agreement checkbox, so toggling it enables or disables the main
	 * button.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		viewState.getBtn().setEnabled(isChecked);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The cancel item is added only when the actions contain CANCEL.
		if (application.getActions() != null) {
			if (application.getActions().contains(CreditApplication.Action.CANCEL.name()))
				menu.add(0, R.id.close_item, menu.size(), R.string.loan_cancel_application);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.close_item) {
			// CancelRequestListener replaces the default confirmation text with the
			// cancel-specific message.
			sendRequest(CreditApplicationActonRequest.cancel(application.getId()).addListener(new CancelRequestListener(this)));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean customBackBehaviour() {
		return oneProductBackBehaviour();
	}

	/**
	 * Uses the same GET_CREDIT-over-SIGN_DOC order as onCreateView. A card application opens the
	 * delivery screen; any other sends the delivery request directly.
	 */
	@Override
	public void onBtnClick() {
		if (application.getActions() != null) {
			if (application.getActions().contains(CreditApplication.Action.GET_CREDIT.name())) {
				if (application.isCard())
					innerClick(CreditDeliveryApplicationFragment.newInstance(application));
				else
					sendRequest(new DeliveryCreditApplicationRequest(application.getId(), false, null, null).addListener(new ConfirmationRequestListener(this)));
			} else if (application.getActions().contains(CreditApplication.Action.SIGN_DOC.name())) {
				// Signing is sent only after the form validates, which covers the agreement
				// checkbox when one was added.
				if (formLayout.validate())
					sendRequest(CreditApplicationActonRequest.sign(application.getId(), null).addListener(new ConfirmationRequestListener(this)));
			}
		}
	}

	/**
	 * Runs oneProductBackBehaviour for its side effect, discards its result, and always reports
	 * one step back.
	 */
	@Override
	public int getBackStepCountAfterConfirm() {
		oneProductBackBehaviour();
		return 1;
	}

	/**
	 * Returns the get-credit success text only when the actions include GET_CREDIT; null actions
	 * or any other case give the signing success text.
	 */
	@Override
	public String getConfirmMessage() {
		return getString(application.getActions() == null || !application.getActions().contains(CreditApplication.Action.GET_CREDIT.name())
				? R.string.loan_sign_application_success
				: R.string.loan_get_credit_success);
	}

	/**
	 * Names the downloaded file after the attachment name when it is non-empty, otherwise after
	 * the product name. The download parameters come from the application id.
	 */
	@Override
	public void action() {
		ActionUtils.downloadFile(getActivity(),
				!TextUtils.isEmpty(application.getAttachmentName()) ? application.getAttachmentName() : application.getProductName(),
				DownloadFile.getParametersForCreditFile(application.getId()));
	}

	/**
	 * Hands the permission result to PermissionUtils, which uses this fragment as host to finish
	 * or refuse the pending download.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		PermissionUtils.onRequestPermissionsResult(this, requestCode, grantResults);
	}


	/**
	 * Text resource used when the storage permission is denied.
	 */
	@Override
	public int getDeniedText() {
		return R.string.perm_storage;
	}

	@Override
	public Fragment getFragment() {
		return this;
	}

	/**
	 * The storage permission requested before a document download.
	 */
	@Override
	public String getPermission() {
		return "android.permission.WRITE_EXTERNAL_STORAGE";
	}

	/**
	 * Cancel confirmation listener that reuses the base flow with a different message.
	 */
	protected static class CancelRequestListener extends ConfirmationRequestListener {

		CancelRequestListener(CreditApplicationFragment fragment) {
			super(fragment);
		}

		@Override
		public void setBundle(Bundle data) {
			// Writes the cancel message under confirmHtml before the base class receives the
			// bundle; a null bundle is passed through unchanged.
			if (data != null) {
				data.putString("confirmHtml", fragment.getString(R.string.loan_cancel_application_success));
			}
			super.setBundle(data);
		}
	}
}
