package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverViewRequestListener;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;

/**
 * Номер мобильного телефона и его оператор (услуга). После ввода номера оператор
 * запрашивается у сервера через {@link IGetOperator} и выбирается в списке.
 */
public class MobileServiceControl extends ValidateControl implements OverViewRequestListener.IView {

    private MaskControl phoneView;
    private ComboboxControl operatorView;
    private View progress;
    private List<? extends ComboboxAdapter.IItem> services;

    public MobileServiceControl(Context context) {
        super(context);
    }

    @Override
    protected int getLayout() {
        return R.layout.form_mobile_service;
    }

    @Override
    protected void findViews() {
        phoneView = findViewById(R.id.phone);
        phoneView.setField(Field.newPhone(null, R.string.phone, true));
        phoneView.setCallable(this::onPhoneChanged);
        operatorView = findViewById(R.id.operator);
        operatorView.setField(Field.newCombobox(R.string.phone_operator, false).setRequired());
        progress = findViewById(R.id.progress_in_field);
        error = phoneView.getErrorTextView();
        divider = null;
    }

    @Override
    public ValidateControl setFragment(DataDroidFragment fragment) {
        // выбор номера из контактов выполняет фрагмент
        phoneView.setFragment(fragment);
        return super.setFragment(fragment);
    }

    private void onPhoneChanged() {
        if (!phoneView.isReadOnly() && phoneView.isRawTextFillForValidate() && phoneView.validate()
                && fragment instanceof IGetOperator) {
            selectService(null);
            progress.setVisibility(VISIBLE);
            ((IGetOperator) fragment).phoneChanged(getPhoneValue(), getId());
        }
    }

    public void setPhone(String phone) {
        phoneView.setNewDefValue(phone);
    }

    public String getPhoneValue() {
        return phoneView.getValue();
    }

    public void setServices(List<? extends ComboboxAdapter.IItem> services) {
        this.services = services;
        operatorView.validateLoadedData(services);
    }

    /**
     * @return id выбранной услуги оператора
     */
    @Override
    public String getValue() {
        return operatorView.getValue();
    }

    @Override
    public void setDefValue(String serviceId) {
        if (!TextUtils.isEmpty(serviceId)) {
            selectService(serviceId);
        }
    }

    private void selectService(String serviceId) {
        int position = 0;
        if (services != null && serviceId != null) {
            for (int i = 0; i < services.size(); i++) {
                if (serviceId.equals(services.get(i).getId())) {
                    position = i;
                    break;
                }
            }
        }
        operatorView.setNewDefValue(position);
    }

    public void hidePersonBtn() {
        phoneView.hidePersonBtn();
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        phoneView.setReadOnly(readOnly);
        operatorView.setReadOnly(readOnly);
    }

    @Override
    protected boolean isReadOnly() {
        return phoneView.isReadOnly();
    }

    @Override
    public boolean validate() {
        boolean phoneValid = phoneView.validate();
        return operatorView.validate() && phoneValid;
    }

    // оператор, найденный по номеру
    @Override
    public void setRequestData(String serviceId) {
        progress.setVisibility(GONE);
        selectService(serviceId);
    }

    @Override
    public void setRequestError(String error) {
        progress.setVisibility(GONE);
        phoneView.showError(error);
    }

    @Override
    public void cancelRequest() {
        progress.setVisibility(GONE);
    }

    public interface IGetOperator {
        /**
         * Запросить оператора номера; ответ передается контролу с id {@code position}
         */
        void phoneChanged(String phone, int position);
    }
}
