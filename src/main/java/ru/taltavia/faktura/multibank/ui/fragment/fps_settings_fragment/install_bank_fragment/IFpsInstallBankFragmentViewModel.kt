/*
 * Declares two observable values a screen reads: a phone number string and a flag for whether an
 * account list is empty.
 */
package ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.install_bank_fragment

import androidx.lifecycle.LiveData

interface IFpsInstallBankFragmentViewModel{
    fun fpsPhoneNumberData():LiveData<String>
    fun isFpsAccountListEmpty():LiveData<Boolean>
}
