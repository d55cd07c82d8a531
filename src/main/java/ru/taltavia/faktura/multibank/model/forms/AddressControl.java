package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Type;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.request.JsonRequest;
import ru.taltavia.faktura.multibank.model.CreditUserForm;
import ru.taltavia.faktura.multibank.ui.fragment.SearchAddressFragment;

/**
 * Адрес анкеты: регион, город, улица и дом выбираются поиском ({@link SearchAddressFragment},
 * ключ поиска - id поля), корпус и квартира (офис) вводятся. На сервер уходит объектом
 * {@link CreditUserForm.Address}.
 */
public class AddressControl extends ValidateControl implements View.OnClickListener, JsonRequest.Value {

    private TextView region;
    private TextView city;
    private TextView street;
    private TextView house;
    private TextboxControl building;
    private TextboxControl flat;
    private CreditUserForm.Address address;

    public AddressControl(Context context) {
        super(context);
    }

    @Override
    protected int getLayout() {
        return R.layout.form_address;
    }

    @Override
    protected void findViews() {
        region = findViewById(R.id.region);
        city = findViewById(R.id.city);
        street = findViewById(R.id.street);
        house = findViewById(R.id.house);
        building = findViewById(R.id.building);
        flat = findViewById(R.id.flat);
        // собственные элементы контрола, а не вложенных полей корпуса и квартиры
        error = findViewById(R.id.common_error);
        name = null;
        divider = null;
        hintBtn = null;
        setReadOnly(false);
    }

    /**
     * Название поля квартиры (например, "Офис" для адреса работы)
     */
    public void setFlatName(int nameResId) {
        flat.setName(nameResId);
    }

    public void setAddress(CreditUserForm.Address address) {
        this.address = address == null ? CreditUserForm.Address.createEmpty() : address;
        region.setText(this.address.getRegion() == null ? null : this.address.getRegion().getName());
        city.setText(this.address.getCity() == null ? null : this.address.getCity().getName());
        street.setText(this.address.getStreet() == null ? null : this.address.getStreet().getName());
        house.setText(this.address.getHouse() == null ? null : this.address.getHouse().getValue());
        building.setNewDefValue(this.address.getBuilding() == null ? null : this.address.getBuilding().getValue());
        flat.setNewDefValue(this.address.getFlat() == null ? null : this.address.getFlat().getValue());
        hideError();
    }

    /**
     * @return адрес с введенными корпусом и квартирой
     */
    @Override
    public CreditUserForm.Address getElement() {
        if (address == null) {
            address = CreditUserForm.Address.createEmpty();
        }
        return address.setBuilding(building.getValue()).setFlat(flat.getValue());
    }

    @Override
    public Type getTypeElement() {
        return CreditUserForm.Address.class;
    }

    @Override
    public String getValue() {
        return getElement().toString();
    }

    /**
     * Адрес задается объектом ({@link #setAddress}), строкового значения по умолчанию нет
     */
    @Override
    public void setDefValue(String value) {
    }

    @Override
    public void onClick(View v) {
        if (fragment != null) {
            CharSequence fieldName = ((TextView) v).getHint();
            Fragment search = SearchAddressFragment.newInstance(fieldName == null ? null : fieldName.toString(),
                    v.getId(), getElement());
            search.setTargetFragment(fragment, getId());
            fragment.innerClick(search);
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        for (View view : new View[]{region, city, street, house}) {
            view.setOnClickListener(readOnly ? null : this);
        }
        building.setReadOnly(readOnly);
        flat.setReadOnly(readOnly);
    }

    @Override
    protected boolean isReadOnly() {
        return !house.hasOnClickListeners();
    }

    /**
     * Адрес заполнен, если найден дом (поиск идет от региона к дому)
     */
    @Override
    public boolean validate() {
        if (!isReadOnly() && TextUtils.isEmpty(house.getText())) {
            showError(Validator.getRequiredMessage(null, getContext()));
            return false;
        }
        hideError();
        return true;
    }
}
