// Stand-in for com.whiteelephant:monthpicker, which no registry here serves: a dialog that picks a month and a
// year and hands them to its listener.
package com.whiteelephant.monthpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;

public class MonthPickerDialog {
    private final AlertDialog dialog;

    public interface OnDateSetListener {
        void onDateSet(int selectedMonth, int selectedYear);
    }

    private MonthPickerDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final Context context;
        private final OnDateSetListener listener;
        private final int year;
        private final int month;
        private String title;

        public Builder(Context context, OnDateSetListener listener, int year, int month) {
            this.context = context;
            this.listener = listener;
            this.year = year;
            this.month = month;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MonthPickerDialog build() {
            NumberPicker monthPicker = new NumberPicker(context);
            monthPicker.setMinValue(0);
            monthPicker.setMaxValue(11);
            monthPicker.setDisplayedValues(new DateFormatSymbols().getMonths());
            monthPicker.setValue(month);
            NumberPicker yearPicker = new NumberPicker(context);
            yearPicker.setMinValue(year - 100);
            yearPicker.setMaxValue(year + 100);
            yearPicker.setValue(year);
            LinearLayout layout = new LinearLayout(context);
            layout.addView(monthPicker);
            layout.addView(yearPicker);
            return new MonthPickerDialog(new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok,
                            (d, which) -> listener.onDateSet(monthPicker.getValue(), yearPicker.getValue()))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create());
        }
    }
}
