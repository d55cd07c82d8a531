/*
 * Contract for the intra settings screen: it observes a product list and a default account string,
 * and pushes accounts, a default account and account ids back.
 */
package ru.taltavia.faktura.multibank.ui.fragment.intra_settings_fragment

import androidx.lifecycle.LiveData
import ru.taltavia.faktura.multibank.model.Account
import ru.taltavia.faktura.multibank.model.PayProductsList

interface IIntraSettingsViewModel {

    fun intraProductListData(): LiveData<PayProductsList>
    fun intraDefaultAccountData(): LiveData<String>
    fun updateAccountsData(accounts: List<Account>)
    fun updateIntraDefaultAccount(defaultAccount: String)
    fun updateIntraAccountList(accountList: List<String>)
}
