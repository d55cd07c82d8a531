/*
 * Feeds operation lists into a RecyclerView, mixing date headers with operation rows and, when
 * enabled, adding one blank spacer row at the very end. For each position, the subclass supplies
 * the list behind it, checkPos maps the position into that list, and OperationsByDate decides
 * whether the slot is a date or an operation. onBindViewHolder repeats the same lookup to fill the
 * holder. Operation rows show the amount, an optional second sum, a loyalty bonus, a bottom line
 * with fallbacks, and swipe action buttons whose clicks go to this adapter.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.AdapterOperation;
import ru.taltavia.faktura.multibank.model.LoyaltySettings;
import ru.taltavia.faktura.multibank.model.OperationsByDate;
import ru.taltavia.faktura.multibank.model.PfmOperation;
import ru.taltavia.faktura.multibank.ui.inner.SwipeRecyclerViewHolder;
import ru.taltavia.faktura.multibank.ui.view.PfmImageView;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public abstract class OperationAdapter<T extends AdapterOperation> extends ViewStateAdapter<T> implements View.OnClickListener {
	/**
	 * TYPE_TITLE and TYPE_DATE both create a HeaderHolder in onCreateViewHolder.
	 */
	protected static final int TYPE_TITLE = 91;
	protected static final int TYPE_DATE = 92;
	protected static final int TYPE_ROW_IN_END = 93;

	/**
	 * Read once at construction; it picks the inverse header and row layouts for every holder this
	 * adapter creates.
	 */
	protected boolean inverse = FakturaApp.isLiteMode();
	protected boolean addEmptyRowInEnd;
	private boolean hideTopDivider;
	/**
	 * Captured once when the adapter is built, so loyalty settings are looked up for the bank
	 * selected at that moment, even if the selection changes later.
	 */
	private long currentBankId = BanksHelper.getSelectedBankId();
	private ImageWorker loyaltyImageWorker;
	private ImageWorker pfmImageWorker;

	public OperationAdapter(Context context, List<T> operations, View emptyView, boolean enablePrettyLoader, boolean hideTopDivider) {
		super(context, operations, emptyView);
		// The enablePrettyLoader flag is what turns on the trailing spacer row.
		this.addEmptyRowInEnd = enablePrettyLoader;
		this.hideTopDivider = hideTopDivider;
	}

	/**
	 * Only headers bound after this call pick up the new value, because nothing here refreshes
	 * rows already on screen.
	 */
	public void setHideTopDivider(boolean hideTopDivider) {
		this.hideTopDivider = hideTopDivider;
	}

	protected abstract List<T> getDataList(int position);

	protected abstract String getHelperBottomText(AdapterOperation operation);

	@Override
	public int getItemViewType(int position) {
		// Checked before the base type because the spacer lies past the base count. With 5 base
		// items, positions 0 to 4 go to the base adapter and position 5 is the spacer.
		if (addEmptyRowInEnd && position == getItemCount() - 1) {
			return TYPE_ROW_IN_END;
		} else {
			// The base type covers non-data states. Only data positions are split into an
			// operation row or a date header.
			int typeState = super.getItemViewType(position);
			if (typeState == VIEW_TYPE_DATA) {
				List<T> operations = getDataList(position);
				int checkPos = checkPos(position);

				return (OperationsByDate.isOperation(operations, checkPos) ? VIEW_TYPE_DATA : TYPE_DATE);
			} else {
				return typeState;
			}
		}
	}

	@Override
	public int getItemCount() {
		// Adds exactly one extra position for the spacer row.
		return super.getItemCount() + (addEmptyRowInEnd ? 1 : 0);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case VIEW_TYPE_DATA:
				return OperationHolder.createHolder(inflater, parent, inverse, this);
			case TYPE_TITLE:
			case TYPE_DATE:
				return HeaderHolder.createHolder(inflater, parent, inverse);
			// The spacer is a blank view at least as tall as the fab dimension. Its FakeHolder is
			// never bound by onBindViewHolder.
			case TYPE_ROW_IN_END: {
				Context context = parent.getContext();
				View v = new View(context);
				v.setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.fab));
				return new EndlessAdapter.FakeHolder(v);
			}
		}

		// Any type not handled above falls back to the base adapter.
		return super.onCreateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
		// Recomputes the type from the position. The spacer and base types match no case, so
		// nothing is bound for them.
		int typeViewHolder = getItemViewType(position);
		switch (typeViewHolder) {
			case TYPE_DATE: {
				List<T> operations = getDataList(position);
				int checkPos = checkPos(position);

				HeaderHolder holder = (HeaderHolder) baseHolder;
				// Only the entry at index 0 of its list gets the half background, and only when
				// hideTopDivider is set.
				holder.setText(
						OperationsByDate.getDate(operations, checkPos),
						hideTopDivider && checkPos == 0
				);
				break;
			}

			case VIEW_TYPE_DATA: {
				List<T> operations = getDataList(position);
				int checkPos = checkPos(position);

				OperationHolder holder = (OperationHolder) baseHolder;
				AdapterOperation operation = OperationsByDate.getOperation(operations, checkPos);

				// Tags the row with its operation so getOperationByView can recover it from a
				// clicked child view.
				holder.setOperation(operation);

				// With no second sum, the main amount is right-aligned and subAmount is hidden.
				// Otherwise both sums are shown, left-aligned.
				boolean rightAlign = !operation.showSecondSum();
				holder.amount.setSum(operation.getAmount(), operation.getCurrency(), rightAlign);
				if (!rightAlign) {
					holder.subAmount.setSum(operation.getSubAmount(), operation.getSubCurrency(), false);
					holder.subAmount.setVisibility(View.VISIBLE);
				} else {
					holder.subAmount.setVisibility(View.GONE);
				}

				Context context = inflater.getContext();
				LoyaltySettings loyaltySettings = operation.getLoyaltySettings(currentBankId);
				// Both the settings and a bonus amount are required. Otherwise both views are
				// hidden, so a recycled row does not keep a previous bonus.
				if (loyaltySettings != null && operation.getBonusAmount() != null) {
					holder.bonusAmount.setVisibility(View.VISIBLE);
					holder.bonusImage.setVisibility(View.VISIBLE);

					// One colour, active or inactive depending on bonus availability, is used for
					// the bonus text and, through SRC_IN, as a tint on the icon.
					int color = operation.isBonusAvailable() ? loyaltySettings.getActiveColor(context) : loyaltySettings.getInactiveColor(context);
					holder.bonusAmount.setAllColors(color);
					holder.bonusAmount.setSum(operation.getBonusAmount(), null);

					holder.bonusImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					// The previous worker is passed back in and the returned one is stored for the
					// next bind.
					loyaltyImageWorker = ImageWorker.loadLoyaltyIcon(loyaltyImageWorker, loyaltySettings.getListIcon(), holder.bonusImage);

				} else {
					holder.bonusAmount.setVisibility(View.GONE);
					holder.bonusImage.setVisibility(View.GONE);
				}

				holder.top.setText(operation.getTopString());
				// bottom may be absent from the inflated layout. The divider is updated only
				// inside this branch.
				if (holder.bottom != null) {
					String bottomText;
					int color = UiUtils.SECONDARY_TEXT;
					// Priority order: the compensation text in the active loyalty colour, then the
					// operation's own bottom string, then the subclass helper text if still empty.
					// FPS text replaces all of these but keeps whatever colour was chosen here.
					if (loyaltySettings != null && operation.isBonusCashbackAvailable()) {
						bottomText = context.getString(R.string.operation_compensate);
						color = loyaltySettings.getActiveColor(context);
					} else {
						bottomText = operation.getBottomString();
					}
					if (TextUtils.isEmpty(bottomText)) {
						bottomText = getHelperBottomText(operation);
					}

					boolean isFPS = context != null && operation instanceof PfmOperation && ((PfmOperation) operation).isFps();
					if (isFPS) {
						bottomText = context.getString(R.string.fps);
					}

					holder.bottom.setTextColor(color);
					holder.bottom.setText(bottomText);
					// Hidden when every fallback still left the text empty.
					holder.bottom.setVisibility(TextUtils.isEmpty(bottomText) ? View.GONE : View.VISIBLE);

					// The last operation of a date block has no divider under it.
					holder.divider.setVisibility(OperationsByDate.isLastInBlockOperation(operations, checkPos) ? View.GONE : View.VISIBLE);
				}

				pfmImageWorker = ImageWorker.loadPfmIcon(pfmImageWorker, operation.getPfmIcon(), holder.icon);
				updatePfmIconBg(operation, holder.icon, holder.featureIcon);

				// Each action button is shown only when the operation allows that action.
				holder.shareBtn.setVisibility(operation.canSendPrintedForm() ? View.VISIBLE : View.GONE);
				holder.repeatBtn.setVisibility(operation.canRepeat() ? View.VISIBLE : View.GONE);
				holder.favoriteBtn.setVisibility(operation.canAddToFavorite() ? View.VISIBLE : View.GONE);
			}
			break;
		}
	}

	protected abstract void updatePfmIconBg(AdapterOperation operation, PfmImageView icon, ImageView feature);

	/**
	 * Reads the operation stored by setOperation, found through the view's tag_operation tag.
	 */
	protected AdapterOperation getOperationByView(View v) {
		return (AdapterOperation) UiUtils.getTagByView(v, R.id.tag_operation);
	}

	protected static class HeaderHolder extends RecyclerView.ViewHolder {
		TextView headerName;

		private static HeaderHolder createHolder(LayoutInflater inflater, ViewGroup parent, boolean inverse) {
			int layoutId = inverse ? R.layout.header_inverse : R.layout.header;
			View v = inflater.inflate(layoutId, parent, false);
			return new HeaderHolder(v);
		}

		private HeaderHolder(View itemView) {
			super(itemView);
			headerName = (TextView) itemView.findViewById(R.id.header_name);
		}

		void setText(String text, boolean hideTopDivider) {
			headerName.setText(text);
			// Switches between the half and full header background.
			UiUtils.setBackgroundResource(headerName, hideTopDivider ? R.drawable.header_bg_half : R.drawable.header_bg);
		}
	}

	protected static class OperationHolder extends SwipeRecyclerViewHolder {
		PfmImageView icon;
		ImageView featureIcon;
		SumTextView amount;
		SumTextView subAmount;
		TextView top;
		TextView bottom;
		View divider;
		SumTextView bonusAmount;
		ImageView bonusImage;

		View shareBtn;
		View repeatBtn;
		View favoriteBtn;

		private static OperationHolder createHolder(LayoutInflater inflater, ViewGroup parent, boolean inverse, View.OnClickListener listener) {
			int layoutId = inverse ? R.layout.item_operation_inverse : R.layout.item_operation;
			View v = inflater.inflate(layoutId, parent, false);
			return new OperationHolder(v, listener);
		}

		private OperationHolder(View itemView, View.OnClickListener listener) {
			super(itemView, listener);

			icon = (PfmImageView) itemView.findViewById(R.id.icon);
			featureIcon = (ImageView) itemView.findViewById(R.id.feature_icon);
			amount = (SumTextView) itemView.findViewById(R.id.amount);
			subAmount = (SumTextView) itemView.findViewById(R.id.extra_amount);
			bonusAmount = (SumTextView) itemView.findViewById(R.id.bonus_amount);
			bonusImage = (ImageView) itemView.findViewById(R.id.bonus_image);
			top = (TextView) itemView.findViewById(R.id.top);
			bottom = (TextView) itemView.findViewById(R.id.bottom);
			divider = itemView.findViewById(R.id.divider);

			// The action buttons live in the actions view from SwipeRecyclerViewHolder, and each
			// one reports clicks to the listener passed in, which is the adapter.
			shareBtn = actions.findViewById(R.id.send_btn);
			shareBtn.setOnClickListener(listener);

			repeatBtn = actions.findViewById(R.id.repeat_btn);
			repeatBtn.setOnClickListener(listener);

			favoriteBtn = actions.findViewById(R.id.favorite_btn);
			favoriteBtn.setOnClickListener(listener);
		}

		protected void setOperation(AdapterOperation operation) {
			itemView.setTag(R.id.tag_operation, operation);
		}
	}
}
