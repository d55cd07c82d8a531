/*
 * Holds a control tag's allowed picker range as epoch milliseconds.
 */
package ru.taltavia.faktura.multibank.ui.dialog.calendar

data class PeriodCalendarData(
        val controlTag: String,
        val minDate: Long,
        val maxDate: Long
) {
    /**
     * Zero marks an unset bound; equal bounds count as valid.
     */
    fun isCorrectPeriod(): Boolean {
        return maxDate != 0L && minDate != 0L && maxDate >= minDate
    }
}
