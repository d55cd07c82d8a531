/*
 * Lets the card detail screen observe and write bonus balance and bonus total, and store a card,
 * through three interactors. Balance and total are each read and written through one interactor,
 * so both sides of a value go to the same store. The class keeps no state of its own, and calls
 * may come in any order.
 */
package ru.taltavia.faktura.multibank.ui.fragment.card_detail_fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData

import io.reactivex.BackpressureStrategy.LATEST

import ru.taltavia.faktura.multibank.model.BonusTotal
import ru.taltavia.faktura.multibank.model.Card
import ru.taltavia.faktura.multibank.storage.IBonusBalanceInteractor
import ru.taltavia.faktura.multibank.storage.IBonusTotalInteractor
import ru.taltavia.faktura.multibank.storage.ICardInteractor

class CardDetailViewModel(
        private val bonusBalanceInteractor: IBonusBalanceInteractor,
        private val bonusTotalInteractor: IBonusTotalInteractor,
        private val cardInteractor: ICardInteractor) : ICardDetailViewModel {

    override fun bonusBalanceData(): LiveData<Double> {
        // Builds a new LiveData on each call, subscribed only while it has active observers;
        // LATEST keeps only the newest value.
        return bonusBalanceInteractor.get().toFlowable(LATEST).toLiveData()
    }

    override fun updateBonusBalance(actualBonusBalance: Double) {
        bonusBalanceInteractor.update(actualBonusBalance)
    }

    override fun updateBonusTotal(bonusTotal: BonusTotal) {
        bonusTotalInteractor.update(bonusTotal)
    }

    override fun updateCard(card: Card) {
        // The card is only stored; no stream for it is exposed here.
        cardInteractor.update(card)
    }

    override fun bonusTotalData(): LiveData<BonusTotal> {
        return bonusTotalInteractor.get().toFlowable(LATEST).toLiveData()
    }

}
