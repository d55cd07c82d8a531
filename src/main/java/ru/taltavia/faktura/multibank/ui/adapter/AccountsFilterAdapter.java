/*
 * Backs a spinner-style account filter whose first entry stands for all accounts, with the given
 * accounts after it shifted by one. getView draws the closed selection with the radio button
 * hidden. getDropDownView draws each entry with a radio button that is checked when the entry's id
 * matches the Host's selected account id. Both inflate the same layout once per recycled view and
 * keep a ViewHolder in the view's tag. The all-accounts entry uses id -1 both in getItemId and in
 * the radio check, so a host reporting -1 gets that entry checked.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Account;

public class AccountsFilterAdapter extends BaseAdapter {

	private List<Account> accounts;
	private LayoutInflater inflater;
	private Host host;

	public AccountsFilterAdapter(Host host, List<Account> accounts) {
		this.host = host;
		inflater = LayoutInflater.from(host.getContext());
		this.accounts = accounts;
	}

	@Override
	public int getCount() {
		// One extra row for the all-accounts entry is always counted, so a null or empty list
		// still yields one row.
		return (accounts == null ? 0 : accounts.size()) + 1;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 returns null; position n returns accounts index n - 1, so position 3 gives
		// the third account.
		return position == 0 ? null : accounts.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position == 0 ? -1 : accounts.get(position - 1).getId();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.checked_account, parent, false);
			setViewHolder(convertView);
		}

		ViewHolder holder = (ViewHolder)convertView.getTag();
		// The selected id is read from the host on every bind, so the radio state follows the
		// current selection when the list redraws.
		holder.setData(position == 0 ? null : accounts.get(position - 1), host.getSelectedAccount(), false);
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.checked_account, parent, false);
			setViewHolder(convertView);
		}

		ViewHolder holder = (ViewHolder)convertView.getTag();
		// The 0 passed as the selected id has no effect here, because gone is true and the radio
		// button is hidden.
		holder.setData(position == 0 ? null : accounts.get(position - 1), 0, true);
		return convertView;
	}

	private static void setViewHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.radioButton = (RadioButton)v.findViewById(R.id.radio_btn);
		holder.name = (TextView)v.findViewById(R.id.left_top);
		holder.number = (TextView)v.findViewById(R.id.left_bottom);
		v.setTag(holder);
	}

	public interface Host {
		Context getContext();
		long getSelectedAccount();
	}

	protected static class ViewHolder {

		TextView name, number;
		RadioButton radioButton;

		/**
		 * A null product is the all-accounts row: its number line is hidden and its id is taken as
		 * -1 for the radio comparison.
		 */
		void setData(Account product, long selectedAccountId, boolean gone) {
			long id;
			if (product == null) {
				name.setText(R.string.all_accounts);
				number.setVisibility(View.GONE);
				id = -1;
			} else {
				name.setText(product.getName());
				number.setVisibility(View.VISIBLE);
				number.setText(product.getNumber());
				id = product.getId();
			}

			if (gone)
				radioButton.setVisibility(View.GONE);
			else {
				radioButton.setChecked(selectedAccountId == id);
				radioButton.setVisibility(View.VISIBLE);
			}
		}

	}
}
