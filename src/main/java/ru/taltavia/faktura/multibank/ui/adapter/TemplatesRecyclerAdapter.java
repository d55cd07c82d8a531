/*
 * Shows payment templates in a RecyclerView and marks one of them, the current one, as activated.
 * setCurrent stores that object and rebinds every row, and each bind compares its template to it
 * by reference. Clicks on any template other than the current one go to OnTemplateClickListener
 * along with the clicked view. The nested TemplateHolder also has bind modes for transfers, an add
 * button and placeholders, which TemplatesWithCategoriesRecyclerAdapter uses.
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
import ru.taltavia.faktura.multibank.model.CategoryType;
import ru.taltavia.faktura.multibank.model.Order;
import ru.taltavia.faktura.multibank.model.Template;
import ru.taltavia.faktura.multibank.ui.view.PaymentImageView;

public class TemplatesRecyclerAdapter extends RecyclerView.Adapter<TemplatesRecyclerAdapter.TemplateHolder> implements View.OnClickListener {

    private final LayoutInflater inflater;
	private final List<Template> templates;
	private final OnTemplateClickListener clickListener;
	/**
	 * Compared with templates using ==, so a row is activated only when its Template is the very
	 * object passed to setCurrent.
	 */
	private Order current;

	public TemplatesRecyclerAdapter(OnTemplateClickListener clickListener, List<Template> templates) {
		this.clickListener = clickListener;
		Context context = clickListener.getContext();
		inflater = context != null ? LayoutInflater.from(context) : null;
		this.templates = templates;
	}

	public void setCurrent(Order current) {
		this.current = current;
		// Rebinds every row, since any row's activated state may change.
		notifyDataSetChanged();
	}

	@Override public int getItemCount() {
		// Zero when there was no context or no list.
		return inflater != null && templates != null ? templates.size() : 0;
	}

	@Override
	public TemplateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View res = inflater.inflate(R.layout.item_template, parent, false);
		// One shared listener serves all rows; the clicked template is found through the view tag
		// set in bindTemplate.
		res.setOnClickListener(this);
		return new TemplateHolder(res);
	}

	@Override
	public void onBindViewHolder(TemplateHolder holder, int position) {
		final Template template = templates.get(position);
		holder.bindTemplate(template, current == template);
	}

	@Override public void onClick(View view) {
		final Object holder = view.getTag();
		// Views tagged with anything other than a Template are ignored, and so is the current one.
		// For example, after setCurrent(t), tapping t's row does nothing, while tapping another
		// template calls onTemplateClick.
		if (holder instanceof Template && holder != current) {
			clickListener.onTemplateClick((Template) holder, view);
		}
	}

	protected static class TemplateHolder extends RecyclerView.ViewHolder {

		private final TextView textView;
		private final PaymentImageView imageView;

		TemplateHolder(View itemView) {
			super(itemView);
			textView = (TextView) itemView.findViewById(R.id.name);
			imageView = (PaymentImageView) itemView.findViewById(R.id.image);
		}

		/**
		 * Tags the row with its CategoryType rather than a Template. FPS gets the transparent
		 * primary colour; any other type gets CategoryType.getColor(true).
		 */
		void bindTransfer(CategoryType type) {
			imageView.setFilled(false);
			if (type == CategoryType.FPS) {
				imageView.setPrimaryColorRes(R.color.transparent_color);
			} else {
				imageView.setPrimaryColorRes(CategoryType.getColor(true));
			}
			imageView.setImageResource(type.getIcon());
			textView.setText(type.getName());
			itemView.setTag(type);
		}

		/**
		 * Leaves the tag null, which TemplatesWithCategoriesRecyclerAdapter.onClick reads as a
		 * request for a new payment.
		 */
		void bindButton() {
			textView.setText(R.string.new_payment_or_transfer);
			imageView.clearColorFilter();
			imageView.setImageDrawable(null);
			imageView.setBackgroundResource(R.drawable.add_payment_selector);
			itemView.setTag(null);
		}

		/**
		 * Same as the two-argument form except that the activated state is left untouched.
		 */
		void bindTemplate(Template template) {
			imageView.setFilled(true);
			imageView.setPrimaryColor(template.getColor());
			imageView.setImageResource(template.getIconId());
			textView.setText(template.getName());
			itemView.setTag(template);
		}

		void bindTemplate(Template template, boolean isCurrent) {
			imageView.setFilled(true);
			imageView.setPrimaryColor(template.getColor());
			imageView.setImageResource(template.getIconId());
			textView.setText(template.getName());
			itemView.setTag(template);
			imageView.setActivated(isCurrent);
			itemView.setActivated(isCurrent);
		}

		/**
		 * A blank placeholder: ghost colour, no image, no text and a null tag.
		 */
		void bindGhostTemplate() {
			imageView.setFilled(true);
			imageView.setPrimaryColorRes(R.color.ghost_template);
			imageView.setImageResource(0);
			textView.setText(null);
			itemView.setTag(null);
		}
	}

	public interface OnTemplateClickListener {
		Context getContext();

		void onTemplateClick(Template holder, View v);
	}
}
