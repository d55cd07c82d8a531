/*
 * Extends the pull-to-refresh layout in two ways: it can block touches while a refresh runs, and
 * it can scale the progress circle. The constructor records the parent's default end offset and
 * circle diameter before reading the custom attributes, and setProgressViewScale uses them. On
 * every measure pass, onMeasure sets the circle's starting top to half or all of its diameter
 * above the top, depending on whether it is scaled.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.taltavia.faktura.multibank.R;

public class SwipeRefreshExtendLayout extends SwipeRefreshLayout {
    /**
     * Read from the parent right after the super constructor; it is the base for the end target
     * computed in setProgressViewScale.
     */
    private int defaultEndOffset;
    private int circleDiameter;

    private boolean disableTouchWhenRefreshing;
    private boolean progressViewScale;

    public SwipeRefreshExtendLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshExtendLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultEndOffset = getProgressViewEndOffset();
        circleDiameter = getProgressCircleDiameter();
        setAttributes(context, attrs);
    }

    /**
     * Установка кастомных атрибутов
     */
    private void setAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeRefreshExtendLayout);
        // If attrs is null this method returns early, so disableTouchWhenRefreshing stays false
        // rather than taking this default of true.
        disableTouchWhenRefreshing = a.getBoolean(0, true);
        progressViewScale = a.getBoolean(1, false);
        a.recycle();
    }

    /**
     * При true индикатор масштабируется, а его конечная позиция сдвигается на половину диаметра
     *
     * @param progressViewScale true/false
     */
    public void setProgressViewScale(boolean progressViewScale) {
        this.progressViewScale = progressViewScale;
        // When scaling, the end target moves up by half the diameter; for example, an offset of 64
        // and a diameter of 40 give 44.
        setProgressViewEndTarget(this.progressViewScale, defaultEndOffset - (this.progressViewScale ? circleDiameter / 2 : 0));
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Overwrites the parent's protected field after every measure pass: -diameter/2 when
        // scaled, otherwise -diameter.
        mOriginalOffsetTop = progressViewScale ? -circleDiameter/2 : -circleDiameter;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true intercepts every touch, so child views receive none while a refresh runs.
        return (disableTouchWhenRefreshing && isRefreshing()) || super.onInterceptTouchEvent(event);
    }
}
