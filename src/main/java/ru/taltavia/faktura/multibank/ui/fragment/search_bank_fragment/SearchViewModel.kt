/*
 * Filters and orders the bank list for the search screen and exposes it, plus the query text, as
 * LiveData. Queries from searchChange and clickClearSearchButton flow through one shared
 * PublishSubject, which selectItemsData combines with the bank list and default payee bank, so a
 * change in any of the three re-emits the list. Item clicks go to bankInteractor.update.
 */
package ru.taltavia.faktura.multibank.ui.fragment.search_bank_fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData

import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.functions.Function3
import io.reactivex.subjects.PublishSubject

import ru.taltavia.faktura.multibank.model.forms.SelectItem
import ru.taltavia.faktura.multibank.storage.IBankInteractor
import ru.taltavia.faktura.multibank.storage.IBankListInteractor
import ru.taltavia.faktura.multibank.storage.IDefaultPayeeBank

class SearchViewModel(private val bankListInteractor: IBankListInteractor,
                      private val bankInteractor: IBankInteractor,
                      private val defaultPayeeBank: IDefaultPayeeBank) : ISearchViewModel {

    private val search = PublishSubject.create<String>()

    override fun searchChange(searchData: String) {
        search.onNext(searchData)
    }

    override fun clickSelectItem(selectItem: SelectItem) {
        bankInteractor.update(selectItem)
    }

    /**
     * startWith("") lets the unfiltered list emit before any typing; a blank query skips the
     * case-insensitive name filter.
     */
    override fun selectItemsData() = (Observable.combineLatest(
            bankListInteractor.get(),
            search.startWith(""),
            defaultPayeeBank.get(),
            Function3<List<SelectItem>, String, String, List<SelectItem>> { list, search, defaultBankName ->
                val filtered = if (search.isBlank()) list else list.filter { it.name.contains(search, true) }
                // The default bank goes first
                filtered.sortedBy {
                    // false sorts before true, so the item whose id equals the default bank name
                    // comes first, and the stable sort keeps the rest in list order.
                    it.id != defaultBankName
                }
            }).toFlowable(BackpressureStrategy.LATEST)).toLiveData()

    override fun searchData() = search.toFlowable(BackpressureStrategy.LATEST).toLiveData()!!

    override fun clickClearSearchButton() {
        search.onNext("")
    }
}
