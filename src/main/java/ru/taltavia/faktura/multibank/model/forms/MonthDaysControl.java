package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.dialog.MonthDialog;

/**
 * Дни месяца (для автоплатежа). Дни выбираются в {@link MonthDialog}, результат которого
 * фрагмент ({@link MonthDialog.IChooseMonthDaysListener}) передает в {@link #setPeriodDays(ArrayList)}.
 */
public class MonthDaysControl extends ValidateControl implements View.OnClickListener {

    private View container;
    private TextView value;
    private ArrayList<Integer> days;

    public MonthDaysControl(Context context) {
        super(context);
    }

    public MonthDaysControl(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    protected int getLayout() {
        return R.layout.form_date;
    }

    @Override
    protected void findViews() {
        container = findViewById(R.id.container);
        value = container.findViewById(R.id.value);
        container.setOnClickListener(this);
    }

    /**
     * Дни хранятся в контроле, строковое значение только отображает их
     */
    @Override
    public void setDefValue(String defValue) {
        value.setText(days == null || days.isEmpty() ? null : TextUtils.join(", ", days));
    }

    @Override
    public String getValue() {
        return days == null || days.isEmpty() ? null : TextUtils.join(",", days);
    }

    public ArrayList<Integer> getPeriodDays() {
        return days;
    }

    public void setPeriodDays(ArrayList<Integer> days) {
        this.days = days;
        if (days != null) {
            Collections.sort(days);
        }
        setDefValue(null);
        onChangeEvent();
    }

    /**
     * Выбирает один день месяца (например, сегодняшний)
     */
    public void setCalendarDay(int day) {
        setPeriodDays(new ArrayList<>(Collections.singletonList(day)));
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        container.setOnClickListener(readOnly ? null : this);
        findViewById(R.id.calendar_btn).setVisibility(readOnly ? GONE : VISIBLE);
    }

    @Override
    protected boolean isReadOnly() {
        return !container.hasOnClickListeners();
    }

    @Override
    public boolean validate() {
        String errorMsg = !checkValidators() ? null
                : Validator.validate(getContext(), validators, getValue(), Field.Input.COMBOBOX, false);
        if (TextUtils.isEmpty(errorMsg)) {
            hideError();
            return true;
        }
        showError(errorMsg);
        return false;
    }

    @Override
    public void onClick(View v) {
        if (fragment != null) {
            DialogFragment dialog = MonthDialog.newInstance(days == null ? new ArrayList<>() : new ArrayList<>(days));
            dialog.setTargetFragment(fragment, getId());
            fragment.showDialog(dialog);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        PeriodDaysSavedState ss = new PeriodDaysSavedState(getViewSuperState());
        ss.setPeriodDays(days);
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof PeriodDaysSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        PeriodDaysSavedState ss = (PeriodDaysSavedState) state;
        days = ss.getPeriodDays();
        super.onRestoreInstanceState(ss.getSuperState());
        setDefValue(null);
    }
}
