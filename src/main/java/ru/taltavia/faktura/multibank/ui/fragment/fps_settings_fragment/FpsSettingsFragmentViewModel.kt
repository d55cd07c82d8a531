/*
 * Forwards each update unchanged to one of three injected interactors, one per value, and keeps no
 * state of its own.
 */
package ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment

import ru.taltavia.faktura.multibank.storage.IFpsAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IFpsDefaultAccountInteractor
import ru.taltavia.faktura.multibank.storage.IFpsPhoneNumberInteractor

class FpsSettingsFragmentViewModel(
	private val fpsPhoneNumberInteractor: IFpsPhoneNumberInteractor,
	private val fpsDefaultAccountInteractor: IFpsDefaultAccountInteractor,
	private val fpsAccountListInteractor: IFpsAccountListInteractor
) : IFpsSettingsFragmentViewModel {

	override fun updateFpsPhoneNumber(phoneNumber: String) {
		fpsPhoneNumberInteractor.update(phoneNumber)
	}

	override fun updateFpsDefaultAccount(defaultAccount: String) {
		fpsDefaultAccountInteractor.update(defaultAccount)
	}

	override fun updateFpsAccountList(accountList: List<String>) {
		fpsAccountListInteractor.update(accountList)
	}
}
