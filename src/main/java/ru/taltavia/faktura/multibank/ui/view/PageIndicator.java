/*
 * Contract for a ViewPager page indicator that is itself a page-change listener, with methods for
 * binding, refresh, selection and listener registration.
 */
package ru.taltavia.faktura.multibank.ui.view;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void notifyDataSetChanged();

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
