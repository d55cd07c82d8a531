/*
 * Shows cheques under a "your checks" header, one row per cheque with its date, time, amount and
 * amount for repayment. Position 0 is the header and position n shows cheque index n - 1; a null
 * or empty list shows no rows at all, not even the header. Every cheque row gets the adapter as
 * its click listener and is tagged with its cheque on bind. onClick reads that tag back and passes
 * the cheque to ClickListener.onClick. The listener's Context is used for inflating rows.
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
import ru.taltavia.faktura.multibank.model.AdmitadCheque;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.TimeUtils;

public class AdmitadChequesAdapter extends RecyclerView.Adapter implements View.OnClickListener {

	private static final int TYPE_TITLE = 0;
	private static final int TYPE_ITEM = 1;

	private LayoutInflater inflater;
	private List<AdmitadCheque> cheques;
	private ClickListener listener;

	public AdmitadChequesAdapter(ClickListener listener, List<AdmitadCheque> cheques) {
		this.listener = listener;

		// Without a context the constructor stops here with cheques null, so getItemCount returns
		// zero.
		if (listener.getContext() == null)
			return;

		inflater = LayoutInflater.from(listener.getContext());
		this.cheques = cheques;
	}

	@Override
	public int getItemCount() {
		// Two cheques give three rows: the header plus two items.
		return cheques == null || cheques.isEmpty() ? 0 : cheques.size() + 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {

			case TYPE_ITEM:
				View view = inflater.inflate(R.layout.item_cashback_cheque, parent, false);
				// The click listener is attached once when the row is created; which cheque a
				// click means comes from the tag set at bind time, not from the holder.
				view.setOnClickListener(this);
				return new ItemHolder(view);

			// Any view type other than TYPE_ITEM gets the header layout.
			default:
			case TYPE_TITLE:
				return new HeaderHolder(inflater.inflate(R.layout.header_medium, parent, false));
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == TYPE_ITEM) {
			ItemHolder itemHolder = (ItemHolder)holder;
			itemHolder.setProduct(cheques.get(position - 1));
			// Holders are reused, so the divider is set on every bind: hidden on the final row and
			// shown on every other row.
			itemHolder.divider.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// The cheque comes from the tag written in setProduct when the row was last bound.
		AdmitadCheque item = (AdmitadCheque)v.getTag(R.id.tag_req_key);
		listener.onClick(item);
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_TITLE : TYPE_ITEM;
	}

	protected static class HeaderHolder extends RecyclerView.ViewHolder {

		HeaderHolder(View itemView) {
			super(itemView);
			((TextView)itemView.findViewById(R.id.header_name)).setText(R.string.your_checks);
		}
	}

	protected static class ItemHolder extends RecyclerView.ViewHolder {

		TextView date, time;
		SumTextView amount, extraAmount;
		View divider;

		ItemHolder(View itemView) {
			super(itemView);
			date = (TextView)itemView.findViewById(R.id.top);
			time = (TextView)itemView.findViewById(R.id.bottom);
			amount = (SumTextView)itemView.findViewById(R.id.amount);
			extraAmount = (SumTextView)itemView.findViewById(R.id.extra_amount);
			divider = itemView.findViewById(R.id.divider);
		}

		void setProduct(AdmitadCheque cheque) {
			itemView.setTag(R.id.tag_req_key, cheque);
			// Date and time both come from the same cheque date value, split by TimeUtils into its
			// date part and its time part.
			date.setText(TimeUtils.substringDate(cheque.getDate()));
			time.setText(TimeUtils.substringTime(cheque.getDate()));
			amount.setSum(cheque.getAmount(), null);
			extraAmount.setSum(cheque.getAmountForRepayment(), null);
		}
	}

	public interface ClickListener {
		void onClick(AdmitadCheque cheque);

		Context getContext();
	}
}
