/*
 * Image view whose visibility follows its content: setting resource id 0 or a null drawable makes
 * it GONE, and anything else makes it VISIBLE.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class HideEmptyImageView extends AppCompatImageView {

    public HideEmptyImageView(Context context) {
        super(context);
    }

    public HideEmptyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HideEmptyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Each call overrides any visibility set earlier, so a view that was GONE becomes VISIBLE
        // when given a non-zero resource.
        int visibility = resId == 0 ? GONE : VISIBLE;
        setVisibility(visibility);
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        int visibility = drawable == null ? GONE : VISIBLE;
        setVisibility(visibility);
    }
}
