/*
 * Scroller that replaces whatever duration it is given with a fixed 2000 ms. setSlowAdapter swaps
 * it into a ViewPager's private "mScroller" field through reflection, so the pager's page changes
 * take that fixed time.
 */
package ru.taltavia.faktura.multibank.ui.inner;

import android.content.Context;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.utils.FakturaLog;

/**
 * Scroller с фиксированной длительностью прокрутки, подменяется в {@link ViewPager} через рефлексию.
 */
public class FixedSpeedScroller extends Scroller {

    /**
     * Milliseconds, as Scroller durations are.
     */
    private int mDuration = 2000;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    public static void setSlowAdapter(final ViewPager viewPager){
        try {
            final String SCROLLER_ID = "mScroller";
            // If the field cannot be found or set, the exception is recorded and logged, and the
            // pager keeps its own scroller.
            Field scroller = ViewPager.class.getDeclaredField(SCROLLER_ID);
            scroller.setAccessible(true);
            FixedSpeedScroller mScroller = new FixedSpeedScroller(viewPager.getContext());
            scroller.set(viewPager, mScroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            FakturaApp.crashlytics.recordException(e);
            FakturaLog.e(FixedSpeedScroller.class.getSimpleName(), "cannot override scroller field");
        }
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The requested duration is ignored.
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }
}
