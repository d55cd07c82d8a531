/*
 * Image view drawn on a rounded background that is either filled with a primary colour or outlined
 * with it, plus a selection overlay while pressed or activated. Style attributes supply the
 * colour, fill mode, stroke width and corner radius. setPrimaryColor rebuilds the background and,
 * in outline mode, tints the image.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class PaymentImageView extends AppCompatImageView {

    private int primaryColor;
    private boolean filled;
    private int strokeWidth;
    private int cornerRadius;

    /**
     * This constructor reads no attributes and sets no background, so the fields keep Java
     * defaults (colour 0, not filled, zero stroke and radius) until setPrimaryColor is called.
     */
    public PaymentImageView(Context context) {
        super(context);
    }

    public PaymentImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PaymentImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    void init(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PaymentImageView, 0,
                0);

        // Defaults when the attributes are absent are holo blue dark, filled, a 1 dp stroke and 2
        // dp corners. Dimensions are truncated to whole pixels.
        primaryColor = ta.getColor(2,
                ContextCompat.getColor(getContext(), android.R.color.holo_blue_dark));
        filled = ta.getBoolean(1, true);
        strokeWidth = (int) ta.getDimension(3,
                Metrics.dpToPx(1));
        cornerRadius = (int) ta.getDimension(0,
                Metrics.dpToPx(2));
        ta.recycle();

        UiUtils.setBackgroundCompat(this, createBg());
    }

    public void setPrimaryColorRes(int primaryColorRes) {
        setPrimaryColor(ContextCompat.getColor(getContext(), primaryColorRes));
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
        UiUtils.setBackgroundCompat(this, createBg());
        if (!filled) {
            setColorFilter(primaryColor);
        }
    }

    /**
     * Only stores the mode, which takes effect at the next background rebuild, that is, the next
     * setPrimaryColor call.
     */
    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    private Drawable createBg() {
        Drawable d = createBaseDrawable();
        Drawable s = createSelectedDrawable();
        LayerDrawable l = new LayerDrawable(new Drawable[]{d, s});

        // StateListDrawable picks the first matching entry, so the empty state set, which matches
        // anything, must come last. The activated or pressed states draw the selected overlay on
        // top of the base.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_activated}, l);
        states.addState(new int[]{android.R.attr.state_pressed}, l);
        states.addState(new int[]{}, d); //empty for default state
        return states;
    }

    private Drawable createBaseDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(cornerRadius);
        if (filled) {
            drawable.setColor(primaryColor);
        } else {
            drawable.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
            // Outline mode uses a white fill with a primary-coloured stroke, except when the
            // primary colour equals the transparent colour resource, in which case the transfer
            // colour is used for the stroke.
            drawable.setStroke(strokeWidth, (primaryColor !=
                    getResources().getColor(R.color.transparent_color)) ?
                    primaryColor : getResources().getColor(R.color.transfer_color));
        }
        return drawable;
    }

    private Drawable createSelectedDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(cornerRadius);
        drawable.setColor(ContextCompat.getColor(getContext(),
                filled ? R.color.template_selected : R.color.category_selected));
        return drawable;
    }
}
