/*
 * Feeds an expandable list where each group is a SubCategory and its children are the entries of
 * that SubCategory's service list. Row views are inflated once and then reused through holders
 * kept in their tags. A group row shows a name and an arrow turned to match its expanded state. A
 * child row shows a service's name, type name and icon. One ImageWorker is passed through every
 * child bind: it starts null, goes into each icon load and is replaced by whatever that load
 * returns.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.PfmIcon;
import ru.taltavia.faktura.multibank.model.Service;
import ru.taltavia.faktura.multibank.model.SubCategory;
import ru.taltavia.faktura.multibank.ui.animation.AnimUtils;
import ru.taltavia.faktura.multibank.ui.view.PfmImageView;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class SubCategoryAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;

	private List<SubCategory> subCategories;

	/**
	 * Starts null and is replaced by the return value of each child icon load.
	 */
	private ImageWorker pfmImageWorker;

	public SubCategoryAdapter(Context context, List<SubCategory> subCategories) {
		// A null context leaves the inflater null, so getGroupCount reports zero and no row view
		// is ever requested.
		inflater = context == null ? null :  LayoutInflater.from(context);
		this.subCategories = subCategories;

	}

	/**
	 * Keeps the list reference as given and tells the list view to redraw; passing null empties
	 * the list through getGroupCount.
	 */
	public void updateData(List<SubCategory> subCategories) {
		this.subCategories = subCategories;
		notifyDataSetChanged();
	}

	@Override
	public Service getChild(int groupPosition, int childPosition) {
		return subCategories.get(groupPosition).getServiceList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions and hasStableIds returns false, so an id does not follow its
		// item when the list changes.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
							ViewGroup parent) {
		ServiceItem serviceItem;
		// A recycled view already carries its holder in its tag, so findViewById runs only when a
		// view is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_service, parent, false);
			serviceItem = new ServiceItem(convertView);
			convertView.setTag(serviceItem);
		} else {
			serviceItem = (ServiceItem) convertView.getTag();
		}
		// Storing the returned worker lets the next child row's load receive it instead of null.
		pfmImageWorker = serviceItem.setData(getChild(groupPosition, childPosition), pfmImageWorker);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return subCategories.get(groupPosition).getServiceList().size();
	}

	@Override
	public SubCategory getGroup(int groupPosition) {
		return subCategories.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// Reports zero when either the inflater or the list is missing, so the other methods,
		// which index subCategories directly, are not reached.
		return inflater == null || subCategories == null ? 0 : subCategories.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		HeaderItem headerItem;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.subcategory_header, parent, false);
			headerItem = new HeaderItem(convertView);
			convertView.setTag(headerItem);
		} else {
			headerItem = (HeaderItem) convertView.getTag();
		}
		headerItem.setData(getGroup(groupPosition), isExpanded);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}


	protected static class ServiceItem {
		PfmImageView image;
		TextView title;
		TextView subtitle;

		public ServiceItem(View convertView) {
			image = (PfmImageView)convertView.findViewById(R.id.pfm_image);
			title = (TextView)convertView.findViewById(R.id.title);
			subtitle = (TextView)convertView.findViewById(R.id.subtitle) ;
		}

		/**
		 * Sets both texts, lets the image view update its background from the PfmIcon, then loads
		 * the icon through ImageWorker. It passes a null icon when the service has no PfmIcon and
		 * hands the worker returned by the load back to the caller.
		 */
		public ImageWorker setData(Service item, ImageWorker pfmImageWorker) {

			title.setText(item.getName());
			subtitle.setText(item.getTypeName());

			PfmIcon pfmIcon = item.getPfmIcon();
			image.updateBg(pfmIcon);
			return ImageWorker.loadPfmIcon(pfmImageWorker, pfmIcon == null ? null : pfmIcon.getIcon(), image);
		}
	}

	public static class HeaderItem {
		TextView header;
		public View arrow;

		public HeaderItem(View convertView) {
			arrow = convertView.findViewById(R.id.arrow);
			header = (TextView) convertView.findViewById(R.id.header_name);
		}

		public void setData(SubCategory group, boolean isExpanded) {
			header.setText(group.getName());
			// 180 degrees marks an expanded group and 0 a collapsed one; setting it on every bind
			// resets reused header views.
			arrow.setRotation(isExpanded ? 180f : 0f);
		}

		/**
		 * Animated form of the rotation set in setData, for turning the arrow of a header that is
		 * already on screen.
		 */
		public void animateRotation(boolean expanded) {
			AnimUtils.rotate(arrow, expanded, AnimUtils.SHORT_DURATION);
		}
	}
}
