package ru.taltavia.faktura.multibank.ui.inner;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import ru.taltavia.faktura.multibank.R;

/**
 * Поведение прокручиваемого содержимого экрана с шапкой ({@code R.id.frame}) под тулбаром
 * ({@code R.id.fake_toolbar}): содержимое располагается под шапкой и при прокрутке вверх наезжает на неё,
 * пока не упрётся в тулбар; при прокрутке вниз до начала содержимого шапка снова открывается.
 * Скрытый вначале тулбар проявляется по мере того, как содержимое закрывает шапку.
 */
public class ToolbarAppearBehavior extends CoordinatorLayout.Behavior<View> {

    private final boolean hideToolbar;
    private View fakeToolbar;
    private View frame;
    private int toolbarHeight;
    private int offset;
    private int range;

    /**
     * @param hideToolbar true - тулбар прозрачен, пока шапка открыта, и проявляется при её закрытии;
     *                    false - тулбар виден всегда
     */
    public ToolbarAppearBehavior(boolean hideToolbar) {
        this.hideToolbar = hideToolbar;
    }

    /**
     * @param root          разметка экрана с тулбаром и шапкой
     * @param toolbarHeight высота тулбара вместе со статус-баром
     */
    public void initToolbar(View root, int toolbarHeight) {
        this.toolbarHeight = toolbarHeight;
        fakeToolbar = root.findViewById(R.id.fake_toolbar);
        frame = root.findViewById(R.id.frame);
        fakeToolbar.getLayoutParams().height = toolbarHeight;
        if (hideToolbar) {
            fakeToolbar.setAlpha(0f);
        }
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        return dependency == frame;
    }

    @Override
    public boolean onMeasureChild(@NonNull CoordinatorLayout parent, @NonNull View child, int parentWidthMeasureSpec,
                                  int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        int height = View.MeasureSpec.getSize(parentHeightMeasureSpec) - toolbarHeight;
        parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed,
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY), heightUsed);
        return true;
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull View child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
        int top = frame == null ? toolbarHeight : frame.getBottom();
        child.offsetTopAndBottom(top - child.getTop());
        range = Math.max(0, top - toolbarHeight);
        offset = Math.min(offset, range);
        applyOffset(child);
        return true;
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View directTargetChild,
                                       @NonNull View target, int axes, int type) {
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    /**
     * Прокрутка вверх сначала закрывает шапку, потом прокручивает содержимое.
     */
    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View target,
                                  int dx, int dy, @NonNull int[] consumed, int type) {
        if (dy > 0 && offset < range) {
            int delta = Math.min(dy, range - offset);
            offset += delta;
            consumed[1] += delta;
            applyOffset(child);
        }
    }

    /**
     * Прокрутка вниз, не израсходованная содержимым (оно уже в начале), открывает шапку.
     */
    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type,
                               @NonNull int[] consumed) {
        if (dyUnconsumed < 0 && offset > 0) {
            int delta = Math.min(-dyUnconsumed, offset);
            offset -= delta;
            consumed[1] -= delta;
            applyOffset(child);
        }
    }

    private void applyOffset(View child) {
        child.setTranslationY(-offset);
        if (hideToolbar && fakeToolbar != null) {
            fakeToolbar.setAlpha(range == 0 ? 1f : (float) offset / range);
        }
    }
}
