/*
 * Exposes the interactor's bonus total as LiveData, converting its stream to a Flowable that keeps
 * only the latest value, so a lagging observer skips stale totals.
 */
package ru.taltavia.faktura.multibank.ui.fragment.main_page_fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData

import io.reactivex.BackpressureStrategy

import ru.taltavia.faktura.multibank.model.BonusTotal
import ru.taltavia.faktura.multibank.storage.IBonusTotalInteractor

class MainPageViewModel(
        private val bonusTotalInteractor: IBonusTotalInteractor
) : IMainPageViewModel {

    override fun bonusTotalData(): LiveData<BonusTotal> = (
            bonusTotalInteractor.get().toFlowable(BackpressureStrategy.LATEST)).toLiveData()
}
