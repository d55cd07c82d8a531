/*
 * Lists RSS items in a RecyclerView and reports taps with both the item and its adapter position.
 * Binding puts the item in the row view's default tag and the position under tag_position. The
 * adapter is the click listener for every row, so onClick reads both tags back before calling the
 * ClickListener, whose context also feeds the inflater.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.RSSItem;

public class RssAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private LayoutInflater inflater;
    private List<RSSItem> items;
    private ClickListener listener;

    public RssAdapter(List<RSSItem> items, ClickListener listener) {
        this.inflater = LayoutInflater.from(listener.getContext());
        this.listener = listener;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // The item list must not be null, since its size is read without a check.
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.rss_item, parent, false);
        v.setOnClickListener(this);
        return new RssListItem(v);
    }

    @Override
    public void onClick(View v) {
        // Both tags come from onBindViewHolder, so a rebound row reports the item and position it
        // currently shows.
        listener.onRssClick((RSSItem) v.getTag(), (Integer) v.getTag(R.id.tag_position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RssListItem holder2 = (RssListItem) holder;
        RSSItem item = items.get(position);
        // Unread items are bold and read ones normal; the typeface is set on every bind so a
        // recycled row does not keep the previous style.
        holder2.title.setTypeface(null, item.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        holder2.title.setText(item.getTitle());
        holder2.pubDate.setText(item.getPubDate());
        holder2.itemView.setTag(item);
        holder2.itemView.setTag(R.id.tag_position, position);
    }

    public interface ClickListener {
        Context getContext();

        void onRssClick(RSSItem item, int position);
    }

    public static class RssListItem extends RecyclerView.ViewHolder {

        TextView title;
        TextView pubDate;

        RssListItem(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            pubDate = (TextView) v.findViewById(R.id.pub_date);
        }
    }

}
