/*
 * A form control that holds one date as a Calendar, shows it in user format in a TextView and
 * reports it in server format as its value. Tapping the container opens a CalendarDialog, whose
 * callback writes the picked millis into the calendar, refreshes the text and fires the change
 * event. After initSaveData attaches the activity's CalendarViewModel, the control can store a
 * last-picked date and a period under its tag. The date may stay null until a default string, a
 * last date, the styled attribute or a pick sets it.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.dialog.calendar.CalendarDialog;
import ru.taltavia.faktura.multibank.ui.dialog.calendar.CalendarViewModel;
import ru.taltavia.faktura.multibank.ui.dialog.calendar.LastDateData;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.TimeUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.utils.FakturaLog;

public class DateControl extends ValidateControl implements View.OnClickListener {

    private View container;
    private TextView value;
    private String controlTag;
    private CalendarViewModel mViewModel;
    private boolean isSaveAndLoadLastDate = true;

    protected Calendar date = null;

    public DateControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DateControl, defStyleAttr, 0);
        // первый атрибут: по умолчанию текущая дата
        if (typedArray.getBoolean(0, false)) {
            date = new GregorianCalendar();
            updateDefValue();
        }
        typedArray.recycle();
    }

    public DateControl(Context context) {
        this(context, null);
    }

    public DateControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The cast needs a FragmentActivity. The view model comes from the activity's provider, so
     * date controls in the same activity reach one view model and tell their entries apart by tag.
     */
    public void initSaveData(Activity contex, String tag){

        mViewModel = ViewModelProviders.of((FragmentActivity) contex).get(CalendarViewModel.class);
        controlTag = tag;

    }

    @Override
    protected int getLayout() {
        return R.layout.form_date;
    }

    @Override
    protected void findViews() {
        container = findViewById(R.id.container);
        value = (TextView) container.findViewById(R.id.value);
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        if (value != null) {
            // The hint falls back to the label text. updateDefValue compares the two to decide
            // whether to hide the label.
            value.setHint(!TextUtils.isEmpty(field.getHint()) ? field.getHint() : name.getText());
        }
    }

    /**
     * Both overloads do nothing until initSaveData has set the view model. This one uses the
     * control's own tag.
     */
    public void setPeriodDate(Long start_date, Long finish_date){
        if(mViewModel != null)
            mViewModel.setPeriodDate(controlTag, start_date, finish_date);
    }

    public void setPeriodDate(String tag, Long start_date, Long finish_date){
        if(mViewModel != null)
            mViewModel.setPeriodDate(tag, start_date, finish_date);
    }

    public void setControlTag(String tag){
        controlTag = tag;
    }

    @Override
    public void setDefValue(String defValue) {
        // An empty or unparseable string leaves the current date as it was, but the text is still
        // redrawn from it.
        getDefValue(defValue);
        updateDefValue();
    }

    /**
     * Only the shown text changes, not the calendar. Setting it empty makes getValue return null
     * even while a date is held.
     */
    public void setHackTextOnControl(String defValue){
        value.setText(defValue);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Read-only hides the divider and calendar button and drops the click listener, so the
        // dialog cannot open.
        if (readOnly) {
            value.setEnabled(false);
            divider.setVisibility(View.GONE);
            findViewById(R.id.calendar_btn).setVisibility(View.GONE);
            container.setOnClickListener(null);
        } else {
            value.setEnabled(true);
            divider.setVisibility(View.VISIBLE);
            findViewById(R.id.calendar_btn).setVisibility(View.VISIBLE);
            container.setOnClickListener(this);
        }
        setInverseReadOnlyState(container, readOnly);
    }

    public boolean isReadOnly() {
        return !value.isEnabled();
    }

    /**
     * The flag is kept for later dialogs. Saving to the view model runs only when the flag is set
     * and lastDate is given, and then it needs initSaveData first. The date is taken from
     * lastDate, whose month goes to GregorianCalendar's zero-based month field; without lastDate
     * the date becomes the current time.
     */
    public void setCurrentDate(LastDateData lastDate, boolean isSaveAndLoadLastDate){
        this.isSaveAndLoadLastDate = isSaveAndLoadLastDate;
        if(isSaveAndLoadLastDate && lastDate != null) {
            mViewModel.setLastDate(controlTag, lastDate.getYear(), lastDate.getMounth(), lastDate.getDay());
        }
        if(lastDate != null) {
            date = new GregorianCalendar(lastDate.getYear(), lastDate.getMounth(), lastDate.getDay());
        }else if(date == null)
            date = new GregorianCalendar();
        else
            date.setTime(new Date());

        updateDefValue();
    }

    public LastDateData getLastDateForTag(String tag){
        return mViewModel.getLastDate(tag);
    }

    /**
     * Only NumberFormatException is caught. A null parse result keeps the previous date.
     */
    private void getDefValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        try {
            Date dt = TimeUtils.parseDateFromServer(value);
            if (dt != null) {
                date = new GregorianCalendar();
                date.setTime(dt);
            }
        } catch (NumberFormatException e) {
            FakturaApp.crashlytics.recordException(e);
            FakturaLog.e(DateControl.class.getName(), e.getMessage());
        }
    }

    public Calendar getDate() {
        // Without a date this returns a new current-time instance on each call, while getValue
        // returns null in the same state.
        return date == null ? Calendar.getInstance() : date;
    }

    protected void updateDefValue() {
        value.setText(date == null ? null : TimeUtils.formatUserDate(date.getTime()));
        // The label is hidden only when it also serves as the hint and the text is empty, so it
        // doesn't show twice.
        if (name.getText().equals(value.getHint())) {
            name.setVisibility(value.getText().length() == 0 ? INVISIBLE : VISIBLE); // скрываем/заменяем имя для hint
        }
    }

    @Override
    public String getValue() {
        // Both a date and non-empty text are required for a value.
        return date == null || TextUtils.isEmpty(value.getText().toString()) ? null : TimeUtils.formatServerDate(date.getTime());
    }

    @Override
    public boolean validate() {
        // When checkValidators returns false, the message stays null and the control counts as
        // valid.
        String errorMsg = !checkValidators() ? null : Validator.validate(getContext(), validators, getValue(), Field.Input.DATE, false);
        if (TextUtils.isEmpty(errorMsg)) {
            hideError();
            return true;
        } else {
            showError(errorMsg);
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        showDialog();
    }

    protected void showDialog() {

        FragmentActivity activity;
        // The activity comes from the host fragment if there is one, otherwise from the view's
        // context. If neither gives one, no dialog opens.
        if (fragment != null) {
            activity = fragment.getActivity();
        } else {
            activity = (FragmentActivity) UiUtils.getActivity(getContext());
        }
        if (activity != null) {
            CalendarDialog cldr = new CalendarDialog();
            cldr.setDateControlTag(controlTag);
            cldr.setDateControl(this);
            cldr.setIsSaveAndLoadLastDate(isSaveAndLoadLastDate);
            cldr.show(activity.getSupportFragmentManager(), "up");

            // The first pick creates the calendar. Later picks overwrite it in place, so callers
            // holding getDate's result see the change.
            cldr.setListner(date -> {
                if (this.date == null) this.date = new GregorianCalendar();
                this.date.setTimeInMillis(date);
                updateDefValue();
                onChangeEvent();
                return null;
            });
        }
    }

    /**
     * The flag is read when the next dialog opens. setCurrentDate also overwrites it.
     */
    public void setSaveAndLoadLastDate(boolean saveAndLoadLastDate) {
        isSaveAndLoadLastDate = saveAndLoadLastDate;
    }
}
