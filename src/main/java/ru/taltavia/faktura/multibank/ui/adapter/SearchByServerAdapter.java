/*
 * Serves as the base adapter for a search screen. While the query is empty, it lists the recent
 * searches under a title row. Once the query reaches the minimum length, it lists the subclass's
 * results, or a single empty-state row when there are none. Subclasses report the query length,
 * result count and minimum length, and build the result and empty-state holders. Taps on recent
 * searches refill the query, long presses delete them, and taps on results pass the row's tag to
 * the Listener.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;

public abstract class SearchByServerAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_RECENT = 1;
    protected static final int TYPE_ITEM = 2;
    protected static final int TYPE_EMPTY_STATE = -1;

    protected LayoutInflater inflater;
    private Listener listener;
    private List<String> recent;

    protected SearchByServerAdapter(Listener listener) {
        this.inflater = LayoutInflater.from(listener.getContext());
        this.listener = listener;
    }

    /**
     * Stores the list by reference and does not notify the adapter; the list feeds only the
     * empty-query mode.
     */
    public void setItems(List<String> items) {
        this.recent = items;
    }

    @Override
    public int getItemCount() {
        int searchLength = getSearchLength();
        // With an empty query the title row is added only if there is at least one recent search;
        // e.g. three recents give 4 rows and none gives 0.
        if (searchLength == 0) {
            return recent == null || recent.isEmpty() ? 0 : recent.size() + 1;
        } else {
            // A query shorter than the minimum shows nothing at all; e.g. 2 characters with a
            // minimum of 3 gives 0 rows.
            if (searchLength < getMinSymbolsForSearch()) {
                return 0;
            } else {
                // Reserves one row for the empty state when the search returns no items.
                return Math.max(1, getItemSize());
            }
        }
    }

    protected abstract int getSearchLength();

    protected abstract int getItemSize();

    public abstract int getMinSymbolsForSearch();

    @Override
    public int getItemViewType(int position) {
        int searchLength = getSearchLength();
        if (searchLength == 0) {
            return position == 0 ? TYPE_TITLE : TYPE_RECENT;
        } else {
            // This repeats the conditions of getItemCount, so a query with no results gets the
            // empty-state type at its single row.
            if (searchLength < getMinSymbolsForSearch() || getItemSize() <= 0) {
                return TYPE_EMPTY_STATE;
            }
            return TYPE_ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_TITLE:
                return new FakeHolder(inflater.inflate(R.layout.gray_text_item, parent, false));
            case TYPE_RECENT:
                View v = inflater.inflate(R.layout.recent_search_item, parent, false);
                v.setOnClickListener(this);
                // Only recent-search rows take long presses, which onLongClick treats as delete
                // requests.
                v.setOnLongClickListener(this);
                return new FakeHolder(v);
            case TYPE_ITEM:
                RecyclerView.ViewHolder h = getItemHolder(parent);
                // Result rows get only a tap handler; onClick forwards their tag, which this class
                // never sets itself.
                h.itemView.setOnClickListener(this);
                return h;
            case TYPE_EMPTY_STATE:
                return getEmptyHolder(parent);
            default:
                return new FakeHolder(new View(parent.getContext()));
        }
    }

    protected abstract RecyclerView.ViewHolder getEmptyHolder(ViewGroup parent);

    protected abstract RecyclerView.ViewHolder getItemHolder(ViewGroup parent);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_TITLE:
                break;
            case TYPE_RECENT:
                ((TextView) holder.itemView).setText(recent.get(position - 1));
                break;
            case TYPE_ITEM:
                break;
            case TYPE_EMPTY_STATE:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Views other than the recent-search text are treated as result rows and reported through
        // their tag.
        if (v.getId() != ru.taltavia.faktura.expressbank.R.id.recentSearchText) {
            listener.onItemClick(v.getTag());
        } else {
            listener.fillSearch(((TextView) v).getText().toString());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The cast assumes that the long-pressed view is a recent-search TextView. Returning true
        // consumes the press so that no click follows.
        listener.deleteItem(((TextView) v).getText().toString());
        return true;
    }

    protected static class FakeHolder extends RecyclerView.ViewHolder {
        FakeHolder(View itemView) {
            super(itemView);
        }
    }

    public interface Listener {

        Context getContext();

        void onItemClick(Object tag);

        void fillSearch(String text);

        void deleteItem(String text);

    }

}
