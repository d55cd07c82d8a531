/*
 * Shows the screen where the user picks how the card from a credit application is delivered: to a
 * bank office or by mail to an address. requestData reads the application from the arguments and,
 * unless a form was restored from saved state, requests the delivery form. FormRequestListener
 * stores the loaded form and calls checkForm. createForm builds the mode switch, the department
 * and address controls and the agreement checkbox from that form. createRequest either sends the
 * delivery choice directly or, when opened from the variants list with the flag set, first sets
 * the main variant, and SetMainVarintListener then sends the delivery choice.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.ConfirmationRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.CreditApplicationActonRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.DeliveryCreditApplicationRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetCityFilialsRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.SetMainVariantRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.CreditApplication;
import ru.taltavia.faktura.multibank.model.CreditDeliveryFormApplication;
import ru.taltavia.faktura.multibank.model.forms.AddressControl;
import ru.taltavia.faktura.multibank.model.forms.CheckboxControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.SelectDepartmentControl;
import ru.taltavia.faktura.multibank.ui.adapter.CreditVariantsAdapter;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

public class CreditDeliveryApplicationFragment extends FormFragment implements
        RadioGroup.OnCheckedChangeListener, SelectDepartmentControl.GetDepartments, CompoundButton.OnCheckedChangeListener {
    /**
     * Argument keys. The saved-state key "saved_bundle_data" is written as a literal in both
     * requestData and onSaveInstanceState, so the two must stay equal.
     */
    private static final String PRODUCT = "arg_doc_prod";
    private static final String ID = "id";
    private static final String VARIANT_ID = "variant_id";
    private static final String IS_NEED_SEND_REQEST = "is_need_send_request";

    private CreditApplication application;
    private CreditDeliveryFormApplication form;
    /**
     * Each control stays null when the form does not offer its delivery mode, so every use checks
     * for null first.
     */
    private SelectDepartmentControl departmentControl;
    private AddressControl addressControl;

    public static Fragment newInstance(CreditApplication application) {
        Fragment fragment = new CreditDeliveryApplicationFragment();
        Bundle args = new Bundle();
        args.putParcelable(PRODUCT, application);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds on the bundle from newInstance. putLong unboxes id and variantId, so passing null for
     * either throws a NullPointerException.
     */
    public static Fragment newInstanceFromVariants(CreditApplication application, boolean isNeedSendRequest, Long id, Long variantId) {
        Fragment fragment = newInstance(application);
        Bundle args = fragment.getArguments();
        args.putBoolean(IS_NEED_SEND_REQEST, isNeedSendRequest);
        args.putLong(VARIANT_ID, variantId);
        args.putLong(ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.loan_credit_card);
    }

    @Override
    protected void requestData(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // application is null when there are no arguments; createForm then shows the empty-state
        // error instead of a form.
        application = args == null ? null : (CreditApplication) args.getParcelable(PRODUCT);

        // The form is assigned inside the condition. The network request is sent only when nothing
        // was restored, so recreating the fragment reuses the saved form.
        if (savedInstanceState == null || (form = savedInstanceState.<CreditDeliveryFormApplication>
                getParcelable("saved_bundle_data")) == null) {
            sendRequest(CreditApplicationActonRequest.getForm()
                    .addListener(new FormRequestListener(this)));
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_credit_card_delivery;
    }

    @Override
    protected void createForm() throws NoPayAccountsException, NoValidFormException {
        // Guards every later use of application and form, including application.getId() in the
        // requests.
        if (application == null || form == null || !form.isValid()) {
            viewsState.setErrorShow(R.string.no_objects);
            return;
        }
        ru.taltavia.faktura.multibank.ui.view.RadioGroup delivery = (ru.taltavia.faktura.multibank.ui.view.RadioGroup) formLayout.findViewById(R.id.mode);
        delivery.setOnCheckedChangeListener(this);
        // The office mode is selected by default. If FILIAL is not offered, the switch is hidden
        // and by_mail is selected instead.
        int selectedId = R.id.to_office;
        if (!form.getDeliveryModes().contains(CreditDeliveryFormApplication.DeliveryMode.FILIAL.name())) {
            delivery.setVisibility(View.GONE);
            selectedId = R.id.by_mail;
        } else {
            departmentControl = new SelectDepartmentControl(getContext());
            // The department picker gets the form's cities as a required field; picking a city
            // calls back into cityChanged.
            departmentControl.setField(new Field(null, null).setValues(form.getCities()).setRequired());
            departmentControl.setFragment(CreditDeliveryApplicationFragment.this);
            formLayout.addToLayout(departmentControl);
        }
        // When ADDRESS is missing, the switch is also hidden, and the earlier choice of to_office
        // stands with addressControl left null.
        if (!form.getDeliveryModes().contains(CreditDeliveryFormApplication.DeliveryMode.ADDRESS.name())) {
            delivery.setVisibility(View.GONE);
        } else {
            addressControl = new AddressControl(getContext());
            addressControl.setFragment(CreditDeliveryApplicationFragment.this);
            addressControl.setAddress(form.getAddress());
            formLayout.addToLayout(addressControl);
        }
        delivery.check(selectedId);

        // The submit button is enabled only while the agreement is ticked, starting from the
        // checkbox's current state.
        CheckboxControl checkbox = formLayout.addCheckbox(Field.newAgreement(getString(R.string.loan_card_delivery_confirm),
                null), this);
        checkbox.setListener(this);
        initButton(checkbox.isChecked());
        if (FakturaApp.isExpress()) {
            ((Button) viewsState.getBtn()).setText(R.string.text_continue);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        initButton(isChecked);
    }

    @Override
    public void cityChanged(String cityId, int fieldIndex) {
        sendRequest(GetCityFilialsRequest.forCreditCardDelivery(BanksHelper.getSelectedBankId(), cityId)
                .addListener(new GetCityFilialsRequest.GetDepartmentsListener(CreditDeliveryApplicationFragment.this, fieldIndex)));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The visibility switches are wrapped in setUpdating(true/false). Any checkedId other than
        // by_mail and to_office leaves both controls unchanged.
        formLayout.setUpdating(true);
        if (checkedId == R.id.by_mail) {
            if (departmentControl != null) {
                departmentControl.setVisibility(View.GONE);
            }
            if (addressControl != null) {
                addressControl.setVisibility(View.VISIBLE);
            }
        } else if (checkedId == R.id.to_office) {
            if (departmentControl != null) {
                departmentControl.setVisibility(View.VISIBLE);
            }
            if (addressControl != null) {
                addressControl.setVisibility(View.GONE);
            }
        }
        formLayout.setUpdating(false);
    }

    private void initButton(boolean enabled) {
        viewsState.getBtn().setEnabled(enabled);
    }

    @Override
    protected Request createRequest() {
        // The choice between the two requests is made by the same flag as in getVerifyListener, so
        // each request is paired with its matching listener. Missing ids default to 0.
        if (getArguments() != null &&
                getArguments().getBoolean(IS_NEED_SEND_REQEST, false)) {
            return new SetMainVariantRequest(
                    getArguments().getLong(ID, 0),
                    getArguments().getLong(VARIANT_ID, 0));
        } else {
            // A control adds its value only when it exists and is visible. For example, with
            // by_mail checked, the department is sent as null and the address element is sent.
            return new DeliveryCreditApplicationRequest(application.getId(),
                    true,
                    departmentControl == null || departmentControl.getVisibility() == View.GONE
                            ? null : departmentControl.getValue(),
                    addressControl == null || addressControl.getVisibility() == View.GONE
                            ? null : addressControl.getElement());
        }
    }

    @Override
    protected RequestListener getVerifyListener() {
        if (getArguments() != null &&
                getArguments().getBoolean(IS_NEED_SEND_REQEST, false)) {
            return new SetMainVarintListener(this);
        } else {
            return super.getVerifyListener();
        }
    }

    /**
     * Runs after the main variant has been set. It sends the delivery request, built with the same
     * null-for-hidden rules as createRequest, and lets ConfirmationRequestListener handle the
     * reply.
     */
    private static class SetMainVarintListener extends InsteadOfContentRequestListener<CreditDeliveryApplicationFragment> {
        SetMainVarintListener(CreditDeliveryApplicationFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle data) {
            fragment.sendRequest(new DeliveryCreditApplicationRequest(fragment.application.getId(),
                    true,
                    fragment.departmentControl == null || fragment.departmentControl.getVisibility() == View.GONE
                            ? null : fragment.departmentControl.getValue(),
                    fragment.addressControl == null || fragment.addressControl.getVisibility() == View.GONE
                            ? null : fragment.addressControl.getElement())
                    .addListener(new ConfirmationRequestListener(this.fragment)));
        }
    }

    @Override
    public int getBackStepCountAfterConfirm() {
        // Goes back two screens when CreditVariantsAdapter reports one more step back, and three
        // screens otherwise.
        return CreditVariantsAdapter.getOneMoreStepBack() ? 2 : 3;
    }

    @Override
    public String getConfirmMessage() {
        return getString(R.string.loan_get_credit_success);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the loaded form so that requestData can skip reloading it after the fragment is
        // recreated.
        outState.putParcelable("saved_bundle_data", form);
    }

    protected static class FormRequestListener extends InsteadOfContentRequestListener<CreditDeliveryApplicationFragment> {
        FormRequestListener(CreditDeliveryApplicationFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle data) {
            // The form is read under the key "json/deliveryFormCreditApplication". If nothing is
            // there, form becomes null and createForm's guard shows the error.
            fragment.form = data.getParcelable("json/deliveryFormCreditApplication");
            fragment.checkForm();
        }
    }
}
