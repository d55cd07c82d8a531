/*
 * Adds a name/value pair of text views to a LinearLayout and drives them as one row. Constructors
 * either inflate two separate layouts, each appended as the parent's last child, or one layout
 * holding views with ids name and value. setValues, setValue and setSum fill the pair and hide
 * both views when the value is empty or the sum is null. isDark recolors both texts with the
 * toolbar text color.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.util.StringUtils;

public class PropsView {
	private TextView nameView;
	private TextView valueView;

	public PropsView(LinearLayout parent, boolean isDark, boolean isSelectable) {
		this(parent, isDark, isSelectable, R.layout.props_name, R.layout.props_value);
	}

	public PropsView(LinearLayout parent, boolean isDark, boolean isSelectable, int nameId, int valueId) {

		// With a parent given, View.inflate attaches the layout and returns the parent, so the new
		// view is its last child. The layout's root must be a TextView.
		ViewGroup nameViewGroup = (ViewGroup) View.inflate(parent.getContext(), nameId, parent);
		nameView = (TextView) nameViewGroup.getChildAt(parent.getChildCount() - 1);

		ViewGroup valueViewGroup = (ViewGroup) View.inflate(parent.getContext(), valueId, parent);
		valueView = (TextView) valueViewGroup.getChildAt(parent.getChildCount() - 1);
		// Rows inflated from the same layout share view ids, and the platform keys saved view
		// state by id, so restoring it could copy one row's text into another.
		valueView.setSaveEnabled(false);

		if (isDark) {
			int color = ContextCompat.getColor(parent.getContext(), R.color.toolbar_text);
			nameView.setTextColor(color);
			valueView.setTextColor(color);
		}

		if (isSelectable) {
			valueView.setTextIsSelectable(true);
		}
	}

	/**
	 * The inflated root must contain children with ids name and value. The selectable option is
	 * not applied here.
	 */
	public PropsView(LinearLayout parent, boolean isDark, int layout) {
		ViewGroup group = (ViewGroup) View.inflate(parent.getContext(), layout, parent);
		View view = group.getChildAt(parent.getChildCount() - 1);

		nameView = (TextView) view.findViewById(R.id.name);
		valueView = (TextView) view.findViewById(R.id.value);
		valueView.setSaveEnabled(false);

		if (isDark) {
			int color = ContextCompat.getColor(parent.getContext(), R.color.toolbar_text);
			nameView.setTextColor(color);
			valueView.setTextColor(color);
		}
	}

	public void setValues(int id, String value) {
		setValues(nameView.getContext().getString(id), value);
	}

	/**
	 * The values are merged by StringUtils.join, and the row is returned so calls can be chained.
	 */
	public PropsView setValues(int id, String... values) {
		setValues(nameView.getContext().getString(id), StringUtils.join(values));
		return this;
	}

	public void setValues(String name, String value) {
		if (TextUtils.isEmpty(value)) {
			nameView.setVisibility(View.GONE);
			valueView.setVisibility(View.GONE);
		} else {
			nameView.setVisibility(View.VISIBLE);
			valueView.setVisibility(View.VISIBLE);
			nameView.setText(name);
			valueView.setText(value);
		}
	}

	/**
	 * Only the value changes; the name keeps whatever text it already had.
	 */
	public void setValue(String value) {
		if (TextUtils.isEmpty(value)) {
			nameView.setVisibility(View.GONE);
			valueView.setVisibility(View.GONE);
		} else {
			nameView.setVisibility(View.VISIBLE);
			valueView.setVisibility(View.VISIBLE);
			valueView.setText(value);
		}
	}

	/**
	 * The value view must be a SumTextView, as set by the layout. A null sum hides the row, while
	 * zero is still shown.
	 */
	public void setSum(String name, Double sum, Currency currency) {
		if (sum == null) {
			nameView.setVisibility(View.GONE);
			valueView.setVisibility(View.GONE);
		} else {
			nameView.setVisibility(View.VISIBLE);
			valueView.setVisibility(View.VISIBLE);
			nameView.setText(name);
			((SumTextView) valueView).setSum(sum, currency);
		}
	}
}
