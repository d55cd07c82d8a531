/*
 * Shows PFM categories as rows with a tinted colour swatch and a name, hiding the divider under
 * the last row, and reports a tapped row's category to the ClickListener. Each bound row stores
 * its PfmCategory under the tag_req_key tag, which onClick and getPfmCategory read back.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.PfmCategory;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class PfmCategoriesAdapter extends RecyclerView.Adapter implements View.OnClickListener {
	private ArrayList<PfmCategory> categories;
	private LayoutInflater inflater;
	private ClickListener listener;

	public PfmCategoriesAdapter(ClickListener listener, ArrayList<PfmCategory> categories) {
		inflater = LayoutInflater.from(listener.getContext());
		this.listener = listener;
		this.categories = categories;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every row gets this adapter as its click listener and a selectable background, so a tap
		// on any row reaches onClick.
		View v = inflater.inflate(R.layout.pfm_category, parent, false);
		v.setOnClickListener(this);
		UiUtils.setBackgroundResource(v, R.drawable.common_selectable_bg);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((ViewHolder) holder).setData(categories.get(position), position == getItemCount() - 1);
	}

	@Override
	public int getItemCount() {
		return categories.size();
	}

	@Override
	public void onClick(View v) {
		// The category comes from the tag setData wrote while binding, so it is whatever this
		// recycled row last showed.
		PfmCategory category = (PfmCategory) v.getTag(R.id.tag_req_key);
		listener.onPfmCategoryClick(category);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView color;
		TextView name;
		View divider;

		public ViewHolder(View v) {
			super(v);
			color = (ImageView) v.findViewById(R.id.color);
			name = (TextView) v.findViewById(R.id.pfm_name);
			divider = v.findViewById(R.id.pfm_divider);
		}

		/**
		 * Overwrites the tag on each bind so recycled rows report their current category; returns
		 * this so calls can be chained.
		 */
		public ViewHolder setData(PfmCategory category, boolean hideDivider) {
			itemView.setTag(R.id.tag_req_key, category);
			color.setColorFilter(category.getColor());
			name.setText(category.getName());
			divider.setVisibility(hideDivider ? View.GONE : View.VISIBLE);
			return this;
		}

		/**
		 * Returns null if the row was never bound, since the tag is only set in setData.
		 */
		public PfmCategory getPfmCategory() {
			return (PfmCategory) itemView.getTag(R.id.tag_req_key);
		}

		public void hideDivider() {
			divider.setVisibility(View.GONE);
		}
	}

	public interface ClickListener {
		void onPfmCategoryClick(PfmCategory category);

		Context getContext();
	}
}
