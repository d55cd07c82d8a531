/*
 * Scroll view that leaves extra room below a child it scrolls into view, such as a focused field.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

import ru.taltavia.faktura.multibank.util.Metrics;

public class ExtendScrollView extends ScrollView {

    public ExtendScrollView(final Context context) {
        super(context);
    }

    public ExtendScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * ScrollView calls this when a child rectangle must be brought on screen; the passed Rect is
     * changed in place before the platform computes the scroll distance.
     */
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(final Rect rect) {
        // увеличиваем высоту прямоугольника на 65 dp чтобы он не упирался нижней кромкой
        rect.bottom = rect.bottom + Metrics.dpToPx(65);
        return super.computeScrollDeltaToGetChildRectOnScreen(rect);
    }
}
