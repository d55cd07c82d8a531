/*
 * Lists cards to add to a payment wallet, with a header row at position 0 and the cards after it.
 * The androidPay flag fixed at construction picks the header text and which of two buttons each
 * card row shows, Android Pay or Samsung Pay. Each shown button is tagged with its card on bind.
 * The adapter handles button clicks by reading that tag and passing the card to
 * ClickListener.onBtnClick. The listener's Context is used for inflation.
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
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.util.Metrics;

public class AddToWalletAdapter extends RecyclerView.Adapter implements View.OnClickListener {

	private static final int TYPE_CARD = -1;
	private static final int TYPE_HEADER = -3;
	private LayoutInflater inflater;
	private List<Card> cards;
	private ClickListener listener;
	private boolean androidPay;

	public AddToWalletAdapter(ClickListener listener, List<Card> cards, boolean androidPay) {
		this.listener = listener;
		// Without a context the constructor stops here, leaving cards null, so the list shows no
		// rows.
		if (listener.getContext() == null)
			return;

		inflater = LayoutInflater.from(listener.getContext());
		this.cards = cards;
		this.androidPay = androidPay;
	}

	@Override
	public int getItemCount() {
		// The header appears only when there is at least one card; three cards give four rows, an
		// empty list gives none.
		return cards == null || cards.isEmpty()? 0 : cards.size() + 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {

			// Any view type other than TYPE_HEADER gets the card row layout.
			default:
			case TYPE_CARD:
				return new ViewHolder(inflater.inflate(R.layout.item_account_with_android_pay, parent, false),
						this, androidPay);

			case TYPE_HEADER:
				return new TitleHolder(inflater.inflate(R.layout.header_dark, parent, false), androidPay);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Position p shows cards index p - 1, and the last row is flagged so its divider can span
		// the full width.
		if (getItemViewType(position) == TYPE_CARD)
			((ViewHolder)holder).setCard(cards.get(position - 1), position == getItemCount() - 1);
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_HEADER : TYPE_CARD;
	}

	@Override
	public void onClick(View v) {
		Card card = (Card)v.getTag(R.id.tag_req_key);
		if (card != null)
			listener.onBtnClick(card);
	}

	protected static class TitleHolder extends RecyclerView.ViewHolder {

		TitleHolder(View itemView, boolean androidPay) {
			super(itemView);

			((TextView)itemView.findViewById(R.id.header_name))
					.setText(androidPay ? R.string.select_card_for_android_pay : R.string.select_card_for_samsung_pay);
		}
	}

	protected static class ViewHolder extends CardSpinnerAdapter.ViewHolder {

		private View btn;

		/**
		 * Only the button for the chosen wallet is made visible and wired to the adapter's click
		 * handler.
		 */
		public ViewHolder(View itemView, View.OnClickListener listener, boolean androidPay) {
			super(itemView);
			btn = itemView.findViewById(androidPay ? R.id.android_btn : R.id.samsung_btn);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(listener);
		}

		public void setCard(Card product, boolean isLast) {
			setCard(product, null, false);
			((ViewGroup.MarginLayoutParams)divider.getLayoutParams()).leftMargin = isLast ? 0 : Metrics.EDGE_MARGIN;
			btn.setTag(R.id.tag_req_key, product);
		}
	}

	public interface ClickListener {
		void onBtnClick(Card card);

		Context getContext();
	}
}
