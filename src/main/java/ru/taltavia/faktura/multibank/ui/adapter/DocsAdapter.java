/*
 * Shows a paged list of bank documents in a RecyclerView, binding each data row through
 * FreeDocHolder and leaving the trailing loading row to EndlessAdapter. Binding stores the
 * document as the row's view tag, and stores any linked parent document as the tag of the nested
 * parent block. The adapter listens for clicks on both views, reads the tag back in onClick, casts
 * it to its concrete class and routes it by document kind to the matching ClickListener callback.
 * The listener also supplies the Context used to build the layout inflater.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.AccountDoc;
import ru.taltavia.faktura.multibank.model.CardReissueDoc;
import ru.taltavia.faktura.multibank.model.DepositDoc;
import ru.taltavia.faktura.multibank.model.Document;
import ru.taltavia.faktura.multibank.model.LoanEarlyRepaymentDoc;
import ru.taltavia.faktura.multibank.model.VCardIssueDoc;
import ru.taltavia.faktura.multibank.model.freedoc.CardLockDoc;
import ru.taltavia.faktura.multibank.model.freedoc.FreeDoc;
import ru.taltavia.faktura.multibank.ui.ColoredText;
import ru.taltavia.faktura.multibank.ui.view.StateView;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

/**
 * The adapter itself is the click handler for every row it creates, so one instance serves all
 * rows and relies on the tags set in bind.
 */
public class DocsAdapter extends EndlessAdapter<Document> implements View.OnClickListener {
	private ClickListener listener;

	/**
	 * Passed to every bind call; when it is null, bind makes its own worker for rows that have an
	 * image.
	 */
	private ImageWorker imageWorker;

