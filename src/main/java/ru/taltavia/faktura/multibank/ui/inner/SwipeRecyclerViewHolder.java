package ru.taltavia.faktura.multibank.ui.inner;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.taltavia.faktura.multibank.R;

/**
 * Строка списка, которая сдвигается свайпом ({@link SwipeOpenItemTouchHelper}) и открывает
 * лежащие под ней действия ({@code R.id.actions}, справа). Сдвигается {@code R.id.swipeable_content},
 * а если его нет в разметке - вся строка. Пока строка закрыта, действия скрыты.
 */
public abstract class SwipeRecyclerViewHolder extends RecyclerView.ViewHolder implements SwipeOpenViewHolder {

    protected final View swipeableContent;
    private final View swipeView;
    protected View actions;

    protected SwipeRecyclerViewHolder(View itemView, View.OnClickListener listener) {
        super(itemView);
        swipeableContent = itemView.findViewById(R.id.swipeable_content);
        swipeView = swipeableContent == null ? itemView : swipeableContent;
        swipeView.setOnClickListener(listener);
        actions = itemView.findViewById(R.id.actions);
        if (actions != null) {
            actions.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View getSwipeView() {
        return swipeView;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder() {
        return this;
    }

    @Override
    public float getStartHiddenViewSize() {
        return 0;
    }

    @Override
    public float getEndHiddenViewSize() {
        return actions == null ? 0 : actions.getWidth();
    }

    @Override
    public void notifyStartOpening() {
        if (actions != null) {
            actions.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void notifyEndClosing() {
        if (actions != null) {
            actions.setVisibility(View.INVISIBLE);
        }
    }
}
