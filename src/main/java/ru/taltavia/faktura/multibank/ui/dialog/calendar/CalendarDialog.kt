/*
 * Shows a DatePicker dialog that reports the picked day as epoch milliseconds through a callback
 * and then closes itself. The start date is the tag's remembered last pick from the
 * activity-scoped CalendarViewModel when that is enabled, otherwise dateControl's date, otherwise
 * today. A stored valid period limits the picker to that range. A year change alone only updates
 * lastYear and keeps the dialog open; a day pick in the shown year commits. Platform header views
 * are restyled or hidden by looking up their internal ids by name.
 */
package ru.taltavia.faktura.multibank.ui.dialog.calendar

import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders

import java.util.Calendar

import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.model.forms.DateControl

open class CalendarDialog : DialogFragment(), DatePicker.OnDateChangedListener {

    /**
     * Names of platform-internal views, resolved at runtime with getIdentifier using the id type
     * and android package below.
     */
    private val CALENDAR_HEADER_TEXT_ID = "date_picker_header"
    private val CALENDAR_MONTH_LAYOUT_ID = "date_picker_month_and_day_layout"
    private val YEAR_NAME_ID = "date_picker_header_year"
    private val ID = "id"
    private val ANDROID = "android"
    /**
     * Taken from the activity's ViewModelProvider, so every CalendarDialog in the same activity
     * shares the stored last dates and periods.
     */
    protected lateinit var mViewModel: CalendarViewModel

    var dateControl: DateControl? = null
    var dateControlTag: String? = null

    /**
     * Year currently shown; onDateChanged compares against it to tell a year switch from a day
     * pick.
     */
    private var lastYear: Int = 0

    private lateinit var listner: ((date: Long) -> Unit)
    private var isSaveAndLoadLastDate = true

    /**
     * True only while min and max dates are being applied, so that onDateChanged neither saves nor
     * dismisses during that time.
     */
    protected var isNowSetDats = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // activity!! throws if the dialog is not attached to an activity.
        mViewModel = ViewModelProviders.of(activity!!).get(CalendarViewModel::class.java)
        return inflater.inflate(R.layout.dialog_calendar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val date: Calendar = dateControl?.date ?: Calendar.getInstance()
        lastYear = date.get(Calendar.YEAR)

        val lastDate = mViewModel.getLastDate(dateControlTag)
        // A remembered date wins only when saving and loading is enabled; LastDateData.mounth is
        // zero-based, like DatePicker months.
        if (lastDate != null && isSaveAndLoadLastDate) {
            requireView().findViewById<DatePicker>(R.id.date_picker)
                    .init(lastDate.year, lastDate.mounth, lastDate.day, this)
        } else {
            requireView().findViewById<DatePicker>(R.id.date_picker)
                    .init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), this)
        }

        val periodDate = mViewModel.getPeriodDate(dateControlTag)
        // Bounds apply only when both are non-zero and max is not before min, as checked by
        // isCorrectPeriod.
        if (periodDate != null && periodDate.isCorrectPeriod()) {
            isNowSetDats = true

            //ограничиваем выбор даты периодом; onDateChanged на это время игнорируется
            requireView().findViewById<DatePicker>(R.id.date_picker).minDate = periodDate.minDate
            requireView().findViewById<DatePicker>(R.id.date_picker).maxDate = periodDate.maxDate

            isNowSetDats = false
        }

        changeYearSize()
        changeForOldAndroid()
    }

    private fun changeForOldAndroid() {
        // On API 22 and below, hides the header day text and the month-and-day layout; either may
        // be absent, hence the null-safe calls.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val headerTextDayayout: View? = requireView().findViewById<DatePicker>(R.id.date_picker)
                    .findViewById(Resources.getSystem().getIdentifier(CALENDAR_HEADER_TEXT_ID, ID, ANDROID))

            val headerLayout: View? = requireView().findViewById<DatePicker>(R.id.date_picker)
                    .findViewById(Resources.getSystem().getIdentifier(CALENDAR_MONTH_LAYOUT_ID, ID, ANDROID))

            headerTextDayayout?.visibility = View.GONE
            headerLayout?.visibility = View.GONE
        }
    }

    private fun changeYearSize() {
        val calendarHeaderYear: TextView? = requireView().findViewById<DatePicker>(R.id.date_picker)
                .findViewById(Resources.getSystem().getIdentifier(YEAR_NAME_ID, ID, ANDROID))

        // When no year view is found, the header is left unchanged.
        if (calendarHeaderYear != null) {
            calendarHeaderYear.setTextSize(resources.getDimension(R.dimen.text_date_piker))

            (calendarHeaderYear.layoutParams as LinearLayout.LayoutParams).apply {
                bottomMargin = resources.getDimension(R.dimen.margin_date_piker).toInt()
                topMargin = resources.getDimension(R.dimen.margin_date_piker).toInt()
                calendarHeaderYear.layoutParams = this
            }

            // Puts the edit icon to the right of the year text.
            calendarHeaderYear.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edite, 0)
        }
    }

    override fun onDateChanged(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        if (isNowSetDats)
            return

        // A year change only records the new year and keeps the dialog open; for example, lastYear
        // 2023 and a switch to 2021 sets lastYear to 2021, and the next day picked in 2021
        // commits.
        if (lastYear != year) {
            lastYear = year
            return
        }

        // Remembers the pick per tag, so the next dialog for the same control opens on it.
        if (dateControlTag != null && isSaveAndLoadLastDate) {
            mViewModel.setLastDate(dateControlTag!!, year, month, dayOfMonth)
        }

        val calendar = Calendar.getInstance()
        // set changes only year, month and day, so the result keeps the current time of day in the
        // default time zone.
        calendar.set(year, month, dayOfMonth)
        listner.invoke(calendar.timeInMillis)
        dismiss()
    }

    /**
     * Must be called before the user picks a day, otherwise invoking the uninitialized lateinit
     * callback throws.
     */
    fun setListner(listner: (date: Long) -> Unit) {
        this.listner = listner
    }

    /**
     * Passing false both ignores any remembered date on open and stops recording new picks.
     */
    fun setIsSaveAndLoadLastDate(isSave: Boolean) {
        isSaveAndLoadLastDate = isSave
    }
}