	public DocsAdapter(ClickListener listener, List<Document> dataList) {
		// The listener must be non-null here, since its context is read before the field is
		// stored; a null context leaves the adapter reporting zero items.
		super(listener.getContext(), dataList);
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;
		// Data rows are built here because the base class returns null for any type other than its
		// loading type.
		if (viewType == VIEW_TYPE_DATA) {
			holder = FreeDocHolder.createHolder(inflater, parent);
			holder.itemView.setOnClickListener(this);
			// The parent block gets its own listener, so tapping it delivers the parent document
			// from its tag instead of the row's document.
			holder.itemView.findViewById(R.id.parent_doc).setOnClickListener(this);
		} else {
			holder = super.onCreateViewHolder(parent, viewType);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Loading rows need no binding, so only positions inside the data list are bound.
		if (getItemViewType(position) == VIEW_TYPE_DATA) {
			((FreeDocHolder) holder).bind(dataList.get(position), imageWorker);
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is whatever bind last stored on the clicked view: the row's document, or the
		// parent FreeDoc for the nested block.
		Document doc = (Document) v.getTag();
		// Each case casts to the class its callback expects, so a document whose kind does not
		// match its class throws ClassCastException; kinds not listed match no case and the click
		// is ignored.
		switch (doc.getKind()) {
			case FREE_DOC:
				listener.onFreeDocClick((FreeDoc) doc);
				break;
			case DEPOSIT_OPEN:
			case DEPOSIT_CLOSE:
				listener.onDepositDocClick((DepositDoc) doc);
				break;
			case LOAN_EARLY_REPAY:
				listener.onLoanRepaymentDocClick((LoanEarlyRepaymentDoc) doc);
				break;
			case ACCOUNT_OPEN:
			case ACCOUNT_CLOSE:
				listener.onAccountDocClick((AccountDoc) doc);
				break;
			case CARD_REISSUE:
				listener.onCardReissueDocClick((CardReissueDoc) doc);
				break;
			case VCARD_ISSUE:
				listener.onVCardIssueDocClick((VCardIssueDoc) doc);
				break;
			case CARD_LOCK:
			case CARD_UNLOCK:
				listener.onCardLockDocClick((CardLockDoc) doc);
				break;
		}
	}

	/**
	 * Caches the child views of item_free_doc once per row, so bind does no view lookups when a
	 * recycled row is reused.
	 */
	public static class FreeDocHolder extends RecyclerView.ViewHolder {
		ImageView image;
		View answered;
		View parentDoc;
		TextView date;
		TextView title;
		TextView limitDays;
		TextView parentDate;
		TextView parentTitle;
		View urgent;
		View attach;
		View parentUrgent;
		View parentAttach;
		StateView state;

		public static FreeDocHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
			View rowView = inflater.inflate(R.layout.item_free_doc, parent, false);
			return new FreeDocHolder(rowView);
		}

		private FreeDocHolder(View parent) {
			super(parent);
			image = (ImageView) parent.findViewById(R.id.image);
			answered = parent.findViewById(R.id.answered);
			parentDoc = parent.findViewById(R.id.parent_doc);
			date = (TextView) parent.findViewById(R.id.date);
			title = (TextView) parent.findViewById(R.id.title);
			limitDays = (TextView) parent.findViewById(R.id.limit_days);
			parentDate = (TextView) parent.findViewById(R.id.parent_date);
			parentTitle = (TextView) parent.findViewById(R.id.parent_title);
			urgent = parent.findViewById(R.id.urgent);
			attach = parent.findViewById(R.id.attach);
			parentUrgent = parent.findViewById(R.id.parent_urgent);
			parentAttach = parent.findViewById(R.id.parent_attach);
			state = (StateView) parent.findViewById(R.id.state);
		}

		public void bind(Document doc, ImageWorker imageWorker) {
			itemView.setTag(doc);

			int backgroundId;
			int textColor;
			// Holders are recycled, so each view below is set on both branches; otherwise a row
			// could keep the image, colors or visibility of the document it showed before.
			if (doc.hasImageInList()) {
				image.setVisibility(View.VISIBLE);
				if (imageWorker == null) {
					// Fallback worker from the free-doc cache, sized by Metrics.DSF_IMG_SIZE.
					imageWorker = ImageWorker.freeDocCache(Metrics.DSF_IMG_SIZE);
				}
				imageWorker.loadImage(doc.getImageId(), image);
			} else {
				image.setVisibility(View.GONE);
			}

			// Inactive documents get the lighter accent text and the account-style border; the
			// chosen color is applied to both title and date further down.
			if (doc.isNotActive()) {
				textColor = UiUtils.LIGHT_ACCENT_TEXT;
				backgroundId = R.drawable.selectable_account_border_bg;
			} else {
				textColor = UiUtils.PRIMARY_TEXT;
				backgroundId = R.drawable.selectable_border_bg;
			}
			UiUtils.setBackgroundResource(itemView, backgroundId);

			ColoredText limitDaysFormatted = doc.getFormattedRemainDays(false);
			// A null result clears the text; the color is left as it was, which cannot be seen
			// while the text is empty.
			if (limitDaysFormatted == null) {
				limitDays.setText(null);
			} else {
				limitDays.setText(limitDaysFormatted.getText());
				limitDays.setTextColor(limitDaysFormatted.getColor());
			}
			title.setTextColor(textColor);
			// Unread documents get a bold title and read ones a normal title, reset on each bind
			// for the same recycling reason.
			title.setTypeface(null, doc.isUnread() ? Typeface.BOLD : Typeface.NORMAL);
			date.setTextColor(textColor);
			date.setText(doc.getDate());
			title.setText(doc.getListName(itemView.getContext()));
			urgent.setVisibility(doc.isUrgent() ? View.VISIBLE : View.GONE);
			attach.setVisibility(doc.hasAttach() ? View.VISIBLE : View.GONE);
			// Documents from the bank hide both the state badge and the answered marker; all other
			// documents show them, with the state refreshed from getState.
			if (doc.fromBank()) {
				state.setVisibility(View.GONE);
			} else {
				state.setState(doc.getState());
				state.setVisibility(View.VISIBLE);
			}
			answered.setVisibility(doc.fromBank() ? View.GONE : View.VISIBLE);
			FreeDoc parentInfoDoc = doc.getParentDoc();
			if (parentInfoDoc != null) {
				parentDoc.setVisibility(View.VISIBLE);
				parentDate.setText(parentInfoDoc.getDate());
				parentTitle.setText(parentInfoDoc.getListName(itemView.getContext()));
				// This tag is what onClick receives when the nested block is tapped.
				parentDoc.setTag(parentInfoDoc);
				parentUrgent.setVisibility(parentInfoDoc.isUrgent() ? View.VISIBLE : View.GONE);
				parentAttach.setVisibility(parentInfoDoc.hasAttach() ? View.VISIBLE : View.GONE);
			} else {
				parentDoc.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Implemented by the host screen: getContext feeds the inflater, and each callback receives
	 * the already-cast document for its kind group.
	 */
	public interface ClickListener {
		Context getContext();
		void onFreeDocClick(FreeDoc freeDoc);
		void onDepositDocClick(DepositDoc depositDoc);
		void onLoanRepaymentDocClick(LoanEarlyRepaymentDoc createdDoc);
		void onAccountDocClick(AccountDoc accountDoc);
		void onCardReissueDocClick(CardReissueDoc cardReissueDoc);
		void onVCardIssueDocClick(VCardIssueDoc createdDoc);
		void onCardLockDocClick(CardLockDoc cardLockDoc);
	}
}
