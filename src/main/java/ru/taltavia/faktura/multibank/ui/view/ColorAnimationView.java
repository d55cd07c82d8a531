/*
 * Tints the view's background according to how far a ViewPager has scrolled. setViewPager
 * registers an inner page listener and builds an ARGB ObjectAnimator on "backgroundColor". The
 * animator is never started; instead, onPageScrolled turns the page position plus the scroll
 * offset into a play time and seeks to it, and each update invalidates the view. The same listener
 * moves an optional page indicator and shows or hides optional previous/next buttons when a page
 * is selected. It also sets userScrollChange when a drag turns into settling.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.viewpager.widget.ViewPager;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class ColorAnimationView extends View implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Full animator length in milliseconds; the whole page range is scaled onto 0..DURATION.
     */
    private static final int DURATION = 3000;
    /**
     * Palette colors are read once, when the class loads. The default animation runs ONE..FIVE and
     * then back to ONE, so the end of the range blends back into the first color.
     */
    private static final int ONE = UiUtils.getColor(R.color.hce_color_0);
    private static final int TWO = UiUtils.getColor(R.color.hce_color_1);
    private static final int THREE = UiUtils.getColor(R.color.hce_color_2);
    private static final int FOUR = UiUtils.getColor(R.color.hce_color_3);
    private static final int FIVE = UiUtils.getColor(R.color.hce_color_4);
    private ValueAnimator colorAnim;
    /**
     * Set to true only by the listener and cleared only through the setter.
     */
    private boolean userScrollChange = false;
    private PageChangeListener mPageChangeListener = new PageChangeListener();

    public ColorAnimationView(Context context) {
        this(context, null, 0);
    }

    public ColorAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The pager must already have an adapter. viewPagerChildCount must be positive, because
     * onPageScrolled takes the position modulo it and divides by it. An empty rgbArray selects the
     * default five-color palette.
     */
    public void setViewPager(ViewPager pager, int viewPagerChildCount, int... rgbArray) {
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mPageChangeListener.setViewPagerChildCount(viewPagerChildCount);
        pager.addOnPageChangeListener(mPageChangeListener);
        if (rgbArray.length == 0) {
            createDefaultAnimation();
        } else {
            // createAnimation keeps an animator that already exists, so a later call with other
            // colors changes nothing. createDefaultAnimation, by contrast, always replaces the
            // animator.
            createAnimation(rgbArray);
        }
    }

    public void setIndicator(CirclePageIndicator circlePageIndicator) {
        mPageChangeListener.setIndicator(circlePageIndicator);
    }

    public void setButtons(View previous, View next) {
        mPageChangeListener.setButtons(previous, next);
    }

    /**
     * The animator is used as a color lookup: setting the play time applies the interpolated color
     * without running the animation. If no animator exists yet, the default one is built first.
     */
    private void seek(long playTime) {
        if (colorAnim == null) {
            createDefaultAnimation();
        }
        colorAnim.setCurrentPlayTime(playTime);
    }

    /**
     * No interpolator is set here, so custom colors use the animator's default easing rather than
     * the linear timing of the default palette.
     */
    private void createAnimation(int... rgbArray) {
        if (colorAnim == null) {
            colorAnim = ObjectAnimator.ofInt(
                    this, "backgroundColor", rgbArray
            );
            colorAnim.setEvaluator(new ArgbEvaluator());
            colorAnim.setDuration(DURATION);
            colorAnim.addUpdateListener(this);
        }
    }

    private void createDefaultAnimation() {
        colorAnim = ObjectAnimator.ofInt(
                this, "backgroundColor", ONE, TWO, THREE, FOUR, FIVE, ONE
        );
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.setDuration(DURATION);
        colorAnim.setInterpolator(new LinearInterpolator());
        colorAnim.addUpdateListener(this);
    }

    @Override public void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
    }

    public boolean isUserScrollChange() {
        return userScrollChange;
    }

    public void setUserScrollChange(boolean userScrollChange) {
        this.userScrollChange = userScrollChange;
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        private View previous;
        private View next;
        private int previousState;
        private int viewPagerChildCount;
        private CirclePageIndicator indicator;

        public void setViewPagerChildCount(int viewPagerChildCount) {
            this.viewPagerChildCount = viewPagerChildCount;
        }

        public void setButtons(View previous, View next) {
            this.previous = previous;
            this.next = next;
        }

        public void setIndicator(CirclePageIndicator indicator) {
            this.indicator = indicator;
        }

        /**
         * Example with 5 pages, position 2 and offset 0.5: index is 2, the offset becomes 2.5, and
         * 2.5 / 5 * 3000 gives 1500 ms. With the default six keyframes and linear timing, that is
         * midway between THREE and FOUR.
         */
        @Override public void onPageScrolled(int position, float positionOffset, int dstOffset) {
            int index = position % viewPagerChildCount;
            positionOffset += index;
            int scaledPosition = (int) (positionOffset / viewPagerChildCount * DURATION);
            seek(scaledPosition);
        }


        @Override public void onPageSelected(int position) {
            if (indicator != null) {
                indicator.setCurrentItem(position);
            }
            // The buttons are changed only when both were supplied. With a single page, position 0
            // matches the first branch, so next stays visible.
            if (previous != null && next != null) {
                if (position == 0) {
                    previous.setVisibility(View.GONE);
                    next.setVisibility(View.VISIBLE);
                } else if (position == viewPagerChildCount - 1) {
                    previous.setVisibility(View.VISIBLE);
                    next.setVisibility(View.GONE);
                } else {
                    previous.setVisibility(View.VISIBLE);
                    next.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * A move from DRAGGING straight to SETTLING means the user released a drag or fling, as
         * opposed to a programmatic page change.
         */
        @Override public void onPageScrollStateChanged(int state) {
            if (previousState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
                userScrollChange = true;
            }
            previousState = state;
        }
    }
}
