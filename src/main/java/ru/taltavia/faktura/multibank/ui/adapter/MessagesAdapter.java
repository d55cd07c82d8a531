/*
 * Binds Message items into rows on top of EndlessAdapter, which supplies inflater, dataList and
 * every view type other than data rows. Each data row shows the message date, its content and a
 * category icon, whose drawable is loaded once per category index and then reused from the
 * categories cache.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Message;

public class MessagesAdapter extends EndlessAdapter<Message> {

	/**
	 * Icon cache indexed by message.getCategory(); a category index must fall within 0 to 5 and
	 * within Message.CATEGORIES.
	 */
	private Drawable[] categories = new Drawable[6];

	public MessagesAdapter(Context context, List<Message> dataList) {
		super(context, dataList);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == VIEW_TYPE_DATA) {
			return new MessageHolder(inflater.inflate(R.layout.item_message, parent, false));
		}
		// Non-data view types are created by the base adapter.
		return super.onCreateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == VIEW_TYPE_DATA) {
			MessageHolder messageHolder = (MessageHolder) holder;
			// The position indexes dataList directly, with no header offset.
			Message message = dataList.get(position);
			messageHolder.date.setText(message.getDate());
			messageHolder.content.setText(message.getContent());
			Drawable icon = categories[message.getCategory()];
			if (icon == null) {
				// The first message of a category loads its drawable with the row's context, and
				// later rows of that category reuse the cached instance.
				icon = ContextCompat.getDrawable(messageHolder.date.getContext(),
						Message.CATEGORIES[message.getCategory()]);
				categories[message.getCategory()] = icon;
			}
			messageHolder.category.setImageDrawable(icon);
		}
	}

	protected static class MessageHolder extends RecyclerView.ViewHolder {
		TextView content;
		TextView date;
		ImageView category;

		MessageHolder(View v) {
			super(v);
			category = (ImageView) v.findViewById(R.id.logo);
			date = (TextView) v.findViewById(R.id.top);
			content = (TextView) v.findViewById(R.id.bottom);
		}
	}

}
