/*
 * Builds a payment screen from a billing form that the server describes. The factory methods store
 * the title, service id and category code in the arguments, and the base class then requests form
 * params. checkFormParams takes the billing form out of those params, and createForm lays out its
 * fields plus an optional agreement checkbox. A field flagged for server events sends a change
 * request, which is added to requestList. A replacement form comes back as a custom request error
 * carrying it in its details, and showCustomErrorDialog swaps it in and rebuilds. lastParamName
 * holds the key of the most recently changed field and goes with both the change and the pay
 * requests.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.FormParamsRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.ServiceRequest;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.datamanager.TemplatesHelper;
import ru.taltavia.faktura.multibank.model.CategoryType;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.Order;
import ru.taltavia.faktura.multibank.model.forms.BillingForm;
import ru.taltavia.faktura.multibank.model.forms.CheckboxControl;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.MaskControl;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.AnalyticsUtils;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

public class ServicePaymentFragment extends PaymentFragment implements ValidateControl.ChangeEventHost,
        QrScannerFragment.ChildHost {

    /**
     * Bundle key under which a form-replacement error's details carry the cross-service list
     * passed to formParams.
     */
    public static final String CROSS_SERVICE = "cross_service";
    private static final String TITLE_KEY = "bundle_title_key";
    private static final String SERVICE_ID_KEY = "bundle_id_key";
    private static final String PHONE_KEY = "phone_key";
    private static final String CATEGORY_CODE = "cateory_code_key";
    private static final String OPEN_AS_NEW_PAYMENT = "service_payment_fragment_open_as_new_payment_key";

    protected CheckboxControl agreement;
    private String categoryCode;
    private BillingForm billingForm;
    /**
     * Request key of the field the user last changed, or the form's last field by default; sent
     * with both change and pay requests.
     */
    private String lastParamName;

    /**
     * Only BILLING_ITEM1 opens this form directly, with a null service id and the enum constant's
     * name as category code; every other category goes to the service chooser first.
     */
    public static Fragment newInstance(Context context, CategoryType categoryType) {
        if (categoryType == CategoryType.BILLING_ITEM1) {
            return newInstanceFromService(context.getString(categoryType.getName()), null, categoryType.name());
        } else
            return ChooseServiceFragment.newInstance(context, categoryType);
    }

    /**
     * The phone is only stored when arguments exist, and BILLING_ITEM1 always yields a fragment
     * with arguments; onFormCreated consumes it once.
     */
    public static Fragment newInstanceWithPhone(Context context, String phone) {
        Fragment fragment = newInstance(context, CategoryType.BILLING_ITEM1);

        Bundle bundle = fragment.getArguments();
        if (bundle != null)
            bundle.putString(PHONE_KEY, phone);

        return fragment;
    }

    /**
     * These argument values are read later by getTitleName, getFormParamsRequest and requestData.
     */
    public static Fragment newInstanceFromService(String title, String serviceID, String categoryCode) {
        Fragment fragment = new ServicePaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putString(SERVICE_ID_KEY, serviceID);
        bundle.putString(TITLE_KEY, title);
        bundle.putString(CATEGORY_CODE, categoryCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected Order.Type getOrderType() {
        return null;
    }

    /**
     * Once an order is loaded, its form type wins; otherwise the category code from the arguments
     * is mapped through TemplatesHelper, giving null when there are no arguments.
     */
    @Override
    protected Order.Type getTemplateOrderType() {
        String categoryCode = null;
        Bundle bundle = getArguments();
        if (bundle != null)
            categoryCode = bundle.getString(CATEGORY_CODE);
        Order.Type type = bundle != null ? TemplatesHelper.mapCategoryToOrderType(categoryCode) : null;
        return order != null ? order.getOrderFormType() : type;
    }

    /**
     * A commission type applies only when the session is in MW mode and the loaded billing form is
     * a phone form.
     */
    @Override
    protected boolean hasCommissionType() {
        return Session.getInstance().isMW() && billingForm != null && billingForm.isPhone();
    }

    @Override
    protected TextboxControl getAmountControl() {
        // The amount field is found by the fixed request key "op2"; the result is null if the form
        // has no such field or it is not a text box.
        ValidateControl amount = formLayout.getValidateControl("op2");
        return amount instanceof TextboxControl ? (TextboxControl) amount : null;
    }

    @Override
    protected String getTitleName() {
        Bundle bundle = getArguments();
        return bundle != null ? bundle.getString(TITLE_KEY) : null;
    }

    @Override
    protected Request getFormParamsRequest() {
        Bundle bundle = getArguments();
        // Passes null for the category and the service id when the fragment has no arguments.
        return FormParamsRequest.fromService(getPfmOperationId(), getTemplateId(), bundle != null ? bundle.getString(CATEGORY_CODE) : null, bundle != null ? bundle.getString(SERVICE_ID_KEY) : null);
    }

    /**
     * Caches the category code before delegating, so the change and pay requests built later can
     * send it.
     */
    @Override
    protected void requestData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null)
            categoryCode = bundle.getString(CATEGORY_CODE);
        super.requestData(savedInstanceState);
    }

    @Override
    protected void checkFormParams() {
        super.checkFormParams();
        // Refreshed after the base has processed formParams; a null form makes createForm do
        // nothing.
        billingForm = formParams == null ? null : formParams.getBillingForm();
    }

    @Override
    protected void createForm() throws NoPayAccountsException {
        if (billingForm != null) {
            // Reset first so that an empty field list does not keep a stale key from a previous
            // form.
            lastParamName = null;
            List<Field> fields = billingForm.getFields();
            // Default key is the last field's, e.g. fields keyed a, b, c give "c".
            if (fields != null && !fields.isEmpty())
                lastParamName = fields.get(fields.size() - 1).getReqKey();
            formLayout.createForm(fields, this);
            viewsState.setBtnText(billingForm.getSubmitButton());
            // The agreement checkbox is appended after the regular fields only when the form has
            // agreement text, with billing_agree_warning as its validation message.
            if (!TextUtils.isEmpty(billingForm.getAgreement()))
                agreement = formLayout.addCheckbox(Field.newAgreement(billingForm.getAgreement(), billingForm.getAgreementValue()), this)
                        .setValidateText(getString(R.string.billing_agree_warning));

            // With no title passed in, the form's service name is stored in the arguments, so
            // getTitleName and the analytics screen name use it; the title and screen view are
            // then sent again.
            if (getTitleName() == null && getArguments() != null) {
                getArguments().putString(TITLE_KEY, billingForm.getServiceName());
                setTitle();
                onScreenView();
            }
        }
    }

    @Override
    protected void onFormCreated() {
        super.onFormCreated();
        Bundle args = getArguments();
        if (args != null) {
            // The phone is cleared after prefilling, so rebuilding the form later, for example
            // after a form-changed error, does not overwrite the user's edits.
            String phone = args.getString(PHONE_KEY);
            if (!TextUtils.isEmpty(phone)) {
                MaskControl mobile = formLayout.getMobileBox();
                if (mobile != null)
                    mobile.setValue(phone);
                args.putString(PHONE_KEY, null);
            }
        }
    }

    @Override
    public void onBtnClick() {
        View focus = formLayout.getFocusedChild();
        // If the focused text box holds a changed value, its key becomes lastParamName, so the pay
        // request names the field being edited at the moment of the click.
        if (focus instanceof TextboxControl && ((TextboxControl) focus).isValueChanged())
            lastParamName = ((TextboxControl) focus).getReqKey();
        super.onBtnClick();
    }

    @Override
    protected Request createRequest() {
        // No pay request is built while there is no billing form or while requestList is
        // non-empty, for example while a change request is still in flight.
        if (billingForm != null && requestList.isEmpty())
            return ServiceRequest.pay(billingForm.getServiceId(), categoryCode, lastParamName, formLayout, getTemplateId(), getPfmCategoryCode(), getSrvCodes());
        return null;
    }

    public Currency getCurrentCurrency() {
        return formLayout == null ? null : formLayout.getCurrency();
    }

    /**
     * Clears the field's default value and fires a change event only when the new value validates,
     * letting the field's own flag decide whether the server is asked.
     */
    public void onTableChangeEvent(String reqKey) {
        ValidateControl formField = formLayout.getValidateControl(reqKey);
        if (formField != null) {
            formField.setDefValue(null);
            if (formField.validate())
                onChangeEvent(reqKey, formField.isOnChangeEvent());
        }
    }

    @Override
    public void onChangeEvent(String reqKey, boolean sendRequest) {
        // Without a server round trip the base class handles the change locally; the key is
        // recorded either way.
        if (!sendRequest)
            super.onChangeEvent(reqKey, false);
        lastParamName = reqKey;
        if (sendRequest && billingForm != null) {
            // Shows a progress overlay and tracks the request in requestList, which blocks
            // createRequest until the list is empty again.
            viewsState.setProgressAdd();
            ServiceRequest request = ServiceRequest.onChangeEvent(billingForm.getServiceId(), categoryCode, lastParamName, formLayout, getTemplateId());
            request.addListener(new OnChangeEventListener(this));
            requestManager.execute(request);
            requestList.add(request);
        }
    }

    @Override
    public boolean stealNextAction(boolean next) {
        return formLayout.stealNextAction(next, getActivity());
    }

    @Override
    public boolean isUpdatingForm() {
        return formLayout.isUpdating();
    }

    /**
     * Static listener holding the fragment through its base class; on a successful response it
     * only restores the content view hidden by the progress overlay.
     */
    private static class OnChangeEventListener extends OverContentRequestListener<ServicePaymentFragment> {

        OnChangeEventListener(ServicePaymentFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle content) {
            fragment.viewsState.setContentShow();
        }

    }

    @Override
    public boolean showCustomErrorDialog(CustomRequestException error, Request request, int listenerType) {
        // Both form codes clear the form, keep the old service id and agreement value, read the
        // new form from "saved_bundle_data", store it in formParams and rebuild it with checkForm.
        // Any other code goes to the base class.
        boolean handle = true;
        switch (error.getErrorCode()) {
            case ErrorHandler.SERVICE_FORM_HAS_BEEN_CHANGED:
            case ErrorHandler.NEW_SERVICE_FORM_SCREEN:
                formLayout.clearForm();
                String serviceId = billingForm == null ? null : billingForm.getServiceId();
                String agreementValue = agreement == null ? null : agreement.getValue();
                // The cast result is null when the details hold no form; formParams then stores
                // null too.
                billingForm = (BillingForm) error.getDetails().getParcelable("saved_bundle_data");
                ArrayList list = error.getDetails().getParcelableArrayList(CROSS_SERVICE);
                if (list != null && formParams != null)
                    formParams.setCrossServices(list);
                if (formParams != null)
                    formParams.setBillingForm(billingForm);
                if (billingForm != null) {
                    // A replacement form without its own service id inherits the previous one.
                    if (TextUtils.isEmpty(billingForm.getServiceId()))
                        billingForm.setServiceId(serviceId);
                    billingForm.setAgreementValue(agreementValue);
                    // The keyboard is hidden and the toast shown only for a changed form, not for
                    // a new form screen.
                    if (error.getErrorCode() == ErrorHandler.SERVICE_FORM_HAS_BEEN_CHANGED) {
                        UiUtils.hideKeyboard(getActivity());
                        UiUtils.showCenterToast(getContext(), R.string.data_from_changed);
                    }
                }
                checkForm();
                // Commission is recalculated only when no order is loaded.
                if (order == null)
                    commissionChanged();
                break;
            default:
                handle = super.showCustomErrorDialog(error, request, listenerType);
        }
        return handle;
    }

    @Override
    protected String getAnalyticsScreenName() {
        // Uses the title, which may have come from the billing form's service name in createForm.
        return AnalyticsUtils.getNameByService(getTitleName());
    }

    @Override
    protected String getAnalyticsCategory() {
        return "payments";
    }

    @Override
    protected int getEmptyStateImage() {
        return R.drawable.empty_form;
    }
}
