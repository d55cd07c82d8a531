/*
 * Backs the intra settings screen by joining interactor streams into LiveData. The update methods
 * only forward values to the interactors. The read methods build new combineLatest pipelines over
 * the interactors' get() streams on every call, so nothing is emitted until every source has
 * emitted once, and a change in any source re-emits. Each pipeline is turned into a Flowable
 * keeping only the latest item, then into LiveData.
 */
package ru.taltavia.faktura.multibank.ui.fragment.intra_settings_fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import ru.taltavia.faktura.multibank.datamanager.AccountsListsHelper
import ru.taltavia.faktura.multibank.model.Account
import ru.taltavia.faktura.multibank.model.PayProduct
import ru.taltavia.faktura.multibank.model.PayProductsList
import ru.taltavia.faktura.multibank.storage.IAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IIntraAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IIntraDefaultAccountInteractor

class IntraSettingsViewModel(
    private val intraDefaultAccountInteractor: IIntraDefaultAccountInteractor,
    private val accountListInteractor: IAccountListInteractor,
    private val intraAccountListInteractor: IIntraAccountListInteractor
) : IIntraSettingsViewModel {

    override fun intraProductListData(): LiveData<PayProductsList> {
        return (
            Observable.combineLatest(
                accountListInteractor.get(),
                intraAccountListInteractor.get(),
                BiFunction<List<Account>, List<String>, PayProductsList>
                { primaryList, secondaryList ->
                    val listFinal: ArrayList<PayProduct> = arrayListOf()
                    val newList = AccountsListsHelper.getAccountsAndCards(primaryList as ArrayList)
                    // The outer loop runs over ids, so results follow id-list order. For example,
                    // ids ["B","A"] and products A, B, C give [B, A]. An id with no matching
                    // product adds nothing, and a repeated id adds its product again.
                    for (secondaryItem in secondaryList) {
                        newList.products.forEach {
                            if (secondaryItem == it.productId) {
                                listFinal.add(it)
                            }
                        }
                    }
                    PayProductsList(listFinal)

                }).toFlowable(BackpressureStrategy.LATEST)
        ).toLiveData()
    }

    override fun intraDefaultAccountData(): LiveData<String> {
        return (
            Observable.combineLatest(
                intraDefaultAccountInteractor.get(),
                accountListInteractor.get(),
                intraAccountListInteractor.get(),
                Function3
                { defaultAccount, _, _ -> defaultAccount }).toFlowable(BackpressureStrategy.LATEST)
        ).toLiveData()
    }

    override fun updateAccountsData(accounts: List<Account>) {
        accountListInteractor.update(accounts)
    }

    override fun updateIntraDefaultAccount(defaultAccount: String) {
        intraDefaultAccountInteractor.update(defaultAccount)
    }

    override fun updateIntraAccountList(accountList: List<String>) {
        intraAccountListInteractor.update(accountList)
    }


}
