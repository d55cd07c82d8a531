/*
 * Scrolling-view behavior that reacts to every move of an AppBarLayout dependency. It sets the
 * background alpha of the view with id alpha inside the app bar: fully transparent while the bar's
 * bottom is at or beyond its total scroll range, and rising to opaque as the bottom approaches
 * zero. It then lets the base behavior position the scrolling child.
 */
package ru.taltavia.faktura.multibank.ui.inner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import ru.taltavia.faktura.multibank.R;

/**
 * Меняет прозрачность фона у view с id {@link ru.taltavia.faktura.multibank.R.id#alpha}
 * в зависимости от положения {@link AppBarLayout}.
 */
public class AlphaParallaxBehavior extends AppBarLayout.ScrollingViewBehavior {

    public AlphaParallaxBehavior() {
    }

    public AlphaParallaxBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            // The bar's bottom edge in parent coordinates; it shrinks as the bar scrolls up.
            final float y = getCurrentScrollValue(dependency);
            final float offsetRange = getTotalScrollRange(dependency);
            // The ratio is clamped to 0..1 before inverting. With a range of 300 and a bottom of
            // 150, the ratio is 0.5 and the alpha is 127.5, truncated to 127. A bottom of 0 gives
            // 255.
            final float alphaValue = 255f * (1 - Math.min(1f, Math.max(0f, y / offsetRange)));
            // Searched inside the app bar, not the scrolling child, so the app bar layout must
            // contain a view with this id that has a background.
            View alphaView = dependency.findViewById(R.id.alpha);
            alphaView.getBackground().setAlpha((int) alphaValue);

            super.onDependentViewChanged(parent, child, dependency);
        }
        return false;
    }

    private int getCurrentScrollValue(View appBarLayout) {
        return appBarLayout.getBottom();
    }

    /**
     * Callers must pass an AppBarLayout; onDependentViewChanged checks this before calling.
     */
    private float getTotalScrollRange(View appBarLayout) {
        return ((AppBarLayout) appBarLayout).getTotalScrollRange();
    }
}
