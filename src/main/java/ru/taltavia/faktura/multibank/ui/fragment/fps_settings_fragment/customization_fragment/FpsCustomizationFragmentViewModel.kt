/*
 * Builds the view model's LiveData by combining interactor Observables, turning them into
 * Flowables with LATEST backpressure, then calling toLiveData. The product stream keeps the
 * accounts and cards whose ids appear in the FPS id list. The default-account stream re-emits the
 * stored default whenever any of its three sources emits. updateAccountsData pushes new accounts
 * into the account interactor that both streams share.
 */
package ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.customization_fragment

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
import ru.taltavia.faktura.multibank.storage.IFpsAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IFpsDefaultAccountInteractor

class FpsCustomizationFragmentViewModel(
    private val fpsDefaultAccountInteractor: IFpsDefaultAccountInteractor,
    private val accountListInteractor: IAccountListInteractor,
    private val fpsAccountListInteractor: IFpsAccountListInteractor
) : IFpsCustomizationFragmentViewModel {

    override fun fpsProductListData(): LiveData<PayProductsList> {
        return (
            Observable.combineLatest(
                accountListInteractor.get(),
                fpsAccountListInteractor.get(),
                BiFunction { accounts: List<Account>, fps: List<String> ->
                    // keep only the products whose ids are in the FPS list
                    val allProducts = AccountsListsHelper.getAccountsAndCards(accounts as ArrayList<Account>)
                    val fpsProducts = ArrayList<PayProduct>()
                    // The output follows the order of the fps id list, not the product order, and
                    // a repeated id adds its product again. For example, fps [B, A] with products
                    // [A, B, C] yields [B, A].
                    for (f in fps)
                        allProducts.products.forEach { p ->
                            if (f == p.productId)
                                fpsProducts.add(p)
                        }
                    PayProductsList(fpsProducts)
                }

            )
                .toFlowable(BackpressureStrategy.LATEST)
        ).toLiveData()
    }

    override fun fpsDefaultAccountData(): LiveData<String> {
        // The two account lists are dropped from the result; they are combined only so the default
        // is emitted again when either list emits, and nothing is emitted until all three sources
        // have emitted once.
        return (
            Observable.combineLatest(
                fpsDefaultAccountInteractor.get(),
                accountListInteractor.get(),
                fpsAccountListInteractor.get(),
                Function3 { defAct: String, acts: List<Account>, fpsActs: List<String> -> defAct })
                .toFlowable(BackpressureStrategy.LATEST)
        ).toLiveData()
    }

    override fun updateAccountsData(accounts: List<Account>) {
        accountListInteractor.update(accounts)
    }

}
