/*
 * Shows a full-screen dialog where the user picks a date range on one date picker and returns it
 * through OnDateSetListener. The start date is picked first and the end date next. setPeriod must
 * run before the view is created, because it fills controlTag and the default bounds that
 * onViewCreated applies to the picker. The start and end labels also switch modes: clicking one
 * clears its value and loosens the matching picker bound. setStartTime and setEndTime reuse those
 * clicks, then store the new value and tighten the bound, while isStart, startMs and endMs carry
 * the selection between picker callbacks.
 */
package ru.taltavia.faktura.multibank.ui.dialog.calendar

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders

import java.util.Calendar
import java.util.Date

import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.ui.view.DatePickerScrollable
import ru.taltavia.faktura.multibank.util.PeriodUtils
import ru.taltavia.faktura.multibank.util.TimeUtils

class PeriodDialog : CalendarDialog() {
    /**
     * Wait in milliseconds before updateDate moves the picker; isUpdate stays set for this whole
     * span.
     */
    private val DELAY = 300L

    /**
     * Gets the result when OK is pressed: a period name with start and end milliseconds, or null
     * with zeros when either end is missing.
     */
    interface OnDateSetListener {
        fun onDateSet(name: String?, startMs: Long, endMs: Long)
    }

    /**
     * Epoch milliseconds when the dialog object was made; the end label uses it as the picker's
     * upper bound while an end date is being chosen.
     */
    private var CURENT_DATE = Calendar.getInstance().time.time
    /**
     * Twice the current epoch milliseconds, a far-future upper bound used when setPeriod gets an
     * end of 0.
     */
    private var FUTURE_DATE = CURENT_DATE * 2
    /**
     * Picker bounds applied in onViewCreated; they keep the no-bound sentinels unless setPeriod
     * replaces them.
     */
    private var defStartMs = MIN_NUL_PERIOD_VALUE
    private var defEndMs = MAX_NUL_PERIOD_VALUE

    /**
     * Must be set through setListener before OK is pressed, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: OnDateSetListener
    private lateinit var controlTag: String
    /**
     * Chosen range in epoch milliseconds; null means that end is not picked yet.
     */
    private var startMs: Long? = null
    private var endMs: Long? = null
    private var isUpdate: Boolean = false

    fun setListener(onDateSetListener: OnDateSetListener) {
        this.listener = onDateSetListener
    }

    /**
     * When true, onViewCreated shows the defaults as an already chosen range, but only if both
     * differ from the sentinels.
     */
    private var isNeedSetValue: Boolean = false

    /**
     * Only a pair of non-null values changes the defaults: a 0 start keeps the current default
     * start and a 0 end becomes FUTURE_DATE. For example, (0, 0) leaves defStartMs at
     * MIN_NUL_PERIOD_VALUE, so no range is prefilled even with isNeedSetValue.
     */
    fun setPeriod(startMs: Long?, endMs: Long?, controlTag: String, isNeedSetValue: Boolean = false) {

        if (startMs != null && endMs != null) {
            this.defStartMs = if (startMs == 0L) defStartMs else startMs
            this.defEndMs = if (endMs == 0L) FUTURE_DATE else endMs
        }
        this.controlTag = controlTag
        this.isNeedSetValue = isNeedSetValue
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view model is scoped to the activity, so stored periods are shared with anything
        // else that gets CalendarViewModel from the same activity.
        mViewModel = ViewModelProviders.of(activity!!).get(CalendarViewModel::class.java)

        return inflater.inflate(R.layout.dialog_period, container, false)
    }


    /**
     * Stores the defaults for controlTag only when the view model has nothing for it yet; an
     * existing entry is kept and is not read back into the defaults.
     */
    private fun getPeriodDate() {
        if (mViewModel.getPeriodDate(controlTag) == null) {
            mViewModel.setPeriodDate(controlTag, defStartMs, defEndMs)
        }
    }

