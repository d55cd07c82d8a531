/*
 * Base adapter for lists that grow by pages. It tells data rows from the loading row by position,
 * and appends one loading row after the data while needProgress is set and the list is non-empty.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;

public abstract class EndlessAdapter<T> extends RecyclerView.Adapter {
	protected static final int VIEW_TYPE_LOADING = 70;
	protected static final int VIEW_TYPE_DATA = 71;

	protected LayoutInflater inflater;
	protected List<T> dataList;

	/**
	 * Need means should progress-itemView be added to the bottom of RecyclerView or not
	 */
	private boolean needProgress;

	public EndlessAdapter(Context context, List<T> dataList) {
		if (context == null) {
			// Without a context nothing is set up, and the null inflater makes getItemCount report
			// 0.
			return;
		}
		inflater = LayoutInflater.from(context);
		this.dataList = dataList;
		needProgress = true;
	}

	@Override
	public int getItemViewType(int position) {
		// With 3 documents, positions 0 to 2 are data rows and position 3 is the loading row.
		return position >= (dataList == null ? 0 : dataList.size()) ? VIEW_TYPE_LOADING : VIEW_TYPE_DATA;
	}

	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == VIEW_TYPE_LOADING) {
			View progress = inflater.inflate(R.layout.progress_view_small, parent, false);
			progress.setVisibility(View.VISIBLE);
			return new FakeHolder(progress);
		} else {
			// Subclasses must create their own data holders before delegating here.
			return null;
		}
	}

	@CallSuper
	@Override
	public int getItemCount() {
		if (inflater == null) {
			return 0;
		}

		int count = dataList == null ? 0 : dataList.size();
		// With 3 documents and needProgress set the count is 4; an empty list gives 0, so no lone
		// spinner is shown.
		return count + ((needProgress && (count > 0)) ? 1: 0);
	}

	protected boolean isEmptyDataList() {
		return dataList == null || dataList.isEmpty();
	}

	public boolean isShowProgress() {
		return needProgress;
	}

	public void setNeedProgress(boolean needProgress) {
		// No change notification is sent here; the new value takes effect the next time the item
		// count is read.
		this.needProgress = needProgress;
	}

	protected static class FakeHolder extends RecyclerView.ViewHolder {
		FakeHolder(View itemView) {
			super(itemView);
		}

	}

}
