/*
 * Declares a view model that exposes the bonus total as LiveData.
 */
package ru.taltavia.faktura.multibank.ui.fragment.main_page_fragment

import androidx.lifecycle.LiveData

import ru.taltavia.faktura.multibank.model.BonusTotal

interface IMainPageViewModel {

    fun bonusTotalData(): LiveData<BonusTotal>
}
