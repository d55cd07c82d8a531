/*
 * Helpers that animate a View's alpha, rotation, height and top margin using view animations and
 * an ObjectAnimator. Fade and height-resize calls mark the view through its tag while they run, so
 * a repeated call of the same kind is ignored until the last frame clears the tag. Durations come
 * from the platform's short, medium and long animation times, and the resize helpers can report
 * completion through Callback.
 */
package ru.taltavia.faktura.multibank.ui.animation;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import ru.taltavia.faktura.multibank.util.FakturaApp;

public class AnimUtils {

    /**
     * Tag markers stored on a view while a fade runs; they differ from RUNNING, so a running fade
     * does not block a height resize, and a resize does not block a fade.
     */
    private static final int FADE_IN = 100;
    private static final int FADE_OUT = 200;

    private static final int RUNNING = 10;

    public static final float DOWN_ANGLE = 0f;
    public static final float UP_ANGLE = 180f;

    /**
     * These are read once, when AnimUtils is first loaded, through FakturaApp.getAppContext(), so
     * that context must be reachable before any member here is used.
     */
    public static final long SHORT_DURATION = FakturaApp.getAppContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    public static final long MEDIUM_DURATION = FakturaApp.getAppContext().getResources().getInteger(android.R.integer.config_mediumAnimTime);
    public static final long LONG_DURATION = FakturaApp.getAppContext().getResources().getInteger(android.R.integer.config_longAnimTime);

    public static void appearWithAnimationAlpha(final View view) {
        view.setAlpha(0.f);
        fade(view, false, false, MEDIUM_DURATION);
    }

    public static void fade(final View view, final boolean fadeOut) {
        fade(view, fadeOut, false, SHORT_DURATION);
    }

    public static void fade(final View view, final boolean fadeOut, final boolean changeVisibility, final long duration) {
        // A fade in the direction already marked on the view is skipped; a fade in the opposite
        // direction replaces it and starts from the current alpha.
        final int ANIMATION = fadeOut ? FADE_OUT : FADE_IN;
        if (view.getTag() != null && view.getTag().equals(ANIMATION)) {
            return;
        }
        final float currentAlpha = view.getAlpha();
        // This is the distance from the current alpha to the end value: fading in from 0.3 gives
        // diff 0.7, so halfway through, alpha is 0.3 + 0.7 × 0.5 = 0.65.
        final float diff = (fadeOut ? 0.f : 1.f) - currentAlpha;
        if (changeVisibility) {
            view.setVisibility(View.VISIBLE);
        }
        final Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.setAlpha(currentAlpha + diff * interpolatedTime);
                // On the last frame the marker is cleared and, if asked, the view becomes GONE
                // after a fade-out or stays VISIBLE after a fade-in.
                if (interpolatedTime == 1f) {
                    view.setTag(null);
                    if (changeVisibility) {
                        view.setVisibility(fadeOut ? View.GONE : View.VISIBLE);
                    }
                }
            }
        };
        a.setDuration(duration);
        view.startAnimation(a);
        view.setTag(ANIMATION);
    }

    public static void rotate(final View view, final boolean to_up) {
        rotate(view, to_up, MEDIUM_DURATION);
    }

    public static void rotate(final View view, final boolean to_up, long duration) {
        // The rotation starts from a fixed angle, 0 to 180 when turning up and 180 to 0 when
        // turning down, whatever the view's current rotation is.
        final float from = to_up ? DOWN_ANGLE : UP_ANGLE;
        final float to = to_up ? UP_ANGLE : DOWN_ANGLE;
        final ObjectAnimator rotate = ObjectAnimator.ofFloat(view, "rotation", from, to);
        rotate.setDuration(duration).start();
    }

    public static void resizeHeight(final View view, final int targetHeight, final Callback callback) {
        // The last measured height is used as the start, so the view should already have been
        // measured.
        final int currentHeight = view.getMeasuredHeight();
        resizeHeight(view, currentHeight, targetHeight, callback);
    }

    public static void resizeHeight(final View view, final int currentHeight, final int targetHeight, final Callback callback) {
        // While a resize marked RUNNING is in progress, further requests are dropped, not queued.
        if (view.getTag() != null && view.getTag().equals(RUNNING)) {
            return;
        }
        view.setTag(RUNNING);
        view.startAnimation(getResizeHeightAnimation(view, currentHeight, targetHeight, MEDIUM_DURATION, callback));
    }

    public static Animation getResizeHeightAnimation(final View view, final int currentHeight, final int toHeight, long duration, Callback callback) {
        int targetHeight;
        // For WRAP_CONTENT or MATCH_PARENT the end height is found by measuring the view; any
        // other value is taken as a pixel height.
        if (toHeight == ViewGroup.LayoutParams.WRAP_CONTENT || toHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
            view.measure(ViewGroup.LayoutParams.MATCH_PARENT, toHeight);
            targetHeight = view.getMeasuredHeight();
        } else {
            targetHeight = toHeight;
        }
        final int diff = targetHeight - currentHeight;

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The height is interpolated linearly: from 100 to 300 px, diff is 200, so at time
                // 0.25 the height is 100 + 50 = 150.
                view.getLayoutParams().height = currentHeight + (int) (diff * interpolatedTime);
                view.requestLayout();
                // On the final frame the layout height is set to the requested value itself, so a
                // WRAP_CONTENT or MATCH_PARENT target stays as that constant, and the callback is
                // posted to run after the current frame.
                if (interpolatedTime == 1f && view.getTag() != null) {
                    view.getLayoutParams().height = toHeight;
                    view.setTag(null);
                    if (callback != null) {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onAnimationEnd();
                            }
                        });
                    }
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(duration);
        return a;

    }

    public static Animation getResizeMarginTop(final View view, final int from, final int to, long duration, final Callback callback) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Returns null when the view's layout params carry no margins, so callers must check the
        // result before starting it.
        if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
            return null;
        }
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
        // The start margin is applied at once, before the animation is started.
        params.topMargin = from;
        final int diff = to - from;

        final Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                params.topMargin = from + (int) (diff * interpolatedTime);
                view.requestLayout();
                // Unlike the height resize, this calls the callback directly inside the final
                // frame and uses no tag, so overlapping calls are not filtered.
                if (interpolatedTime == 1f){
                    params.topMargin = to;
                    if (callback!=null){
                        callback.onAnimationEnd();
                    }
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(duration);
        return a;
    }


    public interface Callback {
        void onAnimationEnd();
    }

}
