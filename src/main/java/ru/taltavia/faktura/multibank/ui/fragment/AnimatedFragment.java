/*
 * Records where an anchor view sits on screen into the fragment's arguments, then uses that
 * rectangle to animate the fragment in and out. generateArgs must run on the anchor before any of
 * the animation methods, because all of them read LEFT_X, TOP_Y, VIEW_WIDTH and VIEW_HEIGHT back
 * from getArguments(). Subclasses inflate their own view, while onCreateView here only captures
 * the container height used as the expanded size. onOpen and onClose are empty hooks; onOpen fires
 * from onActivityCreated, and subclasses choose either the circular reveal pair or the expand
 * pair.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationSet;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.animation.AnimUtils;
import ru.taltavia.faktura.multibank.ui.animation.FragmentAnimation;
import ru.taltavia.faktura.multibank.ui.view.FakturaToolbar;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.UiUtils;

public abstract class AnimatedFragment extends BaseFragment implements FragmentAnimation {

    private static final String LEFT_X = "left_x_view_anchor";
    private static final String TOP_Y = "top_y_view_anchor";
    private static final String VIEW_HEIGHT = "view_height";
    private static final String VIEW_WIDTH = "view_width";

    /**
     * Full height the expand animations grow to and shrink from, captured in onCreateView.
     */
    private int mContainerHeight;

    /**
     * Reuses any existing arguments bundle so earlier arguments survive alongside the anchor
     * values.
     */
    protected void generateArgs(View viewAnchor) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            setArguments(bundle = new Bundle());
        }
        // сохранение параметров экрана

        int[] location = new int[2];
        viewAnchor.getLocationOnScreen(location);
        bundle.putInt(LEFT_X, location[0]);
        int y = location[1];

        BaseActivity activity = (BaseActivity) UiUtils.getActivity(viewAnchor.getContext());
        FakturaToolbar toolbar = activity == null ? null : activity.getToolbar();
        if (toolbar != null) {
            toolbar.getLocationOnScreen(location);
            // Makes TOP_Y relative to the toolbar's bottom edge rather than the screen. For
            // example, an anchor at screen y 500 under a toolbar at y 60 with height 140 is stored
            // as 300. With no toolbar the raw screen y is kept.
            y -= location[1] + toolbar.getHeight();
        }
        bundle.putInt(TOP_Y, y);

        bundle.putInt(VIEW_HEIGHT, viewAnchor.getHeight());
        bundle.putInt(VIEW_WIDTH, viewAnchor.getWidth());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With no container the app screen height stands in as the target height. This call
        // returns null, so subclasses must inflate and return their own view.
        mContainerHeight = container == null ? Metrics.getAppScreenHeight(getContext()) : container.getHeight();
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onOpen();
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onClose() {
    }

    /**
     * Horizontal centre of the anchor. For example, left 100 and width 200 give 200. The centre Y
     * is built the same way from the toolbar-relative TOP_Y.
     */
    protected static int getCenterX(Bundle b) {
        return b.getInt(LEFT_X) + b.getInt(VIEW_WIDTH) / 2;
    }

    protected static int getCenterY(Bundle b) {
        return b.getInt(TOP_Y) + b.getInt(VIEW_HEIGHT) / 2;
    }

    protected void onOpenCircularRevealAnimation() {
        View root = getView();
        // Reveal needs API 21 and an attached root view. Otherwise the title is set at once, so
        // setTitle runs on both paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                root != null && ViewCompat.isAttachedToWindow(root)) {
            Bundle b = getArguments();
            // Grows from radius 0 at the anchor centre up to the longest screen side.
            Animator va = ViewAnimationUtils.createCircularReveal(root, getCenterX(b), getCenterY(b), 0, getFinalRadius());
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The title is set only after the reveal finishes.
                    setTitle();
                }
            });
            va.setInterpolator(new AccelerateInterpolator());
            va.start();
        } else {
            setTitle();
        }
    }

    protected void onCloseCircularRevealAnimation() {
        // Below API 21 nothing runs, including the hiding of the root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle b = getArguments();
            Animator va = ViewAnimationUtils.createCircularReveal(getView(), getCenterX(b), getCenterY(b), getFinalRadius(), 0f);
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    View root = getView();
                    if (root != null) {
                        // The view is hidden after the circle collapses, so it does not reappear
                        // at full size.
                        root.setVisibility(View.GONE);
                    }
                }
            });
            va.setInterpolator(new AccelerateInterpolator());
            va.start();
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private int getFinalRadius() {
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        // Longest display side in pixels, for example 1920 on a 1080x1920 display.
        return Math.max(size.x, size.y);
    }

    protected void onOpenExpandAnimation(View root) {
        Bundle b = getArguments();
        int from = b.getInt(TOP_Y);
        // The root is set to the anchor height before animating, so the first frame matches the
        // anchor.
        root.getLayoutParams().height = b.getInt(VIEW_HEIGHT);
        root.requestLayout();
        long time = getAnimTime();
        AnimationSet set = new AnimationSet(false);
        // Margin and height change together over getAnimTime(). The view slides from the anchor's
        // TOP_Y to 0 while growing to the container height.
        set.addAnimation(AnimUtils.getResizeMarginTop(root, from, 0, time, null));
        set.addAnimation(AnimUtils.getResizeHeightAnimation(root, b.getInt(VIEW_HEIGHT), mContainerHeight, time, null));
        root.startAnimation(set);
    }

    protected void onCloseExpandAnimation(View root) {
        Bundle b = getArguments();
        int to = b.getInt(TOP_Y);
        long time = getAnimTime();
        AnimationSet set = new AnimationSet(false);
        // Mirrors the open animation: the margin goes back to TOP_Y and the height back to the
        // anchor height.
        set.addAnimation(AnimUtils.getResizeMarginTop(root, 0, to, time, null));
        set.addAnimation(AnimUtils.getResizeHeightAnimation(root, mContainerHeight, b.getInt(VIEW_HEIGHT), time, null));
        root.startAnimation(set);
    }

    @Override
    public long getAnimTime() {
        // By default both expand animations have zero duration; subclasses override this to
        // lengthen them.
        return 0;
    }
}
