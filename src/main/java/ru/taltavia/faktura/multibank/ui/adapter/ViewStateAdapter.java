/*
 * Extends EndlessAdapter with an optional fixed header view at position 0 and a single view-state
 * row shown while the data list is empty. Positions after the header are shifted back by
 * headerOffset before they reach the base class.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class ViewStateAdapter<T> extends EndlessAdapter<T> {
	protected static final int TYPE_HEADER = 40;
	protected static final int TYPE_VIEW_STATE = 41;

	protected View header;
	protected int headerOffset;

	public ViewStateAdapter(Context context, List<T>  data, View header) {
		super(context, data);
		this.header = header;
		this.headerOffset = header == null? 0: 1;
	}

	/**
	 * Turns an adapter position into a data position; with a header, position 1 becomes 0.
	 */
	protected int checkPos(int position) {
		return position - headerOffset;
	}

	protected abstract View getViewStateView();

	@Override public int getItemCount() {
		// Empty data gives the header, if any, plus one view-state row: 2 rows with a header, 1
		// without.
		return isEmptyDataList()? headerOffset + 1:
				super.getItemCount() + headerOffset;
	}

	@Override public int getItemViewType(int position) {
		if (position == 0 && header != null) {
			return TYPE_HEADER;
		} else if (isEmptyDataList() && position == headerOffset) {
			return TYPE_VIEW_STATE;
		}
		position = checkPos(position);
		return super.getItemViewType(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case TYPE_HEADER:
				return new FakeHolder(header);
			case TYPE_VIEW_STATE:
				View v = this.getViewStateView();
				// A null view-state view is replaced by an empty View, so the row still exists but
				// shows nothing.
				return new FakeHolder(v == null? new View(parent.getContext()): v);
		}
		return super.onCreateViewHolder(parent, viewType);
	}
}
