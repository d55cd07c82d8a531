/*
 * Shows personal-finance data as a horizontal pager of fixed periods, with one PfmByPeriodFragment
 * page per period built from the current filter. setNewFilter picks the period unit (month, year,
 * or a span of days equal to the filter's length) and the page to open on, then replaces the
 * frame's content with a new pager. The adapter derives each page's dates from its position and
 * from step, typeOfStep and currentTime, all set by setNewFilter, with the last page covering the
 * period that ends at currentTime. The filter menu item opens PfmFilterFragment with this fragment
 * as its Host.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.PfmFilter;
import ru.taltavia.faktura.multibank.util.PeriodUtils;
import ru.taltavia.faktura.multibank.util.TimeUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.analytics.AnalyticsScreen;

public class PfmFragment extends BaseFragment implements PfmFilterFragment.Host, AnalyticsScreen {
    private static final String FILTER_KEY = "fft_key";
    private ViewGroup frame;
    private PfmFilter filter;
    /**
     * Units per page: 1 for months and years, otherwise the filter's length in days.
     */
    private int step;
    /**
     * Period unit of each page, read by the adapter when it builds a page.
     */
    private int typeOfStep;
    /**
     * Anchor of the last page; in day mode it is moved forward so that page bounds line up with
     * the filter's period.
     */
    private long currentTime;

    public PfmFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.frame = new FrameLayout(inflater.getContext());
        if (savedInstanceState == null) {
            filter = new PfmFilter(false);
        } else {
            this.filter = savedInstanceState.getParcelable(FILTER_KEY);
        }
        // Builds the pager from the initial or restored filter.
        setNewFilter(filter);
        return frame;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.pfm);
    }

    @Override
    public void setNewFilter(PfmFilter filter) {
        this.filter = filter;
        this.currentTime = System.currentTimeMillis();
        final PfmPagerAdapter adapter = new PfmPagerAdapter(getChildFragmentManager());
        // The default is the last page, which covers the period holding currentTime; a filter
        // without from uses months and opens there.
        int startIndex = adapter.getCount() - 1;
        if (filter.getFrom() == null) {
            typeOfStep = 2; // месяц
            step = 1;
        } else {
            Calendar startDate = Calendar.getInstance();
            startDate.setTime(TimeUtils.parseDateFromServer(filter.getFrom()));
            Calendar endDate = Calendar.getInstance();
            endDate.setTime(TimeUtils.parseDateFromServer(filter.getTo()));

            if (PeriodUtils.isOneMonth(startDate, endDate)) {
                typeOfStep = 2; // месяц
                step = 1;
                // Opens the page that lies as many months before the last as there are months
                // between the filter's end and now.
                startIndex = adapter.getCount() - 1 - PeriodUtils.getMonthsDiff(endDate, Calendar.getInstance());
            } else if (PeriodUtils.isOneYear(startDate, endDate)) {
                typeOfStep = 1; // год
                step = 1;
                startIndex = adapter.getCount() - 1 - PeriodUtils.getDiffYears(endDate, Calendar.getInstance());
            } else {
                typeOfStep = 5; // дни
                // Inclusive day count, so a 7-day filter gives step 7.
                step = (int) PeriodUtils.getDaysDiff(startDate.getTime().getTime(), endDate.getTime().getTime()) + 1;
                // Pushes currentTime forward so the filter's end lies a whole number of steps
                // before it. With step 7 and an end 10 days back, 10 % 7 = 3, so currentTime moves
                // 4 days ahead, the distance becomes 14, and startIndex is 9999 - 2 = 9997.
                final long daysDiff = PeriodUtils.getDaysDiff(endDate.getTime().getTime(), currentTime);
                final long daysDiffToCur = daysDiff % step;
                if (daysDiffToCur > 0) {
                    currentTime += (step - daysDiffToCur) * 24 * 60 * 60 * 1000;
                }
                startIndex = adapter.getCount() - 1 - (int) (PeriodUtils.getDaysDiff(endDate.getTime().getTime(), currentTime) / step);
            }
        }
        final ViewPager viewPager = new ViewPager(frame.getContext());
        // The pager needs a view id because FragmentStatePagerAdapter attaches page fragments to
        // their container by id.
        viewPager.setId(R.id.tag_position);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(startIndex);

        // Each new filter replaces the old pager with a fresh one.
        frame.removeAllViews();
        frame.addView(viewPager);
    }

    @Override
    public PfmFilter getPfmFilter() {
        return filter;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_filter, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.filter_btn) {
            return super.onOptionsItemSelected(item);
        }

        innerClick(PfmFilterFragment.newInstance(this));

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(FILTER_KEY, filter);
    }

    protected class PfmPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The large count leaves the pager practically open-ended toward the past, with the last
         * position being the current period.
         */
        private int COUNT = 10000;

        PfmPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            final String from;
            final String to;
            final String title;

            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentTime);
            if (typeOfStep == 2) {
                // Position COUNT - 1 is the month of currentTime, and each earlier position goes
                // back one month; the bounds are then the first and last day of that month.
                calendar.add(Calendar.MONTH, -(COUNT - 1 - position));
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                from = TimeUtils.formatServerDate(calendar.getTime());
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                to = TimeUtils.formatServerDate(calendar.getTime());
                title = TimeUtils.formatMonthAndYear(getContext(), calendar);
            } else if (typeOfStep == 1) {
                // Same scheme per year, with bounds of January 1 and the last day of December.
                calendar.add(Calendar.YEAR, -(COUNT - 1 - position));
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                from = TimeUtils.formatServerDate(calendar.getTime());
                calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                to = TimeUtils.formatServerDate(calendar.getTime());
                title = TimeUtils.formatYear(getContext(), calendar);
            } else {
                // Pages are consecutive step-day blocks ending at currentTime. Position COUNT - 1
                // spans from currentTime minus (step - 1) days to currentTime. With step 7,
                // position 9997 goes back 20 days for from and ends 6 days later, 14 days before
                // currentTime.
                calendar.add(Calendar.DAY_OF_MONTH, -((COUNT - position) * step - 1));
                from = TimeUtils.formatServerDate(calendar.getTime());
                final Calendar end = Calendar.getInstance();
                end.setTimeInMillis(calendar.getTimeInMillis());
                end.add(Calendar.DATE, step - 1);
                to = TimeUtils.formatServerDate(end.getTime());
                title = PeriodUtils.getNameForPeriod(getContext(), false, calendar, end);
            }

            // Each page receives its title, bounds, the filter's product and its own position.
            return PfmByPeriodFragment.newInstance(title, from, to, filter.getProductId(), position);
        }

        @Override
        public int getCount() {
            return COUNT;
        }
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_pfm", null);
    }
}
