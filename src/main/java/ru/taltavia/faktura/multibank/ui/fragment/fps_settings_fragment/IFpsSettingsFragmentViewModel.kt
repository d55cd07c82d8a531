/*
 * Lets the fragment push loaded values to a view model that it gets by injection.
 */
package ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment

interface IFpsSettingsFragmentViewModel {
	fun updateFpsPhoneNumber(phoneNumber: String)
	fun updateFpsDefaultAccount(defaultAccount: String)
	fun updateFpsAccountList(accountList: List<String>)
}
