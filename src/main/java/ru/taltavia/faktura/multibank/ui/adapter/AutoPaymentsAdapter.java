/*
 * Feeds a RecyclerView with one header row followed by one row per phone auto-payment: adapter
 * position 0 is the header, and position p shows list entry p - 1. The adapter is the click
 * listener for the header's add button, for each row, and for each row's edit and delete buttons.
 * onClick tells these apart by view id and hands the auto-payment stored in the row tag to
 * OnActionListener. When the listener has no Context at construction, the inflater stays null and
 * the count is zero, so no holders are ever created.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.PfmIcon;
import ru.taltavia.faktura.multibank.model.PhoneAutoPay;
import ru.taltavia.faktura.multibank.ui.inner.SwipeRecyclerViewHolder;
import ru.taltavia.faktura.multibank.ui.inner.expandablerecyclerview.viewholders.GroupViewHolder;
import ru.taltavia.faktura.multibank.ui.view.PfmImageView;
import ru.taltavia.faktura.multibank.ui.view.RobotoTextView;
import ru.taltavia.faktura.multibank.ui.view.StateView;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class AutoPaymentsAdapter extends RecyclerView.Adapter
		implements View.OnClickListener {

	private static final int TYPE_TITLE = 0;
	private static final int TYPE_ITEM = 1;
	/**
	 * May be null, in which case getItemCount reports the header alone.
	 */
	private List<PhoneAutoPay> phoneAutoPays;
	/**
	 * Carried across binds so each icon load receives the worker returned by the previous load.
	 */
	private ImageWorker imageWorker;
	private final OnActionListener listener;
	private final LayoutInflater inflater;

	public interface OnActionListener {
		void onOpen(PhoneAutoPay autoPay);

		void editAutoPay(PhoneAutoPay autoPay);

		void deleteAutoPay(PhoneAutoPay autoPay);

		Context getContext();
	}

	protected static class TitleHolder extends GroupViewHolder {
		TextView name;
		TextView addBtn;

		TitleHolder(View itemView, View.OnClickListener listener) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.header_text);
			addBtn = (TextView) itemView.findViewById(R.id.add_btn);
			addBtn.setOnClickListener(listener);
		}
	}

	protected static class ItemHolder extends SwipeRecyclerViewHolder {

		PfmImageView icon;
		TextView phone;
		RobotoTextView amount;
		StateView state;
		View deleteBtn;
		View editBtn;
		View divider;

		/**
		 * The edit and delete buttons are looked up in the inherited actions view and share the
		 * adapter as click listener with the row itself.
		 */
		ItemHolder(View view, View.OnClickListener listener) {
			super(view, listener);
			icon = (PfmImageView) view.findViewById(R.id.icon);
			phone = (TextView) view.findViewById(R.id.phone);
			amount = (RobotoTextView) view.findViewById(R.id.amount);
			state = (StateView) view.findViewById(R.id.state);
			divider = view.findViewById(R.id.divider);

			deleteBtn = actions.findViewById(R.id.delete_btn);
			deleteBtn.setOnClickListener(listener);

			editBtn = actions.findViewById(R.id.edit_btn);
			editBtn.setOnClickListener(listener);
		}
	}

	public AutoPaymentsAdapter(OnActionListener listener, List<PhoneAutoPay> actualStatements) {
		this.listener = listener;
		this.inflater = listener.getContext() == null ? null : LayoutInflater.from(listener.getContext());
		this.phoneAutoPays = actualStatements;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_TITLE : TYPE_ITEM;
	}

	@Override
	public int getItemCount() {
		// With three auto-payments this returns 4; with a null list it returns 1, the header
		// alone; without an inflater it returns 0.
		return inflater == null ? 0 : 1 + (phoneAutoPays == null ? 0 : phoneAutoPays.size());
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType != TYPE_TITLE) {
			return new ItemHolder(inflater.inflate(R.layout.item_auto_pay, parent, false), this);
		} else {
			return new TitleHolder(inflater.inflate(R.layout.header_for_subscription, parent, false), this);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) != TYPE_TITLE) {
			// Offset by one because the header takes position 0.
			PhoneAutoPay autoPay = phoneAutoPays.get(position - 1);
			ItemHolder itemHolder = (ItemHolder) holder;

			// onClick reads this tag to find which auto-payment a tapped view belongs to, so it is
			// set on every bind.
			itemHolder.itemView.setTag(R.id.tag_row, autoPay);
			PfmIcon pfmIcon = autoPay.getService() == null ? null : autoPay.getService().getPfmIcon();
			// loadPfmIcon takes the stored worker and returns the one to keep, so the field is
			// replaced on each bind.
			imageWorker = ImageWorker.loadPfmIcon(imageWorker, pfmIcon == null ? null : pfmIcon.getIcon(),
					itemHolder.icon);
			itemHolder.icon.updateBg(pfmIcon);

			itemHolder.phone.setText(autoPay.getFormatPhoneNumber());
			// There are four text cases. Threshold plus amount shows both sums, threshold alone
			// uses the threshold format, and amount alone uses the detail format. With neither,
			// the text is cleared so a recycled row shows no old sum.
			if (autoPay.getThresholdAmount() != null) {
				if (autoPay.getAmount() == null) {
					itemHolder.amount.setText(itemHolder.itemView.getContext().getString(R.string
							.auto_payments_with_threshold, NumberUtils.formatSum(autoPay.getThresholdAmount())));
				} else {
					itemHolder.amount.setText(itemHolder.itemView.getContext().getString(R.string
							.auto_payments_detail_with_threshold, NumberUtils.formatSum(autoPay.getAmount()),
							NumberUtils.formatSum(autoPay.getThresholdAmount())));
				}
			} else {
				if (autoPay.getAmount() == null) {
					itemHolder.amount.setText(null);
				} else {
					itemHolder.amount.setText(itemHolder.itemView.getContext().getString(R.string.auto_payments_detail,
							NumberUtils.formatSum(autoPay.getAmount())));
				}
			}
			itemHolder.state.setState(autoPay.getStatus());
			// Visibility is set both ways because holders are reused between editable and
			// non-editable entries.
			itemHolder.editBtn.setVisibility(autoPay.canEdit() ? View.VISIBLE : View.GONE);
			itemHolder.deleteBtn.setVisibility(autoPay.canDelete() ? View.VISIBLE : View.GONE);
			// Only editable rows get the selectable background; the others get the flat account
			// color, which matches onClick opening only editable rows.
			if (autoPay.canEdit()) {
				UiUtils.setBackgroundResource(itemHolder.getSwipeView(), R.drawable.selectable_item_bg);
			} else {
				itemHolder.getSwipeView().setBackgroundColor(ContextCompat.getColor(itemHolder.itemView.getContext(), R.color.account_bg));
			}
		} else {
			((TitleHolder) holder).name.setText(R.string.phone);
		}
	}

	@Override
	public void onClick(View v) {
		// The add button belongs to the header and carries no row, so editAutoPay receives null.
		if (v.getId() == R.id.add_btn) {
			listener.editAutoPay(null);
		} else {
			PhoneAutoPay autoPay = (PhoneAutoPay) UiUtils.getTagByView(v, R.id.tag_row);
			switch (v.getId()) {
				case R.id.delete_btn:
					listener.deleteAutoPay(autoPay);
					break;
				case R.id.edit_btn:
					listener.editAutoPay(autoPay);
					break;
				default:
					// A tap on the row body opens the entry only when a tagged auto-payment is
					// found and it can be edited.
					if (autoPay != null && autoPay.canEdit()) {
						listener.onOpen(autoPay);
					}
			}
		}
	}

}
