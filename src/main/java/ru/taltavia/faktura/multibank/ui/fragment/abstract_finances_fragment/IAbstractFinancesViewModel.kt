/*
 * Contract for a finances screen model: observe the bonus balance and replace the stored account
 * list.
 */
package ru.taltavia.faktura.multibank.ui.fragment.abstract_finances_fragment

import androidx.lifecycle.LiveData

import ru.taltavia.faktura.multibank.model.Account

interface IAbstractFinancesViewModel {

    fun bonusBalanceData(): LiveData<Double>
    fun updateAccountsList(accounts: ArrayList<Account>)

}
