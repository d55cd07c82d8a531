/*
 * Adds a bottom gap and draws a divider in it for each RecyclerView item whose adapter position is
 * not in the adapter's noNeedOffset set. getItemOffsets and drawVertical share isDecorated, so
 * gaps and lines always match. The parent's adapter must be an AbstractFinancesAdapter, or the
 * cast in isDecorated fails.
 */
package ru.taltavia.faktura.multibank.ui.inner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.adapter.AbstractFinancesAdapter;
import ru.taltavia.faktura.multibank.util.Metrics;

public class FinanceDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Gap added under each decorated item; the divider is drawn inside this gap.
     */
    private static final int BOTTOM_OFFSET = Metrics.ITEM_INDENT;

    private Drawable mDivider;

    public FinanceDividerDecoration(Context context) {
        mDivider = ContextCompat.getDrawable(context, R.drawable.divider);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isDecorated(view, parent)) {
            // Adds to the offset rather than replacing it, so offsets from other decorations are
            // kept.
            outRect.bottom += BOTTOM_OFFSET;
        }
    }

    private boolean isDecorated(View view, RecyclerView parent) {
        // May be NO_POSITION (-1) for a view that is being removed; such a view is decorated
        // unless -1 is in the set.
        int position = parent.getChildAdapterPosition(view);
        return !((AbstractFinancesAdapter) parent.getAdapter()).noNeedOffset.contains(position);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawVertical(c, parent);
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (isDecorated(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // If the drawable's intrinsic height exceeds BOTTOM_OFFSET, the line extends past
                // the gap into the next item's area.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }
}
