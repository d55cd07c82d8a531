/*
 * Period header that shows the selected date range with back and next month arrows, a calendar
 * button that opens PeriodDialog, a search button and a row of total income and expense sums. The
 * from and to calendars are the shared state. They start at the first day of the current month and
 * at now; the arrows shift them by one month, and the dialog replaces them. Each change goes
 * through updateData, which refreshes the label and arrows and then reports the range to the
 * listener fragment if it implements OnDateChangedListener.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.TotalAmount;
import ru.taltavia.faktura.multibank.ui.dialog.calendar.PeriodDialog;
import ru.taltavia.faktura.multibank.ui.fragment.BaseFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PfmFilterFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PfmSearchFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.PeriodUtils;
import ru.taltavia.faktura.multibank.util.TimeUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class SelectPeriod extends FrameLayout implements PeriodDialog.OnDateSetListener, View.OnClickListener {

    private TextView helperText;
    private ImageView calendarBtn;
    private ViewGroup calendarContainer;
    private TextView selectedPeriod;
    private ImageView nextBtn;
    private ImageView backBtn;
    private ImageView searchBtn;

    /**
     * Label computed by setCalendarVisibility; it is restored when the dialog returns an empty
     * period name.
     */
    private String startPeriodText = "";

    private ViewGroup totalContainer;

    private Calendar from = new GregorianCalendar();
    private Calendar to = new GregorianCalendar();

    /**
     * Fragment that receives date changes and hosts the dialogs and the search screen; it is set
     * through setOnDateChangedListener.
     */
    private BaseFragment listener;

    public SelectPeriod(Context context) {
        super(context);
        initializeViews(context);
    }

    public SelectPeriod(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.statement_select_period, this);
        totalContainer = (ViewGroup) findViewById(R.id.total_container);
        calendarContainer = (ViewGroup) findViewById(R.id.calendar_container);

        selectedPeriod = (TextView) calendarContainer.findViewById(R.id.selected_period);
        calendarBtn = (ImageView) calendarContainer.findViewById(R.id.calendar_btn);
        helperText = (TextView) findViewById(R.id.helper_text);

        searchBtn = (ImageView) findViewById(R.id.search_button);
        searchBtn.setOnClickListener(this);
        nextBtn = (ImageView) findViewById(R.id.next);
        nextBtn.setOnClickListener(this);
        backBtn = (ImageView) findViewById(R.id.back);
        backBtn.setOnClickListener(this);

        // Lite mode recolours the label and the icons, swaps the background for the dark variant
        // and hides the divider.
        if (FakturaApp.isLiteMode()) {
            selectedPeriod.setTextColor(Color.WHITE);
            calendarBtn.setColorFilter(UiUtils.TOOLBAR_BG_DARK_COLOR, PorterDuff.Mode.SRC_IN);
            findViewById(R.id.select_period).setBackgroundResource(R.drawable.page_bg_dark);
            findViewById(R.id.period_divider).setVisibility(GONE);

            searchBtn.setColorFilter(UiUtils.TOOLBAR_BG_DARK_COLOR, PorterDuff.Mode.SRC_IN);
            nextBtn.setColorFilter(UiUtils.TOOLBAR_BG_DARK_COLOR, PorterDuff.Mode.SRC_IN);
            backBtn.setColorFilter(UiUtils.TOOLBAR_BG_DARK_COLOR, PorterDuff.Mode.SRC_IN);
        }

        // to stays at the current time, so the starting range runs from the first day of this
        // month to now.
        from.set(Calendar.DAY_OF_MONTH, 1);
    }

    public void setHelperText(int textId) {
        helperText.setText(textId);
    }

    public void hideTotalSum() {
        totalContainer.setVisibility(GONE);
        totalContainer.removeAllViews();
    }

    public void setCalendarVisibility(boolean showPeriod, boolean showSearch) {
        if (showPeriod) {
            // Only this branch makes the calendar container clickable, so a hidden period never
            // opens the dialog.
            startPeriodText = PeriodUtils.getNameForPeriod(getContext(), false, from, to);
            selectedPeriod.setText(startPeriodText);
            calendarContainer.setOnClickListener(this);
        } else {
            calendarBtn.setVisibility(GONE);
        }
        searchBtn.setVisibility(showSearch ? VISIBLE : GONE);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
            case R.id.back:
                // Both ends move by one month and then to is clamped. For example, 1 March to 31
                // March going forward becomes 1 April to 30 April; if April is the current month,
                // to becomes today's day instead.
                from.add(Calendar.MONTH, v.getId() == R.id.next ? 1 : -1);
                to.add(Calendar.MONTH, v.getId() == R.id.next ? 1 : -1);
                if (TimeUtils.isCurrentMonth(to)) {
                    to.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                } else {
                    to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
                updateData(PeriodUtils.getNameForPeriod(getContext(), false, from, to));
                break;
            case R.id.calendar_container:
                // The dialog opens only while the listener fragment is attached to an activity;
                // for a single-month range it gets zero start and end times instead of the range.
                if (listener != null && listener.getActivity() != null) {
                    PeriodDialog dialog = new PeriodDialog();
                    dialog.setListener(this);
                    dialog.setPeriod(isOneMounth() ? 0 : from.getTimeInMillis(),
                            !isOneMounth() ? to.getTimeInMillis() : 0,
                            from.toString(), true);
                    dialog.show(listener.getChildFragmentManager(), "up");
                    dialog.updateDate(from);
                }
                break;
            case R.id.search_button:
                // The listener is passed as the search host only when it implements
                // PfmFilterFragment.Host; otherwise null is passed.
                listener.innerClick(PfmSearchFragment.newInstance(listener instanceof PfmFilterFragment.Host ? (PfmFilterFragment.Host) listener : null));
                break;
        }
    }

    private boolean isOneMounth() {
        return from != null && PeriodUtils.isOneMonth(from, to);
    }

    /**
     * Expenses are added first and incomes after them. A side that is null or empty still gets one
     * zero sum in the given currency, and the container is hidden only when both sides are empty.
     */
    public void setPfmAmounts(List<TotalAmount> incomes, List<TotalAmount> expenses, Currency currency) {
        totalContainer.removeAllViews();
        if (incomes != null && !incomes.isEmpty() || expenses != null && !expenses.isEmpty()) {
            totalContainer.setVisibility(VISIBLE);
            if (expenses != null && !expenses.isEmpty()) {
                for (TotalAmount expense : expenses) {
                    SumTextView sumView = getSumTextView(true);
                    sumView.setSum(expense.getAmount(), expense.getCurrency());
                    totalContainer.addView(sumView);
                }
            } else {
                SumTextView sumView = getSumTextView(true);
                sumView.setSum(0.0, currency);
                totalContainer.addView(sumView);
            }
            if (incomes != null && !incomes.isEmpty()) {
                for (TotalAmount income : incomes) {
                    SumTextView sumView = getSumTextView(false);
                    // Incomes are shown as non-positive: 500 becomes −500, while −200 or 0 stays
                    // as it is.
                    sumView.setSum(income.getAmount() > 0 ? -income.getAmount() : income.getAmount(), income.getCurrency());
                    totalContainer.addView(sumView);
                }
            } else {
                SumTextView sumView = getSumTextView(false);
                sumView.setSum(0.0, currency);
                totalContainer.addView(sumView);
            }
        } else {
            totalContainer.setVisibility(GONE);
        }
    }

    /**
     * Builds a sum view in FlexboxLayout params with a left margin of EDGE_MARGIN, coloured by one
     * colour resource for expenses and another for incomes.
     */
    private SumTextView getSumTextView(boolean isExpenses) {
        Context ctx = getContext();
        SumTextView sumView = new SumTextView(ctx);
        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Metrics.EDGE_MARGIN;
        sumView.setLayoutParams(params);
        sumView.setAllColors(ContextCompat.getColor(ctx, isExpenses ? R.color.credit_color : R.color.debit_color));
        return sumView;
    }

    /**
     * Reports the current range at once, using whatever text the label holds, so calling
     * setCalendarVisibility first gives the computed period name.
     */
    public void setOnDateChangedListener(BaseFragment listener) {
        this.listener = listener;
        if (listener instanceof OnDateChangedListener) {
            ((OnDateChangedListener) listener).onDateChanged(from.getTime(), to.getTime(), selectedPeriod.getText().toString());
        }
    }

    @Override public String toString() {
        return PeriodUtils.getNameForPeriod(getContext(), false, from, to);
    }

    /**
     * An empty name resets to the starting range, from the first of this month through now, with
     * the saved label. The back arrow is shown again after updateData, which hides it for a range
     * that is not one month.
     */
    @Override public void onDateSet(String periodName, long startTime, long endTime) {
        if (TextUtils.isEmpty(periodName)) {
            String name = startPeriodText;
            from = new GregorianCalendar();
            from.set(Calendar.DAY_OF_MONTH, 1);
            to = new GregorianCalendar();
            updateData(name);
            backBtn.setVisibility(VISIBLE);
        } else {
            from.setTimeInMillis(startTime);
            to.setTimeInMillis(endTime);
            updateData(periodName);
        }
    }

    /**
     * The arrows appear only for single-month ranges, and next is hidden in the current month so
     * the range cannot move past it.
     */
    public void updateData(String periodName) {
        selectedPeriod.setText(periodName);
        boolean isOneMonth = PeriodUtils.isOneMonth(from, to);
        if (isOneMonth) {
            nextBtn.setVisibility(TimeUtils.isCurrentMonth(to) ? GONE : VISIBLE);
            backBtn.setVisibility(VISIBLE);
        } else {
            nextBtn.setVisibility(GONE);
            backBtn.setVisibility(GONE);
        }
        if (listener instanceof OnDateChangedListener) {
            ((OnDateChangedListener) listener).onDateChanged(from.getTime(), to.getTime(), periodName);
        }
    }

    /**
     * Implemented by the listener fragment to receive the start and end of the range and its
     * display name.
     */
    public interface OnDateChangedListener {
        void onDateChanged(Date from, Date to, String period);
    }
}
