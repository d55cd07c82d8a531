/*
 * Merges three lists into one sequence of grid or list cells: categories first, then services,
 * then extra categories. Positions are mapped to lists using the category and service sizes cached
 * in the constructor. Each cell uses item_template with a forced height and a primary color chosen
 * from isTransfer. Service icons are loaded through one ImageWorker that is passed into each
 * service row and stored back, so the same worker is reused across rows.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.CategoryType;
import ru.taltavia.faktura.multibank.model.Service;
import ru.taltavia.faktura.multibank.ui.view.PaymentImageView;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class CategoryAdapter extends BaseAdapter {
    private final LayoutInflater inflater;

    private final boolean isTransfer;

    private final int height;

    private List<CategoryType> categories;

    private List<CategoryType> extraCategories;

    private List<Service> services;

    /**
     * Cached at construction, like servisSize. getItem and getView subtract these to turn a
     * position into an index in the right list.
     */
    private int categoriesSize;

    private int servisSize;

    private ImageWorker pfmImageWorker;

    public CategoryAdapter(Context context,
                            boolean isTransfer,
                            int height,
                            List<CategoryType> categories,
                            List<Service> services,
                            List<CategoryType> extraCategories) {
        this.inflater = LayoutInflater.from(context);
        this.isTransfer = isTransfer;
        this.height = height;
        this.categories = categories;
        this.extraCategories = extraCategories;
        this.services = services;
        categoriesSize = categories == null ? 0 : categories.size();
        servisSize = services == null ? 0 : services.size();
    }

    @Override
    public int getCount() {
        // Recomputed from the lists on each call rather than read from the cached sizes.
        int count = categories == null ? 0 : categories.size();
        count += services == null ? 0 : services.size();
        count += extraCategories == null ? 0 : extraCategories.size();
        return count;
    }

    @Override
    public Object getItem(int position) {
        // With 3 categories and 2 services, positions 0–2 are categories and 3–4 are services
        // (position 4 maps to services index 1). Position 5 onward are extra categories (position
        // 5 maps to extra index 0).
        if (position < categoriesSize) {
            return categories.get(position);
        } else if (position < categoriesSize + servisSize) {
            return services.get(position - categoriesSize);
        }
        return extraCategories.get(position - categoriesSize - servisSize);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_template, parent, false);
            // Height and color are applied only when the cell is inflated; a reused cell keeps the
            // holder made for it.
            convertView.setTag(new CategoryHolder(convertView, height, CategoryType.getColor(isTransfer)));
        }
        CategoryHolder holder = (CategoryHolder) convertView.getTag();
        if (position < categoriesSize) {
            holder.setCategoryType(categories.get(position));
        } else if (position < categoriesSize + servisSize) {
            // The first service row passes null. The worker it returns is kept in the field and
            // handed to every later service row.
            pfmImageWorker = holder.setCategoryType(services.get(position - categoriesSize), pfmImageWorker);
        } else {
            holder.setCategoryType(extraCategories.get(position - categoriesSize - servisSize));
        }
        return convertView;
    }


    protected static class CategoryHolder {
        PaymentImageView image;
        TextView name;

        CategoryHolder(View convertView, int height, int color) {
            image = (PaymentImageView) convertView.findViewById(R.id.image);
            image.setFilled(false);
            image.setPrimaryColorRes(color);
            name = (TextView) convertView.findViewById(R.id.name);
            // Forces the row height. The layout params exist because the view was inflated against
            // parent.
            convertView.getLayoutParams().height = height;
        }

        void setCategoryType(CategoryType categoryType) {
            // The FPS category gets a transparent primary color before its icon is set.
            if (categoryType == CategoryType.FPS) {
                image.setPrimaryColorRes(R.color.transparent_color);
            }
            image.setImageResource(categoryType.getIcon());
            name.setText(categoryType.getName());
        }

        ImageWorker setCategoryType(Service service, ImageWorker pfmImageWorker) {
            // A service without a PFM icon passes null as the icon source.
            pfmImageWorker = ImageWorker.loadCategoryIcon(pfmImageWorker, service.getPfmIcon() == null ? null : service.getPfmIcon().getIcon(), image);
            name.setText(service.getName());
            return pfmImageWorker;
        }
    }
}
