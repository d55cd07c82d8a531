/*
 * A form control that offers to save the current payment as a template and edits the template's
 * name, SMS code and autopay schedule. A checkbox drives updateSettings, which shows or hides the
 * name field, SMS code, save button and autopay row. setTemplate and setCreatedNewTemplate fill
 * serviceSettings and the EnabledSettings rules, then setDefValue copies them into the child
 * controls. getTemplateServiceSettings writes the edits back into that same object. Tapping the
 * autopay row opens RegularPayFragment, and TemplateSavedState carries the checkbox value and
 * settings across view recreation.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.AutoPay;
import ru.taltavia.faktura.multibank.model.NextAutoPayments;
import ru.taltavia.faktura.multibank.model.Template;
import ru.taltavia.faktura.multibank.model.TemplateServiceSettings;
import ru.taltavia.faktura.multibank.ui.fragment.PaymentFragment;
import ru.taltavia.faktura.multibank.ui.fragment.RegularPayFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.ValidatorUtils;

public class TemplateSettingsControl extends ValidateControl
		implements View.OnClickListener, RegularPayFragment.AutoPaySettings {
	
	private TemplateServiceSettings serviceSettings;
	private EnabledSettings settings;
	private boolean ignoreRequestFocus;
	/**
	 * Only the two-argument constructor sets this; the XML constructors leave it false. When true,
	 * the save button stays hidden.
	 */
	private boolean isFps;

	public TemplateSettingsControl(Context context, boolean isFps) {
		super(context);
		this.isFps = isFps;
	}

	public TemplateSettingsControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TemplateSettingsControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSmsCodeNumber(String smsCodeNumber) {
		this.smsCodeNumber = smsCodeNumber;
	}

	/**
	 * Hiding the checkbox makes editSettingsEnabled return true whatever its checked state, so a
	 * loaded template always shows its fields. settings must be assigned before updateSettings
	 * reads it.
	 */
	public void setTemplate(Template template) {
		ignoreRequestFocus = true;
		serviceSettings = TemplateServiceSettings.fromTemplate(template);
		isCreateTemplate.setVisibility(GONE);
		settings = template.getSettings();
		setDefValue(null);
		updateSettings();
		ignoreRequestFocus = false;
	}

	public void setCreatedNewTemplate(String name, TemplateServiceSettings serviceSettings) {
		ignoreRequestFocus = true;
		// A null argument is replaced by an empty object so that setDefValue does not return
		// early.
		this.serviceSettings = serviceSettings == null ? new TemplateServiceSettings() : serviceSettings;
		// Only the name is editable here. With these rules the autopay row is hidden, and the SMS
		// field is shown only if serviceSettings already holds a code.
		settings = new EnabledSettings() {
			@Override
			public boolean isCanChangeName() {
				return true;
			}

			@Override
			public boolean isCanChangeSchedule() {
				return false;
			}

			@Override
			public boolean isCanChangeSmsCode() {
				return false;
			}
		};
		setDefValue(name);
		updateSettings();
		ignoreRequestFocus = false;
	}

	@Override
	protected boolean isChildrenFocused() {
		return templateName.isChildrenFocused() || smsCode.isChildrenFocused();
	}

	@Override
	protected boolean isChildrenFocusable() {
		return templateName.isChildrenFocusable() || smsCode.isChildrenFocusable();
	}

	@Override
	protected void findViews() {
		name = null;
		final Context context = getContext();
		isCreateTemplate = findViewById(R.id.is_create_template);
		isCreateTemplate.setCallable(TemplateSettingsControl.this::updateSettings);
		saveAsTemplateBtn = findViewById(R.id.save_btn);
		saveAsTemplateBtn.setOnClickListener(v -> {
            if (fragment instanceof PaymentFragment)
                ((PaymentFragment) fragment).onClick(saveAsTemplateBtn);
        });
		templateName = findViewById(R.id.created_template_name);
		templateName.setCallable(() -> templateName.trim());
		smsCode = findViewById(R.id.sms_code);
		smsCode.hideErrorHard().addValidator(ValidatorUtils.getSmsCodeValidator(context));
		smsCodeHint = findViewById(R.id.sms_code_hint);
		// Trims the code, then rebuilds the hint from the SMS number (empty if unset) and the
		// code, or a placeholder string while the code is empty.
		smsCode.setCallable(() -> {
			smsCode.trim();
			CharSequence smsCode = this.smsCode.getValue();
			smsCodeHint.setText(context.getString(R.string.sms_code_hint,
					smsCodeNumber == null ? "" : smsCodeNumber,
					TextUtils.isEmpty(smsCode) ? context.getString(R.string.sms_code) : smsCode
			));
		});
		autopayView = findViewById(R.id.autopay);
		autopayView.setOnClickListener(this);
		autopayState = autopayView.findViewById(R.id.state);
		autoNextPayment = autopayView.findViewById(R.id.next_payment);
	}

	@Override
	public void onClick(View v) {
		// Ignored until settings exist and allow schedule changes. This view's id is passed as the
		// request code with the host fragment as target.
		if (settings != null && settings.isCanChangeSchedule()) {
			Fragment fragment = RegularPayFragment.newInstance(serviceSettings);
			fragment.setTargetFragment(TemplateSettingsControl.this.fragment, getId());
			TemplateSettingsControl.this.fragment.innerClick(fragment);
		}
	}

	/**
	 * True when the box is checked, or when it was hidden by setTemplate for an existing template.
	 */
	private boolean editSettingsEnabled() {
		return isCreateTemplate.isChecked() || isCreateTemplate.getVisibility() == GONE;
	}

	private void updateSettings() {
		if (editSettingsEnabled()) {
			templateName.setVisibility(VISIBLE);
			templateName.setReadOnly(settings == null || !settings.isCanChangeName());
			// A template counts as saved once it has a nonzero id. The save button needs all of:
			// not lite mode, not saved, not FPS.
			boolean isSaved = serviceSettings != null && serviceSettings.getTemplateId() != 0;
			saveAsTemplateBtn.setVisibility(!FakturaApp.isLiteMode() && !isSaved && !isFps ? VISIBLE : GONE);
			boolean smsCodeReadOnlyState = settings == null || !settings.isCanChangeSmsCode();
			// The SMS field is hidden only when it is both read-only and empty; a read-only but
			// prefilled code stays visible.
			if (smsCodeReadOnlyState && TextUtils.isEmpty(smsCode.defValue)) {
				smsCode.setVisibility(View.GONE);
				smsCodeHint.setVisibility(View.GONE);
			} else {
				smsCode.setVisibility(View.VISIBLE);
				smsCodeHint.setVisibility(View.VISIBLE);
				smsCode.setReadOnly(smsCodeReadOnlyState);
			}
			// Visible when no rules are set yet or the rules allow schedule changes.
			boolean autopayVisible = !(settings != null && !settings.isCanChangeSchedule());
			autopayView.setVisibility(autopayVisible ? View.VISIBLE : GONE);
			if (!ignoreRequestFocus) {
				// Focus goes to the name if editable, otherwise to the SMS code if editable.
				if (!templateName.isReadOnly()) {
					templateName.requestFocus();
					if (!isSaved)
						requestChildFocus(templateName, saveAsTemplateBtn);
				} else if (!smsCode.isReadOnly()) {
					smsCode.requestFocus();
				}
			}
		} else {
			// Collapsing moves focus up to the parent FormLayout and hides the keyboard, so no
			// hidden field keeps input.
			templateName.setVisibility(GONE);
			saveAsTemplateBtn.setVisibility(GONE);
			smsCode.setVisibility(View.GONE);
			smsCodeHint.setVisibility(View.GONE);
			autopayView.setVisibility(GONE);
			ViewParent parent = getParent();
			if (parent instanceof FormLayout)
				((FormLayout) parent).requestFocus();
			UiUtils.hideKeyboard(UiUtils.getActivity(getContext()));
		}
	}

	private void updateNextAutoPayments() {
		// Result: null (clears the text) with no settings, a detail prompt when autopay is off, a
		// single space while active with no schedule loaded, otherwise the next payment or
		// message.
		String text = null;
		if (serviceSettings != null) {
			if (serviceSettings.isAutoPayActive()) {
				if (serviceSettings.getNextAutoPayments() != null) {
					text = serviceSettings.getNextAutoPayments().getNextPaymentOrMessage(getContext());
				} else {
					text = " ";
				}
			} else
				text = getContext().getString(R.string.autopay_detail);
		}
		autoNextPayment.setText(text);
	}

	public void setNextAutoPayments(NextAutoPayments nextPayments) {
		// Fills the schedule only once; later calls are ignored while a value is already present.
		if (serviceSettings != null && serviceSettings.getNextAutoPayments() == null) {
			serviceSettings.setNextAutoPayments(nextPayments);
			updateNextAutoPayments();
		}
	}

	/**
	 * Runs the fields' callables directly, which trims both values and refreshes the SMS hint.
	 */
	public void trimNames() {
		templateName.callable.methodToPass();
		smsCode.callable.methodToPass();
	}

	public String getTemplateName() {
		String result = null;
		// Depends on the checked state, not editSettingsEnabled, so a loaded template with the
		// checkbox hidden returns null unless the box is checked.
		if (getVisibility() == View.VISIBLE && isCreateTemplate.isChecked())
			result = templateName.getValue();
		return result;
	}

	public String isCreatedTemplateValue() {
		return isCreateTemplate.getValue();
	}

	/**
	 * Returns the same shared object, not a copy, after writing the current field values into it;
	 * saved state uses this too.
	 */
	public TemplateServiceSettings getTemplateServiceSettings() {
		if (serviceSettings == null)
			return null;
		serviceSettings.setName(templateName.getValue());
		serviceSettings.setSmsCode(smsCode.getValue());
		return serviceSettings;
	}

	@Override
	public void setAutoPaySettings(AutoPay autoPay) {
		// Ignored until serviceSettings exists; otherwise it updates the enabled/disabled label
		// and the next-payment text.
		if (serviceSettings != null) {
			serviceSettings.setAutoPay(autoPay);
			autopayState.setText(serviceSettings.isAutoPayActive() ?
                    R.string.autopay_enabled : R.string.autopay_disabled);
			updateNextAutoPayments();
		}
	}

	@Override
	public void setDefValue(String defValue) {
		// defValue goes only to the checkbox; name, code and autopay come from serviceSettings.
		// The hint is refreshed last, once the code is in place.
		if (serviceSettings == null)
			return;
		ignoreRequestFocus = true;
		isCreateTemplate.setDefValue(defValue);
		templateName.setDefValue(serviceSettings.getName());
		smsCode.setDefValue(serviceSettings.getSmsCode());
		setAutoPaySettings(serviceSettings.getAutoPay());
		ignoreRequestFocus = false;
		smsCode.callable.methodToPass();
	}

	@Override
	protected boolean isReadOnly() {
		return false;
	}

	@Override
	protected void setReadOnly(boolean readOnly) {
	}

	@Override
	public boolean validate() {
		// Passes whenever editing is off. Otherwise both fields must pass, and because of
		// short-circuiting the SMS code is not validated when the name fails.
		return !editSettingsEnabled() || (templateName.validate() && smsCode.validate());
	}

	@Override
	protected int getLayout() {
		return R.layout.form_template_settings;
	}

	@Override
	public String getValue() {
		return null;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable parcelable = getViewSuperState();
		TemplateSavedState ss = new TemplateSavedState(parcelable);
		ss.value = isCreateTemplate.getValue();
		// Taking the settings through the getter stores the field values as currently edited.
		ss.serviceSettings = getTemplateServiceSettings();
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Foreign state goes straight to the superclass. For our own state, defValue and
		// serviceSettings are restored before the superclass restore runs.
		if (!(state instanceof TemplateSavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		TemplateSavedState ss = (TemplateSavedState) state;
		defValue = ss.value;
		serviceSettings = ss.serviceSettings;
		super.onRestoreInstanceState(ss.getSuperState());
	}

	private CheckboxControl isCreateTemplate;
	private TextboxControl templateName;
	private TextboxControl smsCode;
	private TextView smsCodeHint;
	private View saveAsTemplateBtn;
	private TextView autoNextPayment;
	private TextView autopayState;
	private View autopayView;
	private String smsCodeNumber;

	/**
	 * Rules for which parts the user may edit; a null rule set makes the name and SMS code
	 * read-only.
	 */
	public interface EnabledSettings {
		boolean isCanChangeName();
		boolean isCanChangeSchedule();
		boolean isCanChangeSmsCode();
	}

	protected static class TemplateSavedState extends SavedState {
		private TemplateServiceSettings serviceSettings;

		TemplateSavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Reads serviceSettings after the superclass fields, the same order writeToParcel uses;
		 * the two must stay in step.
		 */
		private TemplateSavedState(Parcel in) {
			super(in);
			serviceSettings = in.readParcelable(TemplateServiceSettings.class.getClassLoader());
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeParcelable(serviceSettings, flags);
		}

		/**
		 * Parcel factory required so the system can rebuild this state.
		 */
		public static final Creator<TemplateSavedState> CREATOR
				= new Creator<TemplateSavedState>() {
			public TemplateSavedState createFromParcel(Parcel in) {
				return new TemplateSavedState(in);
			}

			public TemplateSavedState[] newArray(int size) {
				return new TemplateSavedState[size];
			}
		};
	}
}
