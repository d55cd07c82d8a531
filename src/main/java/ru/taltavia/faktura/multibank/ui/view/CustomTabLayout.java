/*
 * Before each measure pass, gives every tab a minimum width of the screen width divided by the tab
 * count, so the tabs together span the screen.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

/**
 * Класс, задающий минимальную ширину кнопок в TabLayout
 */

public class CustomTabLayout extends TabLayout {
    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first child is taken to be the TabLayout's internal strip that holds the tab views.
        ViewGroup slidingTabStrip = (ViewGroup) this.getChildAt(0);
        int tabCount = slidingTabStrip.getChildCount();
        // Skipping the zero-tab case avoids dividing by zero.
        if (tabCount != 0) {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            int screensize = metrics.widthPixels;
            // Example: a screen 1080 px wide with 4 tabs gives 270 px each. Integer division drops
            // any leftover pixels.
            int tabwidth = screensize / tabCount;

            for (int i = 0; i < slidingTabStrip.getChildCount(); i++) {
                View v = slidingTabStrip.getChildAt(i);
                v.setMinimumWidth(tabwidth);
            }
        }
        // The minimum widths are set before super measures, so they take effect in this same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