    // Moves the picker to the first day of the given month; date changes are ignored until then
    fun updateDate(calendar: Calendar?) {

        isUpdate = calendar != null
        if (calendar != null) {
            Handler().postDelayed({
                // Day 1 exists in every month; the view must still exist when the delay ends,
                // since view!! is used.
                view!!.findViewById<DatePickerScrollable>(R.id.date_picker).updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1)
                isUpdate = false

            }, DELAY)
        }
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            // Stretches the dialog window to fill the screen in both directions.
            dialog.window?.setLayout(width, height)

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        getPeriodDate()
        // Bounds come from the setPeriod defaults, or from the sentinels when it gave none.
        view.findViewById<DatePickerScrollable>(R.id.date_picker).setMinDate(defStartMs)
        view.findViewById<DatePickerScrollable>(R.id.date_picker).setMaxDate(defEndMs)

        if (isNeedSetValue && defStartMs != MIN_NUL_PERIOD_VALUE && defEndMs != MAX_NUL_PERIOD_VALUE) {
            startMs = defStartMs
            endMs = defEndMs

            view.findViewById<TextView>(R.id.text_start).text = TimeUtils.formatDate(Date(startMs!!))
            view.findViewById<TextView>(R.id.text_end).text = TimeUtils.formatDate(Date(endMs!!))
        }

        view.findViewById<TextView>(R.id.button_ok_period).setOnClickListener {

            if (startMs != null && endMs != null) {

                val calFrom: Calendar = Calendar.getInstance()
                calFrom.time = Date(startMs!!)
                val calTo: Calendar = Calendar.getInstance()
                calTo.time = Date(endMs!!)

                listener.onDateSet(PeriodUtils.getNameForPeriod(context, false, calFrom, calTo), startMs!!, endMs!!)
            } else {
                listener.onDateSet(null, 0, 0)
            }

            dismiss()
        }

        view.findViewById<TextView>(R.id.button_clear_period).setOnClickListener {
            startMs = null
            endMs = null

            view.findViewById<TextView>(R.id.text_start).setText(R.string.period_start)
            view.findViewById<TextView>(R.id.text_end).setText(R.string.period_end)
            isStart = true

            view.findViewById<TextView>(R.id.text_start).setTextColor(resources.getColor(R.color.logo_btn_bg))
            view.findViewById<TextView>(R.id.text_end).setTextColor(resources.getColor(R.color.logo_btn_bg_disable))

            // Widens the picker back to the sentinel range so any date can start a new selection.
            view.findViewById<DatePickerScrollable>(R.id.date_picker).setMaxDate(MAX_NUL_PERIOD_VALUE)
            view.findViewById<DatePickerScrollable>(R.id.date_picker).setMinDate(MIN_NUL_PERIOD_VALUE)
            view.findViewById<DatePickerScrollable>(R.id.date_picker).invalidate()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                view.findViewById<DatePickerScrollable>(R.id.date_picker).invalidateOutline()
        }

        // Switches to start mode: clears the start and drops the lower bound, while any upper
        // bound stays.
        view.findViewById<TextView>(R.id.text_start).setOnClickListener {
            view.findViewById<TextView>(R.id.text_start).setTextColor(resources.getColor(R.color.logo_btn_bg))
            view.findViewById<TextView>(R.id.text_end).setTextColor(resources.getColor(R.color.logo_btn_bg_disable))
            isStart = true
            startMs = null
            view.findViewById<DatePickerScrollable>(R.id.date_picker).setMinDate(MIN_NUL_PERIOD_VALUE)
            view.findViewById<DatePickerScrollable>(R.id.date_picker).invalidate()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                view.findViewById<DatePickerScrollable>(R.id.date_picker).invalidateOutline()

        }

