/*
 * Draws one divider below the last attached RecyclerView child, or below the second-to-last when
 * an empty trailing row is flagged. Nothing is drawn in lite mode, or when that child has the id
 * recycler_container. The target is the last attached view, not necessarily the last adapter item.
 */
package ru.taltavia.faktura.multibank.ui.inner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class LastDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    /**
     * Defaults to false until setHasEmptyRow is called.
     */
    private boolean hasEmptyRow;

    public LastDividerDecoration(Context context) {
        this.divider = ContextCompat.getDrawable(context, R.drawable.divider);
    }

    public LastDividerDecoration(Context context, @DrawableRes int id){
        this.divider = ContextCompat.getDrawable(context, id);
    }

    public void setHasEmptyRow(boolean hasEmptyRow) {
        this.hasEmptyRow = hasEmptyRow;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawVertical(c, parent);
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        int emptyRowOffset = hasEmptyRow ? 1 : 0;
        // With hasEmptyRow true this is 2, so among 5 attached children the one at index 3 gets
        // the line.
        int lastElementIndex = 1 + emptyRowOffset;
        // Too few attached children to reach the target row means there is nothing to draw.
        if (parent.getChildCount() < lastElementIndex || FakturaApp.isLiteMode()) {
            return;
        }
        View child = parent.getChildAt(parent.getChildCount() - lastElementIndex);
        if (child != null && child.getId() != R.id.recycler_container) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
