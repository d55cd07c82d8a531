package ru.taltavia.faktura.multibank.ui.view.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Горизонтальная карусель: элементы листаются по одному, текущий стоит по центру, соседние видны
 * по краям (и уменьшаются {@link ScaleTransformer}). О смене текущего элемента, в том числе
 * о первом показанном, сообщает {@link OnItemChangedListener}.
 */
public class DiscreteScrollView extends RecyclerView {

    private static final int DEFAULT_TRANSITION_TIME = 150;

    public interface OnItemChangedListener {
        void onCurrentItemChanged(@Nullable RecyclerView.ViewHolder viewHolder, int adapterPosition);
    }

    private final List<OnItemChangedListener> onItemChangedListeners = new ArrayList<>();
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private ScaleTransformer itemTransformer;
    private int itemTransitionTimeMillis = DEFAULT_TRANSITION_TIME;
    private int currentItem;
    private boolean needNotifyCurrentItem;

    public DiscreteScrollView(@NonNull Context context) {
        this(context, null);
    }

    public DiscreteScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setClipToPadding(false);
        snapHelper.attachToRecyclerView(this);
    }

    public void addOnItemChangedListener(OnItemChangedListener listener) {
        onItemChangedListeners.add(listener);
    }

    public void setItemTransformer(ScaleTransformer transformer) {
        itemTransformer = transformer;
        applyItemTransformation();
    }

    /**
     * @param millis время перехода на соседний элемент при {@link #smoothScrollToPosition(int)}
     */
    public void setItemTransitionTimeMillis(int millis) {
        itemTransitionTimeMillis = millis;
    }

    int getCurrentItem() {
        return currentItem;
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        currentItem = 0;
        needNotifyCurrentItem = true;
        super.setAdapter(adapter);
    }

    @Override
    public void scrollToPosition(int position) {
        currentItem = position;
        needNotifyCurrentItem = true;
        super.scrollToPosition(position);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected int calculateTimeForScrolling(int dx) {
                View child = DiscreteScrollView.this.getChildAt(0);
                int itemWidth = child == null ? DiscreteScrollView.this.getWidth() : child.getWidth();
                return (int) Math.ceil((float) Math.abs(dx) * itemTransitionTimeMillis / Math.max(1, itemWidth));
            }

            @Override
            protected int calculateTimeForDeceleration(int dx) {
                return calculateTimeForScrolling(dx);
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }

    /**
     * Отступы по краям делают так, чтобы по центру мог встать любой элемент, в том числе крайний.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View child = getChildAt(0);
        if (child == null) {
            return;
        }
        int padding = Math.max(0, (getWidth() - child.getWidth()) / 2);
        if (padding != getPaddingLeft() || padding != getPaddingRight()) {
            setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
            getLayoutManager().scrollToPosition(currentItem);
            super.onLayout(changed, l, t, r, b);
        }
        applyItemTransformation();
        if (needNotifyCurrentItem) {
            needNotifyCurrentItem = false;
            notifyCurrentItemChanged();
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        applyItemTransformation();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || getLayoutManager() == null) {
            return;
        }
        View snapView = snapHelper.findSnapView(getLayoutManager());
        int position = snapView == null ? NO_POSITION : getChildAdapterPosition(snapView);
        if (position != NO_POSITION && position != currentItem) {
            currentItem = position;
            notifyCurrentItemChanged();
        }
    }

    private void notifyCurrentItemChanged() {
        ViewHolder holder = findViewHolderForAdapterPosition(currentItem);
        for (OnItemChangedListener listener : onItemChangedListeners) {
            listener.onCurrentItemChanged(holder, currentItem);
        }
    }

    private void applyItemTransformation() {
        if (itemTransformer == null) {
            return;
        }
        float center = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float position = ((child.getLeft() + child.getRight()) / 2f - center) / Math.max(1, child.getWidth());
            itemTransformer.transformItem(child, Math.max(-1f, Math.min(1f, position)));
        }
    }
}
