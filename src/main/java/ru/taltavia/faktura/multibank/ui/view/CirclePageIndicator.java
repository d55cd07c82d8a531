package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * Индикатор страниц кружками, кружок текущей страницы закрашен. Следит за {@link ViewPager}
 * (в том числе зацикленным, где страниц больше, чем кружков) или показывает заданные
 * {@link #setCount(int)} и {@link #setCurrentItem(int)}.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private static final int RADIUS = Metrics.dpToPx(3);
    private static final int GAP = Metrics.dpToPx(8);

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private boolean loop;
    private int count;
    private int currentItem;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pagePaint.setColor(UiUtils.DIVIDER_COLOR);
        fillPaint.setColor(UiUtils.ACCENT_COLOR);
    }

    public void setCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    public void setCurrentItem(int item) {
        currentItem = item;
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view) {
        setViewPager(view, view.getCurrentItem());
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        attach(view, false);
        notifyDataSetChanged();
        setCurrentItem(initialPosition);
    }

    /**
     * @param view  зацикленный ViewPager: страница position показывает элемент position % count
     * @param count количество элементов
     */
    public void setLoopViewPager(ViewPager view, int count) {
        attach(view, true);
        setCount(count);
        setCurrentItem(count == 0 ? 0 : view.getCurrentItem() % count);
    }

    @Override
    public void notifyDataSetChanged() {
        PagerAdapter adapter = viewPager == null || loop ? null : viewPager.getAdapter();
        if (adapter != null) {
            setCount(adapter.getCount());
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private void attach(ViewPager view, boolean loop) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        this.loop = loop;
        view.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(count == 0 ? 0 : position % count);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + (count == 0 ? 0 : count * 2 * RADIUS + (count - 1) * GAP);
        int height = getPaddingTop() + getPaddingBottom() + 2 * RADIUS;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count == 0) {
            return;
        }
        int contentWidth = count * 2 * RADIUS + (count - 1) * GAP;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2f + RADIUS;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(cx, cy, RADIUS, i == currentItem ? fillPaint : pagePaint);
            cx += 2 * RADIUS + GAP;
        }
    }
}
