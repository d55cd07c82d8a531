/*
 * Contract the customization fragment injects: two LiveData streams it observes, one for FPS
 * products and one for the default account, plus a way to push accounts.
 */
package ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.customization_fragment

import androidx.lifecycle.LiveData

import ru.taltavia.faktura.multibank.model.Account
import ru.taltavia.faktura.multibank.model.PayProductsList

interface IFpsCustomizationFragmentViewModel {
    fun fpsProductListData(): LiveData<PayProductsList>
    fun fpsDefaultAccountData(): LiveData<String>
    fun updateAccountsData(accounts: List<Account>)
}
