/*
 * Spinner-based form control that shows a list of items, reports the selected item's id as its
 * value and validates it. Rows come from a Field or from validateLoadedData, and each call to
 * setDefValue rebuilds the adapter and selects the row whose id matches the stored default. The
 * updating counter lets onItemSelected tell a selection made while the list is loaded apart from a
 * later one, so that only later selections fire onChangeEvent.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter.IItem;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter.ItemsContainer;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class ComboboxControl extends ValidateControl implements OnItemSelectedListener, ItemsContainer {
	protected Spinner value;
	protected List<? extends IItem> valueRows;
	/**
	 * Starts at 1, so the first onItemSelected after a load runs callMethodToPass instead of
	 * onChangeEvent. It then drops to 0, and every later selection counts as a change.
	 */
	private int updating = 1;
	private ChangeItemCalback changeItemCalback = null;
	private boolean hideNameWhenEmpty;

	public interface ChangeItemCalback {
		void changeItem(int id, String newValue);
	}

	public ComboboxControl(Context context) {
		this(context, null);
	}

	public ComboboxControl(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ComboboxControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.ComboboxControl, defStyleAttr, 0);
		hideNameWhenEmpty = typedArray.getBoolean(0, false);
		typedArray.recycle();
	}

	@Override
	protected int getLayout() {
		return R.layout.form_spinner;
	}

	@Override
	protected void findViews() {
		value = findViewById(R.id.value);
		value.setOnItemSelectedListener(this);
	}

	@Override
	public void setField(Field field) {
		// Rows are stored before the base call, so setDefValue and getSelectItem see them if the
		// base setup reaches them.
		valueRows = field.getValues();
		super.setField(field);
	}

	@Override
	public String getValue() {
		IItem selectItem = getSelectItem();
		return selectItem == null ? null : selectItem.getId();
	}

	@Override
	public IItem getSelectItem() {
		// The spinner gives a negative position when nothing is selected, and the bounds check
		// turns that, a null list or an empty list into a null item.
		int position = value.getSelectedItemPosition();
		if (valueRows == null || valueRows.isEmpty() || position < 0 || position >= valueRows.size()) {
			return null;
		}
		return valueRows.get(position);
	}

	public Long getValueId() {
		try {
			// A null value also makes Long.parseLong throw NumberFormatException, so an empty
			// selection is recorded and returns null, like a non-numeric id.
			return Long.parseLong(getValue());
		} catch (NumberFormatException e) {
			FakturaApp.crashlytics.recordException(e);
		}
		return null;
	}

	@Override
	public void setDefValue(String defValue) {
		// Falls back to row 0 when the rows are null, the default is empty or no id matches. Ids
		// are compared case-insensitively: with ids "", "A" and "b", the default "B" selects row
		// 2.
		int select = 0;
		if (valueRows != null && !TextUtils.isEmpty(defValue)) {
			for (int i = 0; i < valueRows.size(); i++) {
				IItem item = valueRows.get(i);
				if (defValue.equalsIgnoreCase(item.getId())) {
					select = i;
					break;
				}
			}
		}
		setAdapter(select);
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		if (readOnly) {
			value.setEnabled(false);
			// Disabling the spinner is what makes isReadOnly report true, and the background and
			// divider are dropped so the field looks like plain text.
			value.setBackgroundResource(0);
			if (divider != null) {
				divider.setVisibility(View.GONE);
			}
		}
		setInverseReadOnlyState(findViewById(R.id.container), readOnly);
	}

	@Override
	protected boolean isReadOnly() {
		return !value.isEnabled();
	}

	public ComboboxControl validateLoadedData(List<? extends IItem> valueRows) {
		// Resets the counter so the selection made by reloading is not reported as a user change,
		// then reapplies the stored default to the new rows.
		updating = 1;
		hideError();
		this.valueRows = valueRows;
		setDefValue(defValue);
		return this;
	}

	public void clear() {
		// With the rows gone, getSelectItem and getValue return null until new rows are loaded.
		valueRows = null;
		value.setAdapter(null);
	}

	public ComboboxControl setNewDefValue(String defValue) {
		// Only stores the id; it takes effect on the next setDefValue or validateLoadedData.
		this.defValue = defValue;
		return this;
	}

	public ComboboxControl setNewDefValue(int position) {
		// Out-of-range positions and an empty list are ignored, and the control is left as it was.
		if (valueRows != null && !valueRows.isEmpty() && position >= 0 && position < valueRows.size()) {
			hideError();
			defValue = valueRows.get(position).getId();
			value.setSelection(position);
		}
		return this;
	}

	protected void setAdapter(int select) {
		ComboboxAdapter adapter = new ComboboxAdapter(getContext(), valueRows);
		value.setAdapter(adapter);
		// A select of -1 or one past the adapter's count leaves the spinner's own default
		// selection.
		if (select > -1 && select < adapter.getCount()) {
			value.setSelection(select);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
							   long id) {
		// The position indexes valueRows directly because the adapter is built from that same
		// list. A non-SelectItem row sets a null hint, which clears any earlier one.
		IItem item = valueRows.get(position);
		String hint = null;
		if (item instanceof SelectItem) {
			hint = ((SelectItem) item).getHint();
		}
		error.setErrorHint(hint);
		// The post-decrement compares the old value: 1 before the first selection means a load,
		// and 0 or less means a change.
		if (updating-- < 1) {
			onChangeEvent();
		} else {
			callMethodToPass();
		}
		if (hideNameWhenEmpty) {
			name.setVisibility(TextUtils.isEmpty(item.getId()) ? View.INVISIBLE : View.VISIBLE);
		}
		if (changeItemCalback != null) {
			TextView tvValue = (TextView) value.getSelectedView();
			changeItemCalback.changeItem(getId(), tvValue.getText().toString());
		}

	}

	public ComboboxControl setHideNameWhenEmpty(boolean hideNameWhenEmpty) {
		this.hideNameWhenEmpty = hideNameWhenEmpty;
		return this;
	}

	@Override
	public boolean validate() {
		String message = null;
		// When checkValidators returns false, no message is produced and the control counts as
		// valid.
		if (checkValidators()) {
			message = Validator.validate(getContext(), validators,
					getValue(), Field.Input.COMBOBOX, false);
		}
		if (TextUtils.isEmpty(message)) {
			hideError();
			return true;
		} else {
			showError(message);
			return false;
		}
	}

	public ComboboxControl setChangeItemCalback(
			ChangeItemCalback changeItemCalback) {
		this.changeItemCalback = changeItemCalback;
		return this;
	}
}
