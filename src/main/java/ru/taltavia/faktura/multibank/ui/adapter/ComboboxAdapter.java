/*
 * A generic spinner adapter for items that implement IItem; each row shows the item's name. An
 * item with an empty id is treated as a placeholder: it is drawn in the secondary text color. When
 * it is the first dropdown row, it also gets a header background and the dropdown list loses its
 * top padding. The closed view is a single ellipsized line with no padding, while dropdown rows
 * may wrap. The file also declares IItem and the interfaces built on it.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class ComboboxAdapter<T extends ComboboxAdapter.IItem> extends BaseAdapter {
    protected static class ViewHolder {
        TextView name;

    }

    private LayoutInflater inflater;

    private List<T> valueRows;

    public ComboboxAdapter(Context context, List<T> valueRows) {
        this.inflater = LayoutInflater.from(context);
        this.valueRows = valueRows;
    }

    @Override
    public int getCount() {
        return valueRows != null ? valueRows.size() : 0;
    }

    @Override
    public IItem getItem(int position) {
        // Returned as IItem, the bound type of the list's elements.
        return valueRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getCustomView(position, convertView, parent, true);
        // The closed view has all its padding removed.
        view.setPadding(0, 0, 0, 0);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Only a placeholder in the first position triggers this. The parent's top padding is set
        // to zero so the header background sits flush at the top. The null and empty checks come
        // before reading element 0.
        if (position == 0 && valueRows != null && !valueRows.isEmpty() && TextUtils.isEmpty(valueRows.get(0).getId())) {
            parent.setPadding(parent.getPaddingLeft(), 0, parent.getPaddingRight(), parent.getPaddingBottom());
        }
        return getCustomView(position, convertView, parent, false);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent, boolean singleLine) {
        IItem item = valueRows.get(position);
        View view;
        ViewHolder holder;
        if (convertView == null) {
            view = inflater.inflate(R.layout.simple_list_item, parent, false);
            holder = new ViewHolder();

            holder.name = (TextView) view
                    .findViewById(R.id.text1);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        holder.name.setText(item.getName());
        // An id that is null or "" marks the item as a placeholder.
        boolean empty = TextUtils.isEmpty(item.getId());
        holder.name.setTextColor(empty ? UiUtils.SECONDARY_TEXT : UiUtils.PRIMARY_TEXT);
        // Single-line mode is set in both branches, so a reused row does not keep the previous
        // state.
        if (singleLine) {
            holder.name.setSingleLine();
            holder.name.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            holder.name.setSingleLine(false);
        }

        // The header background is used only for a placeholder at position 0 in the dropdown.
        // Every other row has its background cleared, which also removes a header left on a reused
        // row.
        if (empty && !singleLine && position == 0) {
            UiUtils.setBackgroundResource(view, R.drawable.header_bg);
        } else {
            UiUtils.setBackgroundCompat(view, null);
        }
        return view;
    }

    /**
     * Extends Parcelable, so items can be written into a Parcel, for example in a Bundle.
     */
    public interface IItem extends Parcelable {
        String getId();

        String getName();

        String getAddress();
    }

    /**
     * An item that also supplies a hint text.
     */
    public interface HintItem extends ComboboxAdapter.IItem {
        String getHint();
    }

    /**
     * An item that also supplies a form hint text.
     */
    public interface FormHintItem extends ComboboxAdapter.IItem {
        String getFormHint();
    }

    /**
     * Something that can report its currently selected item.
     */
    public interface ItemsContainer {
        IItem getSelectItem();
    }
}
