/*
 * Turns the bonus-total stream from its interactor into LiveData for the bonuses screen; the class
 * holds no state of its own.
 */
package ru.taltavia.faktura.multibank.ui.fragment.bonuses_fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData

import io.reactivex.BackpressureStrategy.LATEST

import ru.taltavia.faktura.multibank.model.BonusTotal
import ru.taltavia.faktura.multibank.storage.IBonusTotalInteractor

class BonusesViewModel(private val bonusTotalInteractor: IBonusTotalInteractor)
    : IBonusesViewModel {

    override fun bonusTotalData(): LiveData<BonusTotal> {
        return bonusTotalInteractor.get().toFlowable(LATEST).toLiveData()
    }

}
