/*
 * Combines two searchable combobox children, city and department, into one form field where the
 * department list depends on the chosen city. Changing the city clears the department and, if the
 * city is valid, asks the hosting fragment through GetDepartments to supply departments, which are
 * then passed in through setDepartments. The submitted value is the department's value alone.
 * Defaults and the extra server value both use the "city#department" form.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.multibank.ui.fragment.SearchItemFragment;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class SelectDepartmentControl extends ValidateControl implements Callable, SearchItemFragment.Host {
	private SearchByItemsControl city;
	private SearchByItemsControl department;

	public SelectDepartmentControl(Context context) {
		super(context);
	}

	public SelectDepartmentControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectDepartmentControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void findViews() {
		// This skips super.findViews(), so only the two child controls are looked up.
		city = findViewById(R.id.city);
		department = findViewById(R.id.department);
	}

	@Override
	protected boolean isReadOnly() {
		return false;
	}

	@Override
	protected void setReadOnly(boolean readOnly) {
	}

	@Override
	public void setField(Field field) {
		super.setField(field);

		// The city options come from the parent field's values, and both children share the
		// parent's validators.
		Field cityObj = Field.newCombobox(R.string.city, field.getValues(), null, field.getValidators());

		city.setField(cityObj);
		// Registers this control as the city's callable, so city changes reach methodToPass.
		city.setCallable(this);

		// The department starts with no items until departments for a city are supplied.
		Field departmentObj = Field.newCombobox(R.string.department, null, null, field.getValidators());
		department.setField(departmentObj);
	}

	@Override
	public ValidateControl setFragment(DataDroidFragment fragment) {
		// The fragment is passed down so both children can use it too.
		this.fragment = fragment;
		city.setFragment(fragment);
		department.setFragment(fragment);
		return this;
	}

	public void setDepartments(ArrayList<? extends ComboboxAdapter.IItem> items) {
		department.setItems(items);
	}

	@Override
	protected int getLayout() {
		return R.layout.form_select_department;
	}

	@Override
	public String getValue() {
		return department.getValue();
	}

	@Override
	public void setDefValue(String defValue) {
		// The default is split on '#'. For example, "Moscow#12" gives city "Moscow" and department
		// "12", while "Moscow" alone leaves the department null and an empty default leaves both
		// null.
		String[] valueCityAndDepartment = TextUtils.isEmpty(defValue) ? null : defValue.split("#");
		city.setDefValue(valueCityAndDepartment != null && valueCityAndDepartment.length > 0
				? valueCityAndDepartment[0] : null);
		department.setDefValue(valueCityAndDepartment != null && valueCityAndDepartment.length > 1
				? valueCityAndDepartment[1] : null);
	}

	@Override
	protected String getFakeServerValue() {
		return city.getValue() + '#' + department.getValue();
	}

	@Override
	public boolean validate() {
		// This short-circuits, so the department is not validated, and shows no error, while the
		// city is invalid.
		return city.validate() && department.validate();
	}

	@Override
	public void methodToPass() {
		// The department is cleared first so that a selection for the old city never survives a
		// change.
		department.clear();
		if (city.validate() && fragment instanceof GetDepartments)
			((GetDepartments) fragment).cityChanged(city.getValue(), getId());
	}

	@Override
	public View getChildById(int id) {
		return UiUtils.getChildById(this, id);
	}

	public interface GetDepartments {
		void cityChanged(String city, int controlId);
	}
}
