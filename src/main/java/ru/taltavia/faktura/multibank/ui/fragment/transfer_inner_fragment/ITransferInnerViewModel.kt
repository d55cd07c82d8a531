/*
 * Declares the inner transfer screen's view-model contract: setters push bonus balance and total,
 * and LiveData getters expose the bonus balance and a card.
 */
package ru.taltavia.faktura.multibank.ui.fragment.transfer_inner_fragment

import androidx.lifecycle.LiveData

import ru.taltavia.faktura.multibank.model.BonusTotal
import ru.taltavia.faktura.multibank.model.Card

interface ITransferInnerViewModel {

    fun updateBonusBalance(bonusBalance: Double)

    fun bonusBalanceData(): LiveData<Double?>

    fun updateBonusTotal(bonusTotal: BonusTotal)

    fun cardData(): LiveData<Card?>
}
