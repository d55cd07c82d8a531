/*
 * Shows a horizontal strip of items with one current item, exposed to SSLayoutManager through
 * getCurrent and setCurrent. A tap on a different item makes it current, rebinds every row and
 * notifies the optional ClickListener. Binding paints the current item white on a selected oval
 * and the others in the accent color. The current item is matched by reference, not by equals.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.inner.SSLayoutManager;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class HorizontalItemsAdapter extends RecyclerView.Adapter implements SSLayoutManager.SSAdapter, View.OnClickListener {

    private LayoutInflater inflater;
    private List<? extends ComboboxAdapter.IItem> values;
    private ComboboxAdapter.IItem selected;
    private ClickListener listener;

    /**
     * The context comes from the listener, which is stored only after the delegated constructor
     * returns.
     */
    public HorizontalItemsAdapter(ClickListener listener, List<? extends ComboboxAdapter.IItem> values,
                                  ComboboxAdapter.IItem selected) {
        this(listener.getContext(), values, selected);
        this.listener = listener;
    }

    /**
     * Without an explicit selection the first value becomes current; with a null context nothing
     * is stored and the list shows no items.
     */
    public HorizontalItemsAdapter(Context context, List<? extends ComboboxAdapter.IItem> values,
                                  ComboboxAdapter.IItem selected) {
        if (context != null) {
            inflater = LayoutInflater.from(context);
            this.values = values;
            this.selected = selected;
            if (this.selected == null && this.values != null && !this.values.isEmpty()) {
                this.selected = this.values.get(0);
            }
        }
    }

    @Override
    public int getItemCount() {
        return values == null ? 0 : values.size();
    }

    @Override
    public ComboboxAdapter.IItem getCurrent() {
        return selected;
    }

    @Override
    public void setCurrent(Parcelable curItem) {
        // The given Parcelable must be an IItem; the whole list is rebound because the previous
        // current row's position is not tracked.
        selected = (ComboboxAdapter.IItem) curItem;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        ComboboxAdapter.IItem item = (ComboboxAdapter.IItem) v.getTag(R.id.tag_req_key);
        // Tapping the item that is already current does nothing and fires no callback.
        if (item != selected) {
            selected = item;
            notifyDataSetChanged();
            if (listener != null) {
                listener.onItemClick();
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_horizontal_adapter, parent, false);
        view.setOnClickListener(this);
        return new CurrencyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CurrencyHolder currencyHolder = (CurrencyHolder) holder;
        currencyHolder.setProduct(values.get(position), selected);
    }

    protected static class CurrencyHolder extends RecyclerView.ViewHolder {
        TextView textView;

        CurrencyHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
        }

        void setProduct(ComboboxAdapter.IItem item, ComboboxAdapter.IItem selected) {
            // The tag is what onClick reads back to find the tapped item.
            itemView.setTag(R.id.tag_req_key, item);
            textView.setText(item.getName());
            textView.setTextColor(item == selected ? Color.WHITE : UiUtils.ACCENT_COLOR);
            UiUtils.setBackgroundResource(textView, item == selected ?
                    R.drawable.oval_stroke_selected : R.drawable.oval_stroke);
        }
    }

    public interface ClickListener {
        void onItemClick();

        Context getContext();
    }
}
