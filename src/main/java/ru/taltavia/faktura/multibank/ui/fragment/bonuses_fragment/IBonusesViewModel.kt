/*
 * Contract for a screen model that observes the current bonus total.
 */
package ru.taltavia.faktura.multibank.ui.fragment.bonuses_fragment

import androidx.lifecycle.LiveData

import ru.taltavia.faktura.multibank.model.BonusTotal

interface IBonusesViewModel {

    fun bonusTotalData(): LiveData<BonusTotal>

}
