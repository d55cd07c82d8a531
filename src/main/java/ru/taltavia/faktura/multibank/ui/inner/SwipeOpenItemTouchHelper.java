package ru.taltavia.faktura.multibank.ui.inner;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.animation.AnimUtils;

/**
 * Открывает свайпом скрытые действия у строк списка ({@link SwipeOpenViewHolder}): строка сдвигается
 * пальцем и при отпускании доводится до открытого или закрытого положения. Открытой может быть только
 * одна строка; она закрывается при прокрутке списка и при касании другой строки.
 */
public class SwipeOpenItemTouchHelper extends RecyclerView.OnScrollListener
        implements RecyclerView.OnItemTouchListener, RecyclerView.OnChildAttachStateChangeListener {

    private static final String OPENED_POSITION_KEY = "swipe_opened_position";
    private static final String OPENED_TRANSLATION_KEY = "swipe_opened_translation";

    private final RecyclerView recyclerView;
    private final int touchSlop;

    private SwipeOpenViewHolder touched;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startTranslation;

    private int openedPosition = RecyclerView.NO_POSITION;
    private float openedTranslation;

    /**
     * Подключает свайп строк к списку (заменяя подключённый ранее) и восстанавливает открытую строку.
     */
    public static SwipeOpenItemTouchHelper createOperationActionsHelper(RecyclerView recyclerView, Bundle savedInstanceState) {
        SwipeOpenItemTouchHelper old = (SwipeOpenItemTouchHelper) recyclerView.getTag(R.id.swipeable_content);
        if (old != null) {
            old.detach();
        }
        SwipeOpenItemTouchHelper helper = new SwipeOpenItemTouchHelper(recyclerView);
        if (savedInstanceState != null) {
            helper.openedPosition = savedInstanceState.getInt(OPENED_POSITION_KEY, RecyclerView.NO_POSITION);
            helper.openedTranslation = savedInstanceState.getFloat(OPENED_TRANSLATION_KEY);
        }
        recyclerView.setTag(R.id.swipeable_content, helper);
        recyclerView.addOnItemTouchListener(helper);
        recyclerView.addOnScrollListener(helper);
        recyclerView.addOnChildAttachStateChangeListener(helper);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            helper.onChildViewAttachedToWindow(recyclerView.getChildAt(i));
        }
        return helper;
    }

    private SwipeOpenItemTouchHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(OPENED_POSITION_KEY, openedPosition);
        outState.putFloat(OPENED_TRANSLATION_KEY, openedTranslation);
    }

    private void detach() {
        closeOpened();
        recyclerView.removeOnItemTouchListener(this);
        recyclerView.removeOnScrollListener(this);
        recyclerView.removeOnChildAttachStateChangeListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getX();
                downY = e.getY();
                touched = findSwipeHolder(downX, downY);
                if (touched == null || touched.getViewHolder().getAbsoluteAdapterPosition() != openedPosition) {
                    closeOpened();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touched != null && !dragging) {
                    float dx = Math.abs(e.getX() - downX);
                    float dy = Math.abs(e.getY() - downY);
                    if (dx > touchSlop && dx > dy) {
                        startDrag(e);
                    } else if (dy > touchSlop) {
                        touched = null;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touched = null;
                break;
        }
        return dragging;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (!dragging) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float translation = startTranslation + e.getX() - downX;
                translation = Math.max(-touched.getEndHiddenViewSize(), Math.min(touched.getStartHiddenViewSize(), translation));
                touched.getSwipeView().setTranslationX(translation);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                settle(touched);
                dragging = false;
                touched = null;
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // вложенные view сами решают, отдавать ли касания; состояние перетаскивания не меняется
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            closeOpened();
        }
    }

    /**
     * Переиспользуемые строки приводятся в положение, сохранённое для их позиции.
     */
    @Override
    public void onChildViewAttachedToWindow(@NonNull View view) {
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
        if (!(holder instanceof SwipeOpenViewHolder)) {
            return;
        }
        SwipeOpenViewHolder swipeHolder = (SwipeOpenViewHolder) holder;
        View swipeView = swipeHolder.getSwipeView();
        swipeView.animate().cancel();
        if (openedPosition != RecyclerView.NO_POSITION && holder.getAbsoluteAdapterPosition() == openedPosition) {
            swipeHolder.notifyStartOpening();
            swipeView.setTranslationX(openedTranslation);
        } else {
            swipeView.setTranslationX(0);
            swipeHolder.notifyEndClosing();
        }
    }

    @Override
    public void onChildViewDetachedFromWindow(@NonNull View view) {
        // положение строки восстанавливается при следующем подключении
    }

    private SwipeOpenViewHolder findSwipeHolder(float x, float y) {
        View child = recyclerView.findChildViewUnder(x, y);
        RecyclerView.ViewHolder holder = child == null ? null : recyclerView.getChildViewHolder(child);
        if (holder instanceof SwipeOpenViewHolder) {
            SwipeOpenViewHolder swipeHolder = (SwipeOpenViewHolder) holder;
            if (swipeHolder.getStartHiddenViewSize() > 0 || swipeHolder.getEndHiddenViewSize() > 0) {
                return swipeHolder;
            }
        }
        return null;
    }

    private void startDrag(MotionEvent e) {
        dragging = true;
        downX = e.getX();
        View swipeView = touched.getSwipeView();
        swipeView.animate().cancel();
        startTranslation = swipeView.getTranslationX();
        if (startTranslation == 0) {
            touched.notifyStartOpening();
        }
        if (recyclerView.getParent() != null) {
            recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Доводит отпущенную строку: открывает, если она сдвинута больше чем на половину скрытых действий.
     */
    private void settle(SwipeOpenViewHolder holder) {
        float translation = holder.getSwipeView().getTranslationX();
        float end = holder.getEndHiddenViewSize();
        float start = holder.getStartHiddenViewSize();
        float target = translation < 0 && -translation > end / 2 ? -end
                : translation > 0 && translation > start / 2 ? start : 0;
        int position = holder.getViewHolder().getAbsoluteAdapterPosition();
        if (target != 0) {
            openedPosition = position;
            openedTranslation = target;
        } else if (position == openedPosition) {
            openedPosition = RecyclerView.NO_POSITION;
        }
        animateTo(holder, target);
    }

    private void closeOpened() {
        if (openedPosition == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(openedPosition);
        openedPosition = RecyclerView.NO_POSITION;
        if (holder instanceof SwipeOpenViewHolder) {
            animateTo((SwipeOpenViewHolder) holder, 0);
        }
    }

    private static void animateTo(SwipeOpenViewHolder holder, float translation) {
        holder.getSwipeView().animate()
                .translationX(translation)
                .setDuration(AnimUtils.SHORT_DURATION)
                .withEndAction(translation == 0 ? holder::notifyEndClosing : null);
    }
}
