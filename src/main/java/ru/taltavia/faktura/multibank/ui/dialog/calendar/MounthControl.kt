/*
 * Adds a month-and-year picker to a DateControl. showDialog resets date to now and opens
 * MonthPickerDialog on the current month and year. On selection it stores the first day of the
 * chosen month in date, then calls updateDefValue and onChangeEvent and shows the formatted month
 * and year on the control, in that order, after date is set.
 */
package ru.taltavia.faktura.multibank.ui.dialog.calendar

import android.content.Context

import com.whiteelephant.monthpicker.MonthPickerDialog

import java.util.Calendar
import java.util.GregorianCalendar

import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.model.forms.DateControl
import ru.taltavia.faktura.multibank.util.TimeUtils

class MounthControl(context: Context) : DateControl(context) {

    override fun showDialog() {
        date = GregorianCalendar()

        val builder = MonthPickerDialog.Builder(
                context,
                object : MonthPickerDialog.OnDateSetListener {
                    override fun onDateSet(selectedMonth: Int, selectedYear: Int) {
                        val tempCalendar = Calendar.getInstance()

                        // Months are zero-based, as from Calendar.MONTH; for example,
                        // selectedMonth 0 gives day 1 of January in selectedYear, keeping the
                        // current time of day.
                        tempCalendar.set(selectedYear, selectedMonth, 1)

                        if (date == null) {
                            date = GregorianCalendar()
                        }

                        date!!.timeInMillis = tempCalendar.timeInMillis

                        updateDefValue()
                        onChangeEvent()

                        setHackTextOnControl(
                                TimeUtils.formatMonthAndYear(
                                        context,
                                        date
                                )
                        )
                    }
                },
                date!!.get(Calendar.YEAR),
                date!!.get(Calendar.MONTH)
        )

        builder.setTitle(resources.getString(R.string.period_hint)).build().show()
    }
}
