/*
 * Holds one control tag's last picked day, with mounth zero-based as DatePicker reports it.
 */
package ru.taltavia.faktura.multibank.ui.dialog.calendar

data class LastDateData(
        val controlTag: String,
        val year: Int,
        val mounth: Int,
        val day: Int
)
