/*
 * Interface a view holder implements to expose its swipe view, its RecyclerView.ViewHolder, two
 * hidden-view sizes as floats, and two notification callbacks.
 */
package ru.taltavia.faktura.multibank.ui.inner;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface SwipeOpenViewHolder {

    View getSwipeView();

    RecyclerView.ViewHolder getViewHolder();

    float getStartHiddenViewSize();

    float getEndHiddenViewSize();

    void notifyStartOpening();

    void notifyEndClosing();
}
