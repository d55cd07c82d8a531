/*
 * Draws a row of numbered steps, each inflated from a layout with a circle, a label and an arrow,
 * and shows one of them as current. The constructor reads colors and drawables from styled
 * attributes, with a fallback for each, and builds one child per entry of a text array. It then
 * calls go(0). go() restyles every child as previous, current or next, based on its index relative
 * to the chosen step. Each child keeps its StepHolder in its tag, so setPrev, setCurrent and
 * setNext reach its subviews without searching again.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import ru.taltavia.faktura.multibank.R;

public class StepView extends LinearLayout {

    /**
     * One inflated child per step label, in display order; the index of a child is the step number
     * that go() accepts.
     */
    private View[] stepViews;
    /**
     * -1 means no step is applied yet, so the constructor's go(0) is not stopped by the same-step
     * check.
     */
    private int currentStep = -1;

    /**
     * The styling values come in groups split by a step's position: next is after the current
     * step, selected is the current step, and prev is before it.
     */
    @ColorInt
    private int nextTextColor;
    @ColorInt
    private int selectedTextColor;
    @ColorInt
    private int prevTextColor;

    @ColorInt
    private int nextCircleTextColor;
    @ColorInt
    private int prevCircleTextColor;
    @ColorInt
    private int selectedCircleTextColor;

    @DrawableRes
    private int nextCircleDrawable;
    @DrawableRes
    private int prevCircleDrawable;
    @DrawableRes
    private int selectedCircleDrawable;

    /**
     * There are only two arrow colors; setCurrent reuses nextArrowColor for the current step's
     * arrow.
     */
    @ColorInt
    private int nextArrowColor;
    @ColorInt
    private int prevArrowColor;

    public StepView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepView(Context context) {
        this(context, null);
    }

    public StepView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle is passed as the default style attribute and 0 as the default style resource;
        // every read below uses a numeric index into R.styleable.StepView.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.StepView, defStyle, 0);

        nextTextColor = a.getColor(3, ContextCompat.getColor(getContext(), R.color.secondary_text));
        selectedTextColor = a.getColor(10, ContextCompat.getColor(getContext(), R.color.primary_text));
        prevTextColor = a.getColor(7, ContextCompat.getColor(getContext(), R.color.secondary_text));

        nextCircleTextColor = a.getColor(2, ContextCompat.getColor(getContext(), R.color.header_text));
        prevCircleTextColor = a.getColor(6, ContextCompat.getColor(getContext(), R.color.toolbar_text));
        selectedCircleTextColor = a.getColor(9, ContextCompat.getColor(getContext(), R.color.toolbar_bg));

        nextCircleDrawable = a.getResourceId(1, R.drawable.pfm_bg_border_circle);
        prevCircleDrawable = a.getResourceId(5, R.drawable.circle_toolbar);
        selectedCircleDrawable = a.getResourceId(8, R.drawable.pfm_bg_border_circle);

        nextArrowColor = a.getColor(0, ContextCompat.getColor(getContext(), R.color.secondary_text));
        prevArrowColor = a.getColor(4, ContextCompat.getColor(getContext(), R.color.toolbar_bg));

        // The number of labels fixes the number of children; for example, three labels give
        // circles numbered "1", "2" and "3".
        CharSequence[] steps = a.getTextArray(11);
        // The TypedArray is recycled only after the last read, because it must not be used
        // afterwards.
        a.recycle();

        this.stepViews = new View[steps.length];

        for (int i = 0; i < steps.length; i++) {
            // The view is inflated with a null root, so addView below gives it default
            // LinearLayout parameters.
            stepViews[i] = View.inflate(getContext(), R.layout.credit_step, null);
            StepHolder holder = new StepHolder(stepViews[i]);
            // The tag is what the three style methods cast back to a StepHolder.
            stepViews[i].setTag(holder);
            holder.text.setText(steps[i]);
            holder.circle.setText(String.valueOf(i + 1));
            addView(stepViews[i]);
            // The last step has nothing after it, so its arrow is hidden.
            if (i == steps.length - 1) {
                holder.arrow.setVisibility(View.GONE);
            }
        }
        // Applies the first styling: step 0 becomes current and every other step becomes next.
        // With zero labels, the range check rejects it and currentStep stays -1.
        go(0);
    }

    /**
     * Caches the circle, label and arrow views of one step.
     */
    private static class StepHolder {
        private TextView circle;
        private TextView text;
        private ImageView arrow;

        public StepHolder(View stepView) {
            circle = (TextView) stepView.findViewById(R.id.circle);
            text = (TextView) stepView.findViewById(R.id.text);
            arrow = (ImageView) stepView.findViewById(R.id.arrow);
        }
    }

    /**
     * Repeating the current step or passing an out-of-range index returns early and changes
     * nothing. Otherwise every step is restyled; for example, with four steps go(2) sets steps 0
     * and 1 to prev, step 2 to current and step 3 to next.
     */
    public void go(int step) {
        if (currentStep == step) {
            return;
        }
        if (step < 0 || step >= stepViews.length) {
            return;
        }
        for (int i = 0; i < step; i++) {
            setPrev(stepViews[i]);
        }
        setCurrent(stepViews[step]);
        for (int i = step + 1; i < stepViews.length; i++) {
            setNext(stepViews[i]);
        }

        // Stored only after restyling; the same-step check on the next call compares against it.
        currentStep = step;
    }

    private void setCurrent(View step) {
        StepHolder holder = (StepHolder) step.getTag();
        holder.circle.setBackgroundResource(selectedCircleDrawable);
        holder.circle.setTextColor(selectedCircleTextColor);
        holder.text.setTextColor(selectedTextColor);
        holder.arrow.setColorFilter(nextArrowColor, PorterDuff.Mode.SRC_IN);
        // setTranslationZ exists only from Lollipop. The current circle gets 8, above the 1 used
        // for the other steps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.circle.setTranslationZ(8);
        }
    }

    private void setPrev(View step) {
        StepHolder holder = (StepHolder) step.getTag();
        holder.circle.setBackgroundResource(prevCircleDrawable);
        holder.circle.setTextColor(prevCircleTextColor);
        holder.text.setTextColor(prevTextColor);
        holder.arrow.setColorFilter(prevArrowColor, PorterDuff.Mode.SRC_IN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.circle.setTranslationZ(1);
        }
    }

    private void setNext(View step) {
        StepHolder holder = (StepHolder) step.getTag();
        holder.circle.setBackgroundResource(nextCircleDrawable);
        holder.circle.setTextColor(nextCircleTextColor);
        holder.text.setTextColor(nextTextColor);
        holder.arrow.setColorFilter(nextArrowColor, PorterDuff.Mode.SRC_IN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.circle.setTranslationZ(1);
        }
    }

    /**
     * Returns -1 only when there are no steps; otherwise it is the last index that go() applied.
     */
    public int getCurrentStep() {
        return currentStep;
    }
}
