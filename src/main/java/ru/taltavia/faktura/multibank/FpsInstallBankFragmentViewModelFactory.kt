package ru.taltavia.faktura.multibank

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import ru.taltavia.faktura.multibank.storage.IFpsAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IFpsPhoneNumberInteractor
import ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.install_bank_fragment.FpsInstallBankFragmentViewModel
import ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.install_bank_fragment.IFpsInstallBankFragmentViewModel

internal class FpsInstallBankFragmentViewModelFactory(private val thisModule: ModuleDefinition) :
    Function1<ParameterList, IFpsInstallBankFragmentViewModel> {
    override fun invoke(it: ParameterList): IFpsInstallBankFragmentViewModel {
        val iFpsPhoneNumberInteractor: IFpsPhoneNumberInteractor = thisModule.koinContext.instanceRegistry.resolve(
            InstanceRequest(
                "",
                IFpsPhoneNumberInteractor::class,
                null,
                emptyParameterDefinition()
            )
        )
        val iFpsAccountListInteractor: IFpsAccountListInteractor = thisModule.koinContext.instanceRegistry.resolve(
            InstanceRequest(
                "",
                IFpsAccountListInteractor::class,
                null,
                emptyParameterDefinition()
            )
        )
        return FpsInstallBankFragmentViewModel(
            iFpsPhoneNumberInteractor,
            iFpsAccountListInteractor
        )
    }
}
