/*
 * Feeds an ExpandableListView with groups of free document types, optionally preceded by one fixed
 * group row whose text is R.string.get_bank_document. When canOrderReference is set, group 0 is
 * that row and getGroup returns null for it, so every other group position is shifted down by one
 * into freeDocTypes. getGroupType separates the two kinds so that recycled views match their
 * layout. Children are the names of each group's types, and the inverse flag recolors headers.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Item;
import ru.taltavia.faktura.multibank.model.freedoc.FreeDocTypeGroup;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class FreeDocTypesAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater;
    private List<FreeDocTypeGroup> freeDocTypes;
    private boolean canOrderReference;
    private boolean inverse;

    /**
     * With a null context nothing is stored, so getGroupCount falls back to 0 or 1.
     */
    public FreeDocTypesAdapter(Context context, List<FreeDocTypeGroup> freeDocTypes, boolean canOrderReference,
                               boolean inverse) {
        if (context != null) {
            inflater = LayoutInflater.from(context);
            this.freeDocTypes = freeDocTypes;
            this.canOrderReference = canOrderReference;
            this.inverse = inverse;
        }
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Type 0 is the fixed row, which has a null group; type 1 is a real group.
        return getGroup(groupPosition) == null ? 0 : 1;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public int getGroupCount() {
        return (canOrderReference ? 1 : 0) + (freeDocTypes == null ? 0 : freeDocTypes.size());
    }

    @Override
    public FreeDocTypeGroup getGroup(int groupPosition) {
        // With canOrderReference set, position 3 maps to freeDocTypes index 2; without it the
        // index is the position itself.
        return canOrderReference && groupPosition == 0 ?
                null :
                freeDocTypes.get(groupPosition - (canOrderReference ? 1 : 0));
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        FreeDocTypeGroup group = getGroup(groupPosition);
        // The fixed row has no children.
        return group == null ? 0 : group.getTypes().size();
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        // Each type entry is cast to Item to read its name.
        return ((Item) getGroup(groupPosition).getTypes().get(childPosition)).getName();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        int type = getGroupType(groupPosition);
        // Header views keep a HeaderItem in their tag for reuse; the fixed row has none and is
        // handled in the branch below.
        if (type != 0) {
            if (view == null) {
                view = inflater.inflate(R.layout.subcategory_header, parent, false);
                view.setTag(new HeaderItem(view, inverse));
            }
            HeaderItem item = (HeaderItem) view.getTag();
            item.header.setText(getGroup(groupPosition).getName());
            // The arrow is turned half a turn while the group is expanded.
            item.arrow.setRotation(isExpanded ? 180f : 0f);
        } else if (view == null) {
            view = inflater.inflate(R.layout.item, parent, false);
            UiUtils.setBackgroundResource(view, R.drawable.selectable_border_bg);
            FreeDocItem fitem = new FreeDocItem(view);
            fitem.text.setText(R.string.get_bank_document);
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        FreeDocItem item;
        if (view == null) {
            view = inflater.inflate(R.layout.item, parent, false);
            // The FreeDocItem is stored as the tag so a recycled child view skips the lookup.
            view.setTag(item = new FreeDocItem(view));
        } else {
            item = (FreeDocItem) view.getTag();
        }
        item.text.setText(getChild(groupPosition, childPosition));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    protected static class FreeDocItem {
        TextView text;

        FreeDocItem(View view) {
            text = view.findViewById(android.R.id.text1);
        }
    }

    /**
     * Always shows the divider; in inverse mode the header text is white and the arrow is tinted
     * with toolbar_subtext.
     */
    public static class HeaderItem {
        TextView header;
        public ImageView arrow;

        HeaderItem(View view, boolean inverse) {
            arrow = view.findViewById(R.id.arrow);
            header = view.findViewById(R.id.header_name);
            View divider = view.findViewById(R.id.divider);
            divider.setVisibility(View.VISIBLE);
            if (inverse) {
                header.setTextColor(Color.WHITE);
                arrow.setColorFilter(UiUtils.getColor(R.color.toolbar_subtext), PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
