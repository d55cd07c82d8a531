package ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.install_bank_fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData

import io.reactivex.BackpressureStrategy

import ru.taltavia.faktura.multibank.storage.IFpsAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IFpsPhoneNumberInteractor

class FpsInstallBankFragmentViewModel(
    private val fpsPhoneNumberInteractor: IFpsPhoneNumberInteractor,
    private val fpsAccountListInteractor: IFpsAccountListInteractor
) : IFpsInstallBankFragmentViewModel {

    override fun fpsPhoneNumberData(): LiveData<String> {
        return fpsPhoneNumberInteractor.get()
            .toFlowable(BackpressureStrategy.LATEST)
            .toLiveData()
    }

    override fun isFpsAccountListEmpty(): LiveData<Boolean> {
        return fpsAccountListInteractor.get()
            .map { accounts -> accounts.isEmpty() }
            .toFlowable(BackpressureStrategy.LATEST)
            .toLiveData()
    }
}
