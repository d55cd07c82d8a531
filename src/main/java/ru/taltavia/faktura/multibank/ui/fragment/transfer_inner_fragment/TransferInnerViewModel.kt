/*
 * Connects the transfer screen to three storage interactors: update methods hand values straight
 * to them, and read methods wrap an interactor's Rx stream in LiveData.
 */
package ru.taltavia.faktura.multibank.ui.fragment.transfer_inner_fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData

import io.reactivex.BackpressureStrategy

import ru.taltavia.faktura.multibank.model.BonusTotal
import ru.taltavia.faktura.multibank.model.Card
import ru.taltavia.faktura.multibank.storage.IBonusBalanceInteractor
import ru.taltavia.faktura.multibank.storage.IBonusTotalInteractor
import ru.taltavia.faktura.multibank.storage.ICardInteractor

class TransferInnerViewModel(
        private val bonusBalanceInteractor: IBonusBalanceInteractor,
        private val bonusTotalInteractor: IBonusTotalInteractor,
        private val cardInteractor: ICardInteractor): ITransferInnerViewModel {

    override fun updateBonusBalance(bonusBalance: Double) {
        bonusBalanceInteractor.update(bonusBalance)
    }

    /**
     * Each call builds a new LiveData that subscribes only while observed, so callers should keep
     * the instance; LATEST keeps only the newest balance when emissions outpace delivery.
     */
    override fun bonusBalanceData(): LiveData<Double?> {
        val data = (
                bonusBalanceInteractor.get().toFlowable(BackpressureStrategy.LATEST)
        ).toLiveData()
        return data
    }

    override fun updateBonusTotal(bonusTotal: BonusTotal) {
        bonusTotalInteractor.update(bonusTotal)
    }

    /**
     * Same stream-to-LiveData conversion as bonusBalanceData, applied to the card.
     */
    override fun cardData(): LiveData<Card?> {
        val data = (
                cardInteractor.get().toFlowable(BackpressureStrategy.LATEST)
        ).toLiveData()
        return data
    }
}
