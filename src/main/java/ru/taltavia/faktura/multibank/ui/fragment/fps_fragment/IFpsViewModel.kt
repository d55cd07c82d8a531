/*
 * Contract for a screen model that observes the selected bank and stores the bank list and default
 * payee bank.
 */
package ru.taltavia.faktura.multibank.ui.fragment.fps_fragment

import androidx.lifecycle.LiveData

import ru.taltavia.faktura.multibank.model.forms.SelectItem

interface IFpsViewModel {

    fun selectedBankData(): LiveData<SelectItem>
    fun updateBankList(banks: List<SelectItem>)
    fun updateDefaultPayeeBank(defaultPayeeBankName: String)

}
