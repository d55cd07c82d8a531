/*
 * A ListView adapter that shows discounts as an icon plus a name. Rows are reused through a
 * ViewHolder kept in each view's tag. Icons are loaded through one ImageWorker held in a field and
 * handed back into every loadPfmIcon call.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Discount;
import ru.taltavia.faktura.multibank.ui.view.PfmImageView;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class DiscountsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Discount> discounts;
    /**
     * Starts as null and is replaced by loadPfmIcon's return value on each getView, so one worker
     * is carried across all rows.
     */
    private ImageWorker imageWorker;

    public DiscountsAdapter(Context context, List<Discount> discounts) {
        inflater = LayoutInflater.from(context);
        this.discounts = discounts;
    }

    @Override
    public int getCount() {
        // Nothing here checks for null, so the discount list passed in must be non-null.
        return discounts.size();
    }

    @Override
    public Object getItem(int i) {
        return discounts.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids come from the discounts' own ids rather than from list positions.
        return discounts.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        Discount item = discounts.get(i);

        ViewHolder holder;
        // Inflates a row and looks up its children only once per view. Recycled rows reuse the
        // holder stored in the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.discount, parent, false);

            holder = new ViewHolder();
            holder.icon = (PfmImageView) view.findViewById(R.id.image);
            holder.name = (TextView) view.findViewById(R.id.left);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.name.setText(item.getName());

        imageWorker = ImageWorker.loadPfmIcon(imageWorker, item.getIconName(), holder.icon);

        holder.icon.setPrimaryColor(item.getIconBg());
        // A colour int of -1 is opaque white (0xFFFFFFFF), and SRC_IN paints the icon's opaque
        // pixels with it.
        holder.icon.setColorFilter(-1, PorterDuff.Mode.SRC_IN);

        return view;
    }

    private static class ViewHolder {
        PfmImageView icon;
        TextView name;
    }
}
