/*
 * Form control for picking days of the week. Seven day views toggle their activated state on
 * click, and the chosen days are kept as a sorted list of numbers from 1 (Monday) to 7 (Sunday).
 * Each click updates that list and fires the change event, and setDefValue copies the list back
 * onto the views. Saved instance state carries the list across restarts. getValue returns null, so
 * callers read the selection through getPeriodDays.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import ru.taltavia.faktura.multibank.R;

public class WeekDaysControl extends ValidateControl implements View.OnClickListener {

    /**
     * Selected day numbers, 1-based from Monday. This stays null until the first click,
     * setPeriodDays or a state restore.
     */
    private ArrayList<Integer> days;
    private ArrayList<View> dayViews;

    public WeekDaysControl(Context context) {
        this(context, null);
    }

    public WeekDaysControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeekDaysControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void findViews() {
        View container = findViewById(R.id.container);
        // The order of additions fixes the mapping from index to day, 0 for Monday through 6 for
        // Sunday, which onClick and setCalendarDay depend on.
        dayViews = new ArrayList<>(7);
        dayViews.add(container.findViewById(R.id.monday));
        dayViews.add(container.findViewById(R.id.tuesday));
        dayViews.add(container.findViewById(R.id.wednesday));
        dayViews.add(container.findViewById(R.id.thursday));
        dayViews.add(container.findViewById(R.id.friday));
        dayViews.add(container.findViewById(R.id.saturday));
        dayViews.add(container.findViewById(R.id.sunday));
        for (View view : dayViews) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void setDefValue(String value) {
        if (days != null && !days.isEmpty()) {
            for (Integer num : days) {
                // Turns the 1-based day into a view index. Numbers outside 1 to 7 are skipped.
                num--;
                if (num > -1 && num < dayViews.size()) {
                    dayViews.get(num).setActivated(true);
                }
            }
        }
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
    }

    @Override
    public boolean validate() {
        boolean result = true;
        // Only REQUIRED validators can fail, and only when nothing is selected. The first failure
        // shows its message and stops the loop, and the error is hidden only when every validator
        // passes.
        if (checkValidators()) {
            for (Validator validator : validators) {
                switch (validator.getType()) {
                    case REQUIRED:
                        if (days == null || days.isEmpty()) {
                            result = false;
                            showError(Validator.getRequiredMessage(validator.getMessage(), getContext()));
                        }
                        break;
                    case REGEXP:
                    case MINLENGTH:
                    case MAXLENGTH:
                    case MINVALUE:
                    case MAXVALUE:
                    case SPECIFIC:
                        break;
                }
                if (!result) {
                    break;
                }
            }
        }
        if (result) {
            hideError();
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        boolean checked = !v.isActivated();
        v.setActivated(checked);
        // Boxing into Integer makes the remove below call remove(Object). Clicking Wednesday gives
        // index 2, so day is 3, and the value 3 is removed rather than the element at position 3.
        Integer day = dayViews.indexOf(v) + 1;
        if (days == null) {
            days = new ArrayList<>(7);
        }
        if (checked) {
            days.add(day);
        } else {
            days.remove(day);
        }
        // Keeps the list ascending whatever order the clicks came in.
        Collections.sort(days);
        onChangeEvent();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = getViewSuperState();
        PeriodDaysSavedState ss = new PeriodDaysSavedState(superState);
        ss.setPeriodDays(this.days);
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof PeriodDaysSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        PeriodDaysSavedState ss = (PeriodDaysSavedState) state;
        // The list must be restored before setDefValue runs, because that method reads it to
        // reactivate the views.
        this.days = ss.getPeriodDays();
        super.onRestoreInstanceState(ss.getSuperState());
        setDefValue(null);
    }

    @Override
    protected int getLayout() {
        return R.layout.form_week_view;
    }

    public ArrayList<Integer> getPeriodDays() {
        return days;
    }

    public void setPeriodDays(ArrayList<Integer> days) {
        // Replaces the list and lights the matching views. The list is shared with the caller, not
        // copied.
        this.days = days;
        setDefValue(null);
    }

    public void setCalendarDay(int day) {
        // Calendar weeks start on Sunday, the day views start on Monday
        if (day == Calendar.SUNDAY) {
            day = 6;
        } else {
            day -= 2;
        }
        if (day > -1 && day < dayViews.size()) {
            // Goes through onClick, so it toggles. Calendar.MONDAY (2) maps to index 0, and a day
            // that is already selected becomes deselected.
            onClick(dayViews.get(day));
        }
    }
}