        // Switches to end mode: clears the end and caps the picker at CURENT_DATE rather than at
        // the default end.
        view.findViewById<TextView>(R.id.text_end).setOnClickListener {
            view.findViewById<TextView>(R.id.text_start).setTextColor(resources.getColor(R.color.logo_btn_bg_disable))
            view.findViewById<TextView>(R.id.text_end).setTextColor(resources.getColor(R.color.logo_btn_bg))
            isStart = false
            endMs = null
            view.findViewById<DatePickerScrollable>(R.id.date_picker).setMaxDate(CURENT_DATE)
            view.findViewById<DatePickerScrollable>(R.id.date_picker).invalidate()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                view.findViewById<DatePickerScrollable>(R.id.date_picker).invalidateOutline()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    private var isStart: Boolean = true
    override fun onDateChanged(datePicker: DatePicker?, year: Int, month: Int, day: Int) {
        // isNowSetDats stays set while the body runs, so a call arriving meanwhile does nothing;
        // isUpdate skips changes made by updateDate.
        if (!isNowSetDats && !isUpdate) {
            isNowSetDats = true
            val calendar = Calendar.getInstance()
            // Only the date fields change, so the result keeps the current time of day: picking 5
            // March at 14:30 yields 5 March 14:30 in milliseconds.
            calendar.set(year, month, day)
            if (isStart) {
                // A start later than the chosen end drops that end: the end label click clears
                // endMs, then the label is reset.
                if (endMs != null && calendar.time.time > endMs!!) {
                    view!!.findViewById<TextView>(R.id.text_end).performClick()
                    view!!.findViewById<TextView>(R.id.text_end).setText(R.string.period_end)
                }
                setStartTime(calendar.time.time, TimeUtils.formatDate(calendar.time))
                isStart = false
            } else {
                setEndTime(calendar.time.time, TimeUtils.formatDate(calendar.time))
                // startMs is read before setStartTime's label click clears it, so the stored start
                // is restored and the picker is again bounded from start to end; the label keeps
                // its own text.
                setStartTime(startMs, view!!.findViewById<TextView>(R.id.text_start).text.toString())
                isStart = true
            }

            view!!.findViewById<DatePickerScrollable>(R.id.date_picker).invalidate()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                view!!.findViewById<DatePickerScrollable>(R.id.date_picker).invalidateOutline()
            isNowSetDats = false
        }

    }

    /**
     * The label click first resets start mode and the lower bound. The following lines overwrite
     * that with the new value, highlight the end label and raise the lower bound to the start.
     */
    private fun setStartTime(time: Long?, formatDate: String) {
        view!!.findViewById<TextView>(R.id.text_start).performClick()
        startMs = time
        view!!.findViewById<TextView>(R.id.text_start).setText(formatDate)

        view!!.findViewById<TextView>(R.id.text_start).setTextColor(resources.getColor(R.color.logo_btn_bg_disable))
        view!!.findViewById<TextView>(R.id.text_end).setTextColor(resources.getColor(R.color.logo_btn_bg))

        if (startMs != null) {
            view!!.findViewById<DatePickerScrollable>(R.id.date_picker).setMinDate(startMs!!)
        }
    }

    /**
     * Follows the same pattern as setStartTime: the end label click clears endMs and caps the
     * picker at CURENT_DATE. The new end then replaces both and becomes the upper bound.
     */
    private fun setEndTime(time: Long, formatDate: String) {
        view!!.findViewById<TextView>(R.id.text_end).performClick()
        endMs = time
        view!!.findViewById<TextView>(R.id.text_end).setText(formatDate)

        if (endMs != null) {
            view!!.findViewById<DatePickerScrollable>(R.id.date_picker).setMaxDate(endMs!!)
        }
    }

    companion object {
        const val WITHOUT_DATE = 0L

        /**
         * These values act as sentinels for no lower and no upper bound; onViewCreated compares
         * the defaults against them to decide whether to prefill a range.
         */
        const val MIN_NUL_PERIOD_VALUE = -2208961660251L

        const val MAX_NUL_PERIOD_VALUE = 2208962243745L
    }
}
