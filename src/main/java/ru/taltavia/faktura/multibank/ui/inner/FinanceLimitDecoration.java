/*
 * Overlays the inflated limit_sum view on the rows of collapsed CommonLimitHolder items, so the
 * shared limit is drawn once, centred among the cards that share it. For each collapsed holder, it
 * finds the middle slot or slots of the count the adapter returns with true. It draws only if the
 * holder's own count, returned with false, hits one of those slots. The overlay is drawn in
 * onDrawOver, so it sits above the item content.
 */
package ru.taltavia.faktura.multibank.ui.inner;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.ui.adapter.AbstractFinancesAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.FinancesAdapter;

/**
 * Декорация, рисует сумму общего лимита посередине видимых нераскрытых элементов карт с этим лимитом.
 */
public class FinanceLimitDecoration extends RecyclerView.ItemDecoration {

    private View limitSum;

    public FinanceLimitDecoration(Context context) {
        if (context != null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            limitSum = layoutInflater.inflate(R.layout.limit_sum, null);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // If the constructor got a null context, limitSum is null and the loop is skipped
        // entirely.
        final int childCount = limitSum == null? 0 : parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
            if (viewHolder instanceof FinancesAdapter.CommonLimitHolder) {
                FinancesAdapter.CommonLimitHolder limitHolder = (FinancesAdapter.CommonLimitHolder) viewHolder;
                if (limitHolder.isOpen()) {
                    continue;
                }
                AbstractFinancesAdapter adapter = (AbstractFinancesAdapter) parent.getAdapter();
                Card card = limitHolder.getCard();
                int indent = adapter.getVisibleCardCountInLimit(card, true);
                int[] offers;

                // Odd counts have one middle slot: 5 gives {2}. Even counts have two: 4 gives {1,
                // 2}. The array is always ascending, which binarySearch requires.
                if (indent % 2 == 0) {
                    offers = new int[]{indent / 2 - 1, indent / 2};
                } else {
                    offers = new int[]{indent / 2};
                }

                int search = Arrays.binarySearch(offers, adapter.getVisibleCardCountInLimit(card, false));
                if (search >= 0) {
                    int offset = -1;
                    // For one middle slot, the overlay covers just this row.
                    if (offers.length == 1) {
                        offset = child.getBottom();
                    } else if (search == 0) {
                        // For the first of two middle slots, the overlay spans this row and the
                        // next. It is skipped when the next visible item is an open limit holder.
                        View nextChild = parent.getChildAt(i + 1);
                        if (nextChild != null) {
                            RecyclerView.ViewHolder nextViewHolder = parent.getChildViewHolder(nextChild);
                            if (nextViewHolder instanceof FinancesAdapter.CommonLimitHolder && ((FinancesAdapter.CommonLimitHolder) nextViewHolder).isOpen()) {
                                continue;
                            }
                        }

                        // Extends the bottom by one row height: with top 100 and bottom 160 the
                        // offset is 220, a height of 120. A match on the second slot leaves the
                        // offset at -1, so the pair is drawn only once.
                        offset = 2 * child.getBottom() - child.getTop();
                    }

                    if (offset != -1) {
                        limitHolder.setSum(limitSum);
                        // Zero specs mean UNSPECIFIED; layout below then sets the actual bounds.
                        limitSum.measure(0, 0);
                        limitSum.layout(child.getLeft(), child.getTop(), child.getRight(), offset);
                        c.save();
                        // The view is laid out at parent coordinates but draws from its own
                        // origin, so the canvas is moved to the child's corner. save/restore keeps
                        // the shift from leaking into later drawing.
                        c.translate(child.getLeft(), child.getTop());
                        limitSum.draw(c);
                        c.restore();
                    }
                }
            }
        }
    }
}
