package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.FormParamsRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.IPayRequest;
import ru.taltavia.faktura.multibank.model.AutoPay;
import ru.taltavia.faktura.multibank.model.B2PCard;
import ru.taltavia.faktura.multibank.model.ContextType;
import ru.taltavia.faktura.multibank.model.CrossService;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.FormParams;
import ru.taltavia.faktura.multibank.model.Order;
import ru.taltavia.faktura.multibank.model.OrderForm;
import ru.taltavia.faktura.multibank.model.Template;
import ru.taltavia.faktura.multibank.model.TemplateServiceSettings;
import ru.taltavia.faktura.multibank.model.forms.AccountsControl;
import ru.taltavia.faktura.multibank.model.forms.AccountsRequestHelper;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.TemplateSettingsControl;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.ui.adapter.CrossServiceAdapter;
import ru.taltavia.faktura.multibank.ui.fragment.fps_fragment.FpsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.fps_organization_fragment.FpsTransferOrganizationFragment;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

/**
 * Базовая форма платежа/перевода: параметры формы с сервера (json/formParams), счета списания,
 * комиссия, доп. услуги, сохранение шаблона и оплата с переходом на экран результата.
 */
public abstract class PaymentFragment extends FormFragment implements View.OnClickListener,
        AccountsRequestHelper.Host, AccountsRequestHelper.TemplateHost, ValidateControl.ChangeEventHost,
        Currency.FormHost, RegularPayFragment.AutoPaySettings {

    private static final String ORDER_KEY = "order";
    private static final String FORM_PARAMS_KEY = "payment_form_params";
    private static final String COMMISSION_TYPE = "CALCULATE";

    // ордер (шаблон или операция из истории), по которому открыта форма
    protected Order order;
    protected FormParams formParams;
    protected OrderForm orderForm;
    protected AccountsRequestHelper accountsHelper;
    protected TemplateSettingsControl templateSettingsControl;

    private CrossServiceAdapter crossServiceAdapter;
    private TextView commissionText;
    // текст комиссии, полученный с сервера для текущих данных формы
    private String commission;

    protected abstract Order.Type getOrderType();

    protected abstract String getTitleName();

    protected abstract String getAnalyticsCategory();

    protected abstract String getAnalyticsScreenName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        order = args == null ? null : args.getParcelable(ORDER_KEY);
    }

    @Override
    protected void requestData(@Nullable Bundle savedInstanceState) {
        accountsHelper = getAccountsHelper(savedInstanceState);
        formParams = savedInstanceState == null ? getArguments() == null ? null : getArguments().getParcelable("fp") : savedInstanceState.getParcelable(FORM_PARAMS_KEY);
        if (formParams == null) {
            sendRequest(getFormParamsRequest().addListener(new FormParamsListener(this)));
        } else {
            checkFormParams();
        }
        accountsHelper.checkAccounts();
    }

    protected AccountsRequestHelper getAccountsHelper(Bundle data) {
        return new AccountsRequestHelper(this, data);
    }

    protected Request getFormParamsRequest() {
        return new FormParamsRequest(getOrderType(), getPfmOperationId(), getTemplateId(), getContextType());
    }

    // Разбирает полученные параметры формы
    protected void checkFormParams() {
        orderForm = formParams == null ? null : formParams.getOrderForm();
    }

    @Nullable
    protected ContextType getContextType() {
        return null;
    }

    // Тип ордера шаблона, который можно создать из формы
    protected Order.Type getTemplateOrderType() {
        return getOrderType();
    }

    protected boolean hasCommissionType() {
        return false;
    }

    @Nullable
    protected TextboxControl getAmountControl() {
        ValidateControl amount = formLayout.getValidateControl("amount");
        return amount instanceof TextboxControl ? (TextboxControl) amount : null;
    }

    @Override
    protected void onFormCreated() {
        super.onFormCreated();
        commissionChanged();
        if (formParams != null) {
            UiUtils.setInfoBlock(formParams.getInfoBlock(), (ScrollView) viewsState.getContent().findViewById(R.id.scroll));
        }
        addCrossServices();
        addTemplateSettings();
        checkTemplateSettingsVisibility();
    }

    private void addCrossServices() {
        List<CrossService> services = formParams == null ? null : formParams.getCrossServices();
        if (services == null || services.isEmpty()) {
            crossServiceAdapter = null;
            return;
        }
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setNestedScrollingEnabled(false);
        crossServiceAdapter = new CrossServiceAdapter(this);
        list.setAdapter(crossServiceAdapter);
        crossServiceAdapter.setNewItems(new ArrayList<>(services));
        formLayout.addToLayout(list);
        updateCrossServices();
    }

    // Доп. услуга выбирается по сумме платежа
    private void updateCrossServices() {
        if (crossServiceAdapter == null) {
            return;
        }
        TextboxControl amount = getAmountControl();
        String value = amount == null ? null : amount.getValue();
        crossServiceAdapter.setSum(TextUtils.isEmpty(value) ? null : amount.getDoubleValue());
        crossServiceAdapter.getSelectedPosition();
    }

    private void addTemplateSettings() {
        boolean fromTemplate = order instanceof Template;
        if (!fromTemplate && (getTemplateOrderType() == null || formParams == null || !formParams.isCanSaveTemplate())) {
            templateSettingsControl = null;
            return;
        }
        templateSettingsControl = new TemplateSettingsControl(getContext(),
                this instanceof FpsFragment || this instanceof FpsTransferOrganizationFragment);
        formLayout.addAllOptions(templateSettingsControl, new Field((String) null, null), this);
        if (fromTemplate) {
            templateSettingsControl.setTemplate((Template) order);
        } else {
            templateSettingsControl.setCreatedNewTemplate(null, null);
        }
    }

    // Переопределяется формами, где настройки шаблона доступны не всегда
    protected void checkTemplateSettingsVisibility() {
    }

    public TemplateSettingsControl getTemplateSettingsControl() {
        return templateSettingsControl;
    }

    @Override
    public void setAutoPaySettings(AutoPay autoPay) {
        if (templateSettingsControl != null) {
            templateSettingsControl.setAutoPaySettings(autoPay);
        }
    }

    /**
     * Форма открыта по шаблону и изменены только его настройки (название, смс-код, автоплатёж):
     * запрос сохраняет их без оплаты
     */
    @Override
    public boolean isOnlyChangeParam() {
        if (!(order instanceof Template) || templateSettingsControl == null) {
            return false;
        }
        TemplateServiceSettings settings = templateSettingsControl.getTemplateServiceSettings();
        return settings != null && settings.needSendToRequest((Template) order);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save_btn) {
            UiUtils.hideKeyboard(getActivity());
            if (validate()) {
                sendPayRequest(true);
            }
        } else if (v == viewsState.getBtn()) {
            UiUtils.hideKeyboard(getActivity());
            onBtnClick();
        }
    }

    @Override
    public void onBtnClick() {
        if (!validate()) {
            return;
        }
        if (hasCommissionType() && commission == null && !isOnlyChangeParam()) {
            requestCommission();
        } else {
            sendPayRequest(false);
        }
    }

    private void requestCommission() {
        Request request = createRequest();
        if (request instanceof IPayRequest) {
            ((IPayRequest) request).setCommissionType(COMMISSION_TYPE);
            sendRequest(request.addListener(new CommissionListener(this)));
        } else if (request != null) {
            sendRequest(request.addListener(getVerifyListener()));
        }
    }

    private void sendPayRequest(boolean onlySaveTemplate) {
        Request request = createRequest();
        if (request == null || requestList.contains(request)) {
            return;
        }
        if (request instanceof IPayRequest) {
            boolean onlyChangeParam = !onlySaveTemplate && isOnlyChangeParam();
            String templateName = null;
            if (templateSettingsControl != null) {
                templateName = onlyChangeParam
                        ? templateSettingsControl.getTemplateServiceSettings().getName()
                        : templateSettingsControl.getTemplateName();
            }
            ((IPayRequest) request).setParams(templateName, onlySaveTemplate, onlyChangeParam,
                    onlySaveTemplate || onlyChangeParam);
        }
        sendRequest(request.addListener(getVerifyListener()));
    }

    private void showCommission(String text) {
        commission = text;
        if (commissionText == null || commissionText.getParent() == null) {
            commissionText = formLayout.addCommissionText();
        }
        commissionText.setText(text);
        commissionText.setVisibility(View.VISIBLE);
    }

    // Данные формы изменились: комиссию нужно запросить заново
    protected void commissionChanged() {
        commission = null;
        if (commissionText != null) {
            commissionText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChangeEvent(String reqKey, boolean sendRequest) {
        commissionChanged();
        updateCrossServices();
    }

    @Override
    public boolean stealNextAction(boolean hasNextFocusable) {
        return formLayout.stealNextAction(hasNextFocusable, getActivity());
    }

    @Override
    public boolean isUpdatingForm() {
        return formLayout.isUpdating();
    }

    @Override
    public void currencyChange(Currency currency) {
        formLayout.currencyChange(currency);
    }

    @Override
    protected RequestListener getVerifyListener() {
        return new ConfirmPaymentListener(this);
    }

    /**
     * Карта, добавленная на экране добавления карты, выбирается в контроле, который его открыл
     *
     * @param reqCode id контрола счетов/карт
     */
    public void addOtherCard(@Nullable B2PCard card, int reqCode) {
        View control = card == null ? null : formLayout.findViewById(reqCode);
        if (control instanceof AccountsControl) {
            ((AccountsControl) control).setChosenProduct(card);
        }
    }

    @Override
    public void accountsLoaded(int errorMsgId) {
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

    protected String getTemplateId() {
        Long id = order == null ? null : order.getTemplateId();
        return id == null ? null : String.valueOf(id);
    }

    protected long getOrderId() {
        return order == null ? 0 : order.getOrderId();
    }

    protected long getPfmOperationId() {
        return order == null ? 0 : order.getPfmOperationId();
    }

    protected String getPfmCategoryCode() {
        return formParams == null ? null : formParams.getPfmCategoryCode();
    }

    // Коды выбранных доп. услуг
    @Nullable
    protected ArrayList<String> getSrvCodes() {
        if (crossServiceAdapter == null) {
            return null;
        }
        ArrayList<String> codes = new ArrayList<>();
        for (CrossService service : crossServiceAdapter.getItems()) {
            if (service.isSelected()) {
                codes.add(service.getSrvCode());
            }
        }
        return codes;
    }

    @Override
    public void setTitle() {
        setTitle(getTitleName());
    }

    @Override
    public void onScreenView() {
        String screenName = getAnalyticsScreenName();
        if (screenName != null) {
            Analytics.onScreenView(screenName, getAnalyticsCategory());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(FORM_PARAMS_KEY, formParams);
    }

    protected static class FormParamsListener extends InsteadOfContentRequestListener<PaymentFragment> {

        FormParamsListener(PaymentFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            fragment.formParams = bundle.getParcelable("saved_bundle_data");
            fragment.checkFormParams();
            fragment.checkForm();
        }
    }

    protected static class CommissionListener extends OverContentRequestListener<PaymentFragment> {

        CommissionListener(PaymentFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            fragment.showCommission(bundle.getString("saved_bundle_data"));
        }
    }

    /**
     * Успешная оплата: экран результата операции
     */
    public static class ConfirmPaymentListener extends OverContentRequestListener<DataDroidFragment> {

        public ConfirmPaymentListener(DataDroidFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            UiUtils.hideKeyboard(fragment.getActivity());
            fragment.addToBackStack(ConfirmedPaymentFragment.newInstance(bundle, fragment, true), null);
        }
    }
}
