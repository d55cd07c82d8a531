/*
 * Linear layout that folds a content child in and out with a height animation while rotating an
 * arrow, started by taps on a header or arrow background or by show and hide. init reads the child
 * ids and the duration from the ExpandableLayout styleable attributes, and onLayout looks the
 * views up and wires the click listeners. A shared isAnimationRunning flag, cleared by a delayed
 * Handler post after duration milliseconds, drops any request made while an animation is still
 * running.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import ru.taltavia.faktura.multibank.R;

public class ExpandableLinearLayout extends LinearLayout implements
        View.OnClickListener {

    private View contentLayout;
    private View arrow;

    private int headerLayoutId;
    private int contentLayoutId;
    private int arrowId;
    private int arrowBgId;

    /**
     * Animation length in milliseconds, set in init from the attributes or from the platform's
     * short animation time.
     */
    private Integer duration;

    private Boolean isAnimationRunning = false;
    private Animation animation;

    public ExpandableLinearLayout(final Context context) {
        super(context);
    }

    public ExpandableLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ExpandableLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Only the constructors that take attributes run this, and in the layout editor it returns
     * before reading anything. Attributes are read by styleable index, and any missing id is
     * stored as -1.
     */
    private void init(final Context context, final AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout);
        headerLayoutId = a.getResourceId(4, -1);
        contentLayoutId = a.getResourceId(2, -1);
        arrowId = a.getResourceId(1, -1);
        arrowBgId = a.getResourceId(0, -1);
        duration = a.getInt(3, getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
        a.recycle();
    }

    /**
     * Views are looked up after each layout pass, once the children inflated from XML are in
     * place; setting the listener again simply replaces the same one.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View header;
        if (headerLayoutId != -1) {
            header = findViewById(headerLayoutId);
            if (header != null) {
                header.setOnClickListener(this);
            }
        }
        if (arrowBgId != -1) {
            header = findViewById(arrowBgId);
            if (header != null) {
                header.setOnClickListener(this);
            }
        }
        arrow = findViewById(arrowId);
        contentLayout = findViewById(contentLayoutId);
    }


    /**
     * Measures the view for its natural height, e.g. 300 px, then grows it from 0: at interpolated
     * time 0.5 the height is 150 px. On the final frame the height becomes WRAP_CONTENT, so later
     * content changes still resize it. The arrow turns from 0 to -180 degrees at the same time.
     */
    private void expand(final View view) {
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);

        animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = (interpolatedTime == 1)
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(duration);
        view.startAnimation(animation);
        ObjectAnimator.ofFloat(arrow, "rotation", 0, -180).start();
    }

    /**
     * Shrinks from the current measured height, e.g. 300 px becomes 225 px at time 0.25, and on
     * the final frame hides the view with GONE. The arrow turns back to 0 degrees.
     */
    private void collapse(final View view) {
        final int initialHeight = view.getMeasuredHeight();

        animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(duration);
        view.startAnimation(animation);
        ObjectAnimator.ofFloat(arrow, "rotation", -180, 0).start();
    }

    /**
     * Expands without checking whether the content is already visible, unlike onClick. The Handler
     * binds to the calling thread's looper, so this must run on a looper thread such as the UI
     * thread.
     */
    public void show() {
        if (!isAnimationRunning) {
            expand(contentLayout);
            isAnimationRunning = true;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isAnimationRunning = false;
                }
            }, duration);
        }
    }

    /**
     * Counterpart of show that collapses regardless of the current state, guarded by the same
     * flag.
     */
    public void hide() {
        if (!isAnimationRunning) {
            collapse(contentLayout);
            isAnimationRunning = true;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isAnimationRunning = false;
                }
            }, duration);
        }
    }

    /**
     * Toggles by the content's visibility and blocks further toggles for duration milliseconds;
     * nothing happens before onLayout has found the content view.
     */
    @Override
    public void onClick(View v) {
            if (!isAnimationRunning) {
                if (contentLayout != null) {
                    if (contentLayout.getVisibility() == View.VISIBLE) {
                        collapse(contentLayout);
                    } else {
                        expand(contentLayout);
                    }
                    isAnimationRunning = true;
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isAnimationRunning = false;
                        }
                    }, duration);
                }
            }
    }

    /**
     * Exposes the toggle so other views can be wired to expand or collapse this layout.
     */
    public View.OnClickListener getClickListener() {
        return this;
    }

}
