/*
 * Supplies bank names to a Spinner, building both the closed view and the drop-down rows in
 * getCommonView. Views are reused: a newly inflated view keeps a ListItem holder in its tag, and a
 * recycled convertView hands that holder back. Drop-down rows highlight the row at the host's
 * selected position. The closed view has its background cleared and shows white text when inverse
 * is set.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Bank;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class BanksSpinnerAdapter<T extends Bank> extends BaseAdapter {

	public interface SpinnerHost {
		Context getContext();

		int getSelectedItemPosition();
	}

	protected static class ListItem {
		TextView bankName;

		ListItem(View view) {
			bankName = (TextView) view.findViewById(android.R.id.text1);
		}
	}

	private List<T> availableBanks;
	private LayoutInflater inflater;
	private SpinnerHost host;
	/**
	 * Set once in the constructor and read only for the closed view's text color.
	 */
	private boolean inverse;

	public BanksSpinnerAdapter(SpinnerHost host, List<T> banks, boolean inverse) {
		this.inflater = LayoutInflater.from(host.getContext());
		this.host = host;
		this.availableBanks = banks;
		this.inverse = inverse;
	}

	@Override
	public int getCount() {
		return availableBanks.size();
	}

	@Override
	public Bank getItem(int position) {
		return availableBanks.get(position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCommonView(position, convertView, parent, true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCommonView(position, convertView, parent, false);
	}

	private View getCommonView(int position, View convertView, ViewGroup parent,
							   boolean isDropDownView) {
		ListItem item;
		View v;
		// The cast below relies on every convertView having been inflated by this branch, with a
		// ListItem in its tag.
		if (convertView == null) {
			v = inflater.inflate(R.layout.item_spinner, parent, false);
			item = new ListItem(v);
			v.setTag(item);
		} else {
			item = (ListItem) convertView.getTag();
			v = convertView;
		}

		Bank bank = getItem(position);
		item.bankName.setText(bank.getName());

		if (isDropDownView) {
			// With the host's selection at 2, row 2 gets accent text and the active background,
			// and every other row gets primary text and the plain selectable background.
			boolean isSelected = host.getSelectedItemPosition() == position;
			item.bankName.setTextColor(isSelected ? UiUtils.ACCENT_TEXT : UiUtils.PRIMARY_TEXT);
			UiUtils.setBackgroundResource(v, isSelected ? R.drawable.selectable_active_bank_bg : R.drawable
					.selectable_item_bg);
		} else {
			// The closed view has no background, unlike the drop-down rows.
			UiUtils.setBackgroundCompat(v, null);

			// Only an inverse spinner forces white text on the closed view.
			if (inverse) {
				item.bankName.setTextColor(Color.WHITE);
			}
		}

		return v;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
