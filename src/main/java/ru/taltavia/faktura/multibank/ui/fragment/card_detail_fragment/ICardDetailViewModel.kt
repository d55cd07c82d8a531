/*
 * Contract for the card detail screen model: observe bonus balance and total, and push new
 * balance, total and card values to storage.
 */
package ru.taltavia.faktura.multibank.ui.fragment.card_detail_fragment

import androidx.lifecycle.LiveData

import ru.taltavia.faktura.multibank.model.BonusTotal
import ru.taltavia.faktura.multibank.model.Card

interface ICardDetailViewModel {

    fun bonusBalanceData(): LiveData<Double>
    fun updateBonusBalance(actualBonusBalance: Double)
    fun updateBonusTotal(bonusTotal: BonusTotal)
    fun updateCard(card: Card)
    fun bonusTotalData(): LiveData<BonusTotal>

}
