/*
 * Lets the user pick a work-time filter for branches from five options in a plain AlertDialog.
 * Every option view sends its click to onClick, which maps the view id to a Filter.WorkTime value,
 * or to null for the 'no matter' option. It passes that value to the target fragment and logs the
 * choice to analytics before closing.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.map.Filter;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

/**
 * Диалог для фильтра отделений по интервалу рабочего времени
 */
public class ChooseWorkTimeDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Коллбэк для передачи выбранного интервала. null значит соответствует пункту 'все'
     */
    public interface WorkTimeListener {
        void changeWorkTime(Filter.WorkTime workTime);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View contentView = inflater
                .inflate(R.layout.dialog_work_time, null, false);
        contentView.findViewById(R.id.now).setOnClickListener(this);
        contentView.findViewById(R.id.round).setOnClickListener(this);
        contentView.findViewById(R.id.weekend).setOnClickListener(this);
        contentView.findViewById(R.id.custom_time).setOnClickListener(this);
        contentView.findViewById(R.id.no_matter).setOnClickListener(this);
        return new AlertDialog.Builder(getActivity()).setView(contentView).create();
    }

    @Override
    public void onClick(View v) {
        // The target fragment is the only receiver. When it is missing or does not implement
        // WorkTimeListener, no filter is applied and nothing is logged, but the dialog still
        // closes.
        WorkTimeListener l = (getTargetFragment() instanceof WorkTimeListener)
                ? (WorkTimeListener) getTargetFragment()
                : null;
        String workTimeType = null;
        if (l != null) {
            // An id outside these five cases leaves workTimeType null, so such a click only
            // dismisses the dialog.
            switch (v.getId()) {
                case R.id.now: {
                    l.changeWorkTime(Filter.WorkTime.NOW);
                    workTimeType = getString(R.string.filter_work_now);
                    break;
                }
                case R.id.round: {
                    l.changeWorkTime(Filter.WorkTime.ROUND_THE_CLOCK);
                    workTimeType = getString(R.string.filter_work_around_the_clock);
                    break;
                }
                case R.id.weekend: {
                    l.changeWorkTime(Filter.WorkTime.WEEKEND);
                    workTimeType = getString(R.string.filter_work_on_the_weekend);
                    break;
                }
                case R.id.custom_time: {
                    l.changeWorkTime(Filter.WorkTime.CUSTOM_DATE);
                    workTimeType = getString(R.string.filter_work_choose_date);
                    break;
                }
                case R.id.no_matter: {
                    l.changeWorkTime(null);
                    workTimeType = getString(R.string.filter_work_no_matter);
                    break;
                }
            }
        }
        if (workTimeType != null) {
            // The logged item_id is the localized label of the option, so the same choice is
            // reported with different text under different app languages.
            Analytics.logEventPushWithParameter("click_working_hours", "item_id", workTimeType);// NON-NLS
        }
        dismiss();
    }
}
