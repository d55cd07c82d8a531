/*
 * Keeps, per control tag, the last picked day and an allowed min/max period for CalendarDialog,
 * each list holding at most one entry per tag. Setters replace an existing entry for the tag,
 * moving it to the end of the list, or else append a new one. Getters search linearly and return
 * null for a null or unknown tag.
 */
package ru.taltavia.faktura.multibank.ui.dialog.calendar

import androidx.lifecycle.ViewModel

import java.util.ArrayList

/**
 * ViewModel для хранения последней выбранной даты и допустимого периода календаря по тегу контрола
 */

class CalendarViewModel : ViewModel() {

    private val lastDateList = ArrayList<LastDateData>()
    private val periodDateList = ArrayList<PeriodCalendarData>()

    /**
     * Bounds are stored unchecked; the dialog applies them only if isCorrectPeriod holds.
     */
    fun setPeriodDate(dateControlTag: String, minData: Long, maxData: Long) {
        periodDateList.forEach {
            if (it.controlTag == dateControlTag) {
                periodDateList.remove(it)
                periodDateList.add(PeriodCalendarData(dateControlTag, minData, maxData))
                return
            }
        }
        periodDateList.add(PeriodCalendarData(dateControlTag, minData, maxData))
    }

    fun getPeriodDate(dateControlTag: String?): PeriodCalendarData? {
        if (dateControlTag == null)
            return null

        periodDateList.forEach {
            if (it.controlTag == dateControlTag) {
                return it
            }
        }
        return null
    }

    fun setLastDate(fragmentTag: String, year: Int, month: Int, day: Int) {
        lastDateList.forEach {
            if (it.controlTag == fragmentTag) {
                lastDateList.remove(it)
                lastDateList.add(LastDateData(fragmentTag, year, month, day))
                return
            }
        }
        lastDateList.add(LastDateData(fragmentTag, year, month, day))
    }

    fun getLastDate(fragmentTag: String?): LastDateData? {
        if (fragmentTag == null)
            return null

        lastDateList.forEach {
            if (it.controlTag == fragmentTag) {
                return it
            }
        }
        return null
    }
}
