/*
 * Shows loyalty bonus categories in an expandable RecyclerView. The active, changed and for-choose
 * category lists, combined by CollectionUtils.generateList, go to the expandable base as its
 * groups. Each group gets a header whose text depends on the group's flags, and its children are
 * category rows filled by CategoryHolder.onBind. Only rows of groups that can be activated are
 * clickable; their tag holds the category code, which onClick passes to
 * OnActionListener.onOActivate. Without a Context, or with null categories, the count is zero.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.LoyaltyCategories;
import ru.taltavia.faktura.multibank.model.PfmIcon;
import ru.taltavia.faktura.multibank.ui.inner.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import ru.taltavia.faktura.multibank.ui.inner.expandablerecyclerview.models.ExpandableGroup;
import ru.taltavia.faktura.multibank.ui.inner.expandablerecyclerview.viewholders.GroupViewHolder;
import ru.taltavia.faktura.multibank.ui.view.PfmImageView;
import ru.taltavia.faktura.multibank.util.CollectionUtils;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class BonusCategoriesAdapter
		extends ExpandableRecyclerViewAdapter<BonusCategoriesAdapter.TitleHolder, BonusCategoriesAdapter.CategoryHolder>
		implements View.OnClickListener {
	/**
	 * Also read by group headers for the hint text of activatable groups.
	 */
	private LoyaltyCategories loyaltyCategories;
	/**
	 * Carried between binds and replaced with whatever onBind returns.
	 */
	private ImageWorker imageWorker;
	private final OnActionListener listener;
	private final LayoutInflater inflater;

	public interface OnActionListener {
		void onOActivate(String code);

		Context getContext();
	}

	protected static class TitleHolder extends GroupViewHolder {
		TextView name;

		TitleHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater.inflate(R.layout.header_toolbar, parent, false));
			name = (TextView) itemView.findViewById(R.id.header_name);
		}
	}

	public static class CategoryHolder extends RecyclerView.ViewHolder {
		PfmImageView imageView;
		TextView title;
		TextView hint;
		TextView subtitle;
		View divider, bottomDivider;

		public CategoryHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater.inflate(R.layout.item_category, parent, false));
			imageView = (PfmImageView) itemView.findViewById(R.id.pfm_image);
			title = (TextView) itemView.findViewById(R.id.title);
			hint = (TextView) itemView.findViewById(R.id.hint);
			subtitle = (TextView) itemView.findViewById(R.id.subtitle);
			divider = itemView.findViewById(R.id.divider);
			bottomDivider = itemView.findViewById(R.id.bottom_divider);
		}

		/**
		 * Returns the worker from loadPfmIcon so the caller can keep it for the next row. With
		 * canClickable false, the subtitle is cleared, both dividers are hidden and no code tag is
		 * set; the adapter passes true.
		 */
		public ImageWorker onBind(ImageWorker imageWorker, LoyaltyCategories.Category category, boolean canClickable) {
			PfmIcon pfmIcon = category.getIcon();
			imageWorker = ImageWorker.loadPfmIcon(imageWorker, pfmIcon == null ? null : pfmIcon.getIcon(), imageView);
			imageView.updateBg(null);
			title.setText(category.getName());
			Context context = itemView.getContext();
			String dateRange = StringUtils.generateFromTo(context, category.getStartDate(), category.getEndDate());
			// An empty date range clears the hint rather than showing the valid label with no
			// dates.
			hint.setText(TextUtils.isEmpty(dateRange) ? null : context.getString(R.string.valid, dateRange));

			if (canClickable) {
				subtitle.setText(category.getDescription() == null ? null :
						UiUtils.getHtmlFromString(category.getDescription()));
				// onClick depends on this tag to get the code of the tapped category.
				itemView.setTag(R.id.tag_req_key, category.getCode());
			} else {
				subtitle.setText(null);
				divider.setVisibility(View.GONE);
				bottomDivider.setVisibility(View.GONE);
			}

			return imageWorker;
		}
	}

	public BonusCategoriesAdapter(OnActionListener listener, LoyaltyCategories loyaltyCategories) {
		// Null categories give the base a null group list; getItemCount's null check then keeps
		// the count at zero.
		super(loyaltyCategories == null ? null : CollectionUtils.generateList(loyaltyCategories
				.getActiveCategories(), loyaltyCategories
				.getChangedCategories(), loyaltyCategories.getForChooseCategories()));
		this.listener = listener;
		this.inflater = listener.getContext() == null ? null : LayoutInflater.from(listener.getContext());
		this.loyaltyCategories = loyaltyCategories;
	}

	@Override
	public int getItemCount() {
		return inflater == null || loyaltyCategories == null ? 0 : super.getItemCount();
	}

	@Override
	public TitleHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
		return new TitleHolder(inflater, parent);
	}

	@Override
	public CategoryHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
		return new CategoryHolder(inflater, parent);
	}

	@Override
	public void onBindGroupViewHolder(TitleHolder holder, int flatPosition, ExpandableGroup group) {
		LoyaltyCategories.CategoryList categoryGroup = (LoyaltyCategories.CategoryList) group;
		// Flags are checked in order: active takes precedence over canActivate, and any other
		// group is labelled as changed.
		if (categoryGroup.isActive()) {
			holder.name.setText(R.string.activated_category);
		} else if (categoryGroup.isCanActivate()) {
			holder.name.setText(loyaltyCategories.getHint());
		} else {
			holder.name.setText(R.string.changed_category);
		}
	}


	@Override
	public void onBindChildViewHolder(CategoryHolder holder, int flatPosition, ExpandableGroup group,
									  int childIndex) {
		final LoyaltyCategories.CategoryList categoryGroup = (LoyaltyCategories.CategoryList) group;
		// The top divider shows only above the first child and the bottom divider only under the
		// last. With three children, index 0 shows the top one, index 2 the bottom one and index 1
		// neither, while a single child shows both. Both are set on each bind because holders are
		// recycled.
		holder.divider.setVisibility(childIndex == 0 ? View.VISIBLE : View.GONE);
		holder.bottomDivider.setVisibility(childIndex + 1 == categoryGroup.getChildCount() ? View
				.VISIBLE : View.GONE);
		LoyaltyCategories.Category category = categoryGroup.getCategories().get(childIndex);
		imageWorker = holder.onBind(imageWorker, category, true);
		// Passing null for other groups removes a listener a recycled holder may still carry, so
		// rows of non-activatable groups ignore taps.
		holder.itemView.setOnClickListener(categoryGroup.isCanActivate() ? this : null);
		holder.itemView.setBackgroundResource(categoryGroup.isCanActivate() ? R.drawable.selectable_item_bg :
				R.drawable.item_bg);
	}

	@Override
	public void onClick(View v) {
		// The code may be null when the tapped view has no tagged category.
		String code = (String) UiUtils.getTagByView(v, R.id.tag_req_key);
		listener.onOActivate(code);
	}
}
