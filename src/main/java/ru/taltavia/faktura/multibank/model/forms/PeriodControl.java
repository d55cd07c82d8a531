package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.dialog.calendar.PeriodDialog;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.TimeUtils;

/**
 * Период (дата начала и дата окончания), выбираемый в {@link PeriodDialog}.
 * Значение для сервера: "начало#окончание" в серверном формате дат.
 */
public class PeriodControl extends ValidateControl implements View.OnClickListener {

    private View container;
    private TextView value;
    private String controlTag;
    private Calendar begin;
    private Calendar end;

    public PeriodControl(Context context) {
        super(context);
    }

    public PeriodControl(Context context, AttributeSet attrs) {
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
     * @param tag ключ, под которым календарь хранит последний выбранный период
     */
    public PeriodControl setControlTag(String tag) {
        controlTag = tag;
        return this;
    }

    public void setDefValues(String periodBegin, String periodEnd) {
        begin = parse(periodBegin);
        end = parse(periodEnd);
        updateValue();
    }

    @Override
    public void setDefValue(String defValue) {
        if (!TextUtils.isEmpty(defValue)) {
            String[] split = defValue.split("#");
            setDefValues(split[0], split.length > 1 ? split[1] : null);
        }
    }

    private static Calendar parse(String serverDate) {
        Date date = TextUtils.isEmpty(serverDate) ? null : TimeUtils.parseDateFromServer(serverDate);
        if (date == null) {
            return null;
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return calendar;
    }

    private static String format(Calendar calendar) {
        return calendar == null ? null : TimeUtils.formatServerDate(calendar.getTime());
    }

    private void updateValue() {
        value.setText(begin == null && end == null ? null
                : TimeUtils.formatUserDate(begin == null ? null : begin.getTime()) + " - "
                + TimeUtils.formatUserDate(end == null ? null : end.getTime()));
    }

    public String getPeriodBegin() {
        return format(begin);
    }

    public String getPeriodEnd() {
        return format(end);
    }

    @Override
    public String getValue() {
        return begin == null && end == null ? null
                : StringUtils.emptyIfNull(getPeriodBegin()) + "#" + StringUtils.emptyIfNull(getPeriodEnd());
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        container.setOnClickListener(readOnly ? null : this);
        findViewById(R.id.calendar_btn).setVisibility(readOnly ? GONE : VISIBLE);
        if (divider != null) {
            divider.setVisibility(readOnly ? GONE : VISIBLE);
        }
        setInverseReadOnlyState(container, readOnly);
    }

    @Override
    protected boolean isReadOnly() {
        return !container.hasOnClickListeners();
    }

    @Override
    public boolean validate() {
        String errorMsg = !checkValidators() ? null
                : Validator.validate(getContext(), validators, getValue(), Field.Input.PERIOD, false);
        if (TextUtils.isEmpty(errorMsg)) {
            hideError();
            return true;
        }
        showError(errorMsg);
        return false;
    }

    @Override
    public void onClick(View v) {
        if (fragment == null) {
            return;
        }
        PeriodDialog dialog = new PeriodDialog();
        dialog.setListener((name, startMs, endMs) -> {
            if (TextUtils.isEmpty(name)) {
                begin = end = null;
            } else {
                begin = new GregorianCalendar();
                begin.setTimeInMillis(startMs);
                end = new GregorianCalendar();
                end.setTimeInMillis(endMs);
            }
            updateValue();
            onChangeEvent();
        });
        dialog.setPeriod(begin == null ? 0L : begin.getTimeInMillis(), end == null ? 0L : end.getTimeInMillis(),
                controlTag != null ? controlTag : String.valueOf(getId()), true);
        fragment.showDialog(dialog);
    }
}
