/*
 * Lists banks in a RecyclerView menu and marks the one whose id matches
 * BanksHelper.getSelectedBankId with a visible check and primary text color. Each row view gets
 * the adapter as its click listener when created, and each bind stores the bank in the row tag.
 * onClick reads that bank back and, when it differs from the current one, selects it through
 * BanksHelper and rebinds all rows so the check moves.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Bank;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class BanksMenuAdapter<T extends Bank> extends RecyclerView.Adapter implements View.OnClickListener {

	public interface ClickListener {
		Context getContext();

		void onBankClick(boolean bankChanged);
	}

	protected static class ListItem extends RecyclerView.ViewHolder {
		TextView bankName;
		View check;

		ListItem(View view) {
			super(view);
			bankName = (TextView) view.findViewById(R.id.text);
			check = view.findViewById(R.id.check);
		}
	}

	private List<T> availableBanks;
	private LayoutInflater inflater;
	private ClickListener listener;

	public BanksMenuAdapter(List<T> banks, ClickListener listener) {
		this.inflater = LayoutInflater.from(listener.getContext());
		this.availableBanks = banks;
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.menu_item_bank, parent, false);
		view.setOnClickListener(this);
		return new ListItem(view);
	}

	@Override
	public void onClick(View v) {
		boolean bankChanged;
		// This tag is only present once onBindViewHolder has run for the row.
		Bank bank = (Bank) v.getTag(R.id.tag_req_key);


		// bankChanged is true only when the tapped id differs from the selected one; tapping the
		// current bank skips both selection and redraw.
		if (bankChanged = bank.getId() != BanksHelper.getSelectedBankId()) {
			BanksHelper.selectBank(bank.getId());
			notifyDataSetChanged();
		}

		// The listener is called in both cases, receiving false for a tap on the bank already
		// selected.
		listener.onBankClick(bankChanged);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ListItem listItem = (ListItem) holder;
		Bank bank = availableBanks.get(position);

		holder.itemView.setTag(R.id.tag_req_key, bank);
		listItem.bankName.setText(bank.getName());

		boolean isSelected = bank.getId() == BanksHelper.getSelectedBankId();
		listItem.check.setVisibility(isSelected ? View.VISIBLE : View.GONE);
		// Color is set both ways because recycled rows may have shown the selected bank before.
		listItem.bankName.setTextColor(isSelected ? UiUtils.PRIMARY_TEXT : UiUtils.LIGHT_ACCENT_TEXT);
	}

	@Override
	public int getItemCount() {
		return availableBanks.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


}
