/*
 * GridView that can either grow to the full height of all its rows or collapse to the height of
 * one cell. In expanded mode, onMeasure measures against a very large AT_MOST bound and copies the
 * result into the layout params. setExpanded switches between that measured height and the cached
 * cell height, then requests layout.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

import ru.taltavia.faktura.multibank.util.Metrics;

public class ScrollableGridView extends GridView {

    private boolean expanded = true;
    private int cellHeight;

    public ScrollableGridView(Context context) {
        super(context);
    }

    public ScrollableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Number of columns that fit across the screen width minus the horizontal padding; for
     * example, (1080 − 40) / 200 gives 5.
     */
    public int getNumInRow() {
        int columnWidth = getRequestedColumnWidth();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int padding = getPaddingRight() + getPaddingLeft();
        return (screenWidth - padding) / columnWidth;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean isExpanded) {
        expanded = isExpanded;
        // Expanding reuses the last measured height, and the layout params must already exist, so
        // the view has to be attached to a parent.
        getLayoutParams().height = isExpanded ? getMeasuredHeight() : getCellHeight();
        requestLayout();
    }

    public int getCellHeight() {
        // Zero marks the cache as not yet filled, so if Metrics returns zero it is asked again on
        // every call.
        if (cellHeight == 0) {
            cellHeight = Metrics.getTemplateHeight(getContext());
        }
        return cellHeight;
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isExpanded()) {
            // The large AT_MOST bound lets GridView measure every row instead of fitting its
            // parent, and writing the height into the params makes the parent lay out that full
            // height.
            int measureSpec = MeasureSpec.makeMeasureSpec(0xFFFFFF, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, measureSpec);
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
