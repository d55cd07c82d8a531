/*
 * Shows a billing table as a list of tappable rows, each showing the name and formatted value of
 * its first visible field and an error line. Rows are inflated from the field's table. Tapping a
 * row opens an edit fragment for that row. The rows are refreshed through setDefValue and
 * setCurrency and are checked cell by cell in validate. The table is submitted as a whole rather
 * than as a string value.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.ui.fragment.ServiceRowTableFragment;
import ru.taltavia.faktura.multibank.ui.view.ErrorTextView;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class TableControl extends ValidateControl implements View.OnClickListener, Currency.Host {
	private BillingTable table;
	private Currency currency;

	private ViewGroup tableView;

	public TableControl(Context context) {
		super(context);
	}

	public TableControl(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public TableControl(Context context, AttributeSet attr, int defStyleAttr) {
		super(context, attr, defStyleAttr);
	}

	@Override
	public void setField(Field field) {
		super.setField(field);
		applyTable(field.getTable());
	}

	private void applyTable(BillingTable table) {
		this.table = table;

		// A missing table or missing rows produce zero rows.
		int rowCount = table == null || table.getRows() == null ? 0 : table.getRows().size();
		for (int i = 0; i < rowCount; i++) {
			// When a root is given, inflate attaches the row and returns the root itself, so the
			// new row is the root's last child.
			View row = LayoutInflater.from(getContext()).inflate(R.layout.form_table_row, tableView);
			ViewGroup parent = (ViewGroup) row;
			View oneRow = parent.getChildAt(tableView.getChildCount() - 1);

			oneRow.setOnClickListener(this);
			// Each row carries its view holder and its index, so the later loops and onClick can
			// find both from the view.
			oneRow.setTag(R.id.tag_row, new RowHolder(oneRow));
			oneRow.setTag(R.id.tag_position, i);
		}
	}

	@Override
	@SuppressWarnings( "ConstantConditions" )
	public void onClick(View v) {
		// The index stored when the row was inflated selects the table row to edit.
		int position = (int) v.getTag(R.id.tag_position);
		final Fragment editFragment = ServiceRowTableFragment.newInstance(fragment, table.getRow(position), getReqKey());
		if (editFragment != null)
			fragment.innerClick(editFragment);
	}

	@Override
	protected void findViews() {
		tableView = findViewById(R.id.table);
		// In inverse mode the table's background is removed.
		if (inverse)
			UiUtils.setBackgroundCompat(tableView, null);
	}

	@Override
	public FieldToServer createFieldToServer() {
		// The server receives the whole BillingTable under this field's key, which is why getValue
		// returns null.
		return new FieldToServer(getReqKey(), table);
	}

	@Override
	protected boolean isReadOnly() {
		return false;
	}

	@Override
	protected void setReadOnly(boolean readOnly) {

	}

	@Override
	public void setDefValue(String defValue) {
		// Row views and table rows are matched by index, which relies on applyTable having added
		// them in order.
		for (int i = 0; i < tableView.getChildCount(); i++) {
			RowHolder holder = (RowHolder) tableView.getChildAt(i).getTag(R.id.tag_row);
			Field firstRowField = table.getFirstVisibleFieldInRow(i);
			holder.name.setText(firstRowField == null ? null : firstRowField.getName());
			holder.value.setText(firstRowField == null ? null : getFormatValue(firstRowField, currency));
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.form_table;
	}

	@Override
	public void setCurrency(Currency currency) {
		this.currency = currency;

		for (int i = 0; i < tableView.getChildCount(); i++) {
			RowHolder holder = (RowHolder) tableView.getChildAt(i).getTag(R.id.tag_row);
			Field firstRowField = table.getFirstVisibleFieldInRow(i);
			// Only sum or currency fields depend on the currency, so other rows keep their text.
			if (firstRowField != null && (firstRowField.isSum() || firstRowField.getInput() == Field.Input.CURRENCYBOX))
				holder.value.setText(getFormatValue(firstRowField, currency));
		}
	}

	@Override
	public String getValue() {
		return null;
	}

	@Override
	public boolean validate() {
		boolean result = true;

		for (int i = 0; i < tableView.getChildCount(); i++) {
			RowHolder holder = (RowHolder) tableView.getChildAt(i).getTag(R.id.tag_row);
			BillingTable.Row row = table.getRow(i);

			// Each cell is checked in order and the first non-empty error stops the loop.
			// Read-only or null cells count as passing (null), so a row passes only when every
			// checked cell passes.
			String validate = "";
			if (row != null && row.getCells() != null)
				for (Field field : row.getCells()) {
					if (field != null && !field.isReadOnly())
						validate = Validator.validate(getContext(), field.getValidators(), field.getDefValue(), field.getInput(), field.isDigitOnly());
					else
						validate = null;

					if (!TextUtils.isEmpty(validate))
						break;
				}
			// The first error found in a row is shown on that row; any row with an error makes the
			// whole result false.
			if (TextUtils.isEmpty(validate))
				holder.error.hideError();
			else {
				holder.error.showError(validate);
				result = false;
			}
		}

		return result;
	}

	@Override
	public boolean hasError() {
		// This reports the errors now shown on screen without running validation again.
		for (int i = 0; i < tableView.getChildCount(); i++) {
			RowHolder holder = (RowHolder) tableView.getChildAt(i).getTag(R.id.tag_row);
			if (holder.error.hasError())
				return true;
		}

		return false;
	}

    @Override
    protected boolean checkValidators() {
        // Validators apply only while the table is visible.
        return getVisibility() == View.VISIBLE;
    }

    private static class RowHolder {
		TextView name;
		TextView value;
		ErrorTextView error;

		RowHolder(View view) {
			name = view.findViewById(R.id.first_row_name);
			value = view.findViewById(R.id.first_row_value);
			error = view.findViewById(R.id.error);
		}
	}
}
