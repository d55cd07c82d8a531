/*
 * Bridges two storage interactors to the finances screen: the bonus balance is read as LiveData,
 * and account lists are pushed to the account-list interactor.
 */
package ru.taltavia.faktura.multibank.ui.fragment.abstract_finances_fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData

import io.reactivex.BackpressureStrategy.LATEST

import ru.taltavia.faktura.multibank.model.Account
import ru.taltavia.faktura.multibank.storage.IAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IBonusBalanceInteractor

class AbstractFinancesViewModel(
        private val bonusBalanceInteractor: IBonusBalanceInteractor,
        private val accountListInteractor: IAccountListInteractor)
    : IAbstractFinancesViewModel {

    override fun bonusBalanceData(): LiveData<Double> {
        // Each call returns a fresh LiveData; LATEST keeps only the newest balance when the
        // observer lags.
        return bonusBalanceInteractor.get().toFlowable(LATEST).toLiveData()
    }

    override fun updateAccountsList(accounts: ArrayList<Account>) {
        accountListInteractor.update(accounts)
    }

}
