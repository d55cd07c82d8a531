/*
 * Connects its screen to bank storage: the selected bank is read as LiveData, while the bank list
 * and the default payee bank name are written to two other interactors. The class holds no state
 * of its own.
 */
package ru.taltavia.faktura.multibank.ui.fragment.fps_fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData

import io.reactivex.BackpressureStrategy.LATEST

import ru.taltavia.faktura.multibank.model.forms.SelectItem
import ru.taltavia.faktura.multibank.storage.IBankInteractor
import ru.taltavia.faktura.multibank.storage.IBankListInteractor
import ru.taltavia.faktura.multibank.storage.IDefaultPayeeBank

class FpsViewModel(
        private val bankInteractor: IBankInteractor,
        private val bankListInteractor: IBankListInteractor,
        private val defaultPayeeBank: IDefaultPayeeBank)
    : IFpsViewModel {

    override fun selectedBankData(): LiveData<SelectItem> {
        // LATEST keeps only the newest selection if the observer lags; a new LiveData is built on
        // each call.
        return bankInteractor.get().toFlowable(LATEST).toLiveData()
    }

    override fun updateBankList(banks: List<SelectItem>) {
        bankListInteractor.update(banks)
    }

    override fun updateDefaultPayeeBank(defaultPayeeBankName: String) {
        defaultPayeeBank.update(defaultPayeeBankName)
    }

}
