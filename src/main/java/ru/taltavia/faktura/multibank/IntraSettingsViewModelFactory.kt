package ru.taltavia.faktura.multibank

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import ru.taltavia.faktura.multibank.storage.IAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IIntraAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IIntraDefaultAccountInteractor
import ru.taltavia.faktura.multibank.ui.fragment.intra_settings_fragment.IIntraSettingsViewModel
import ru.taltavia.faktura.multibank.ui.fragment.intra_settings_fragment.IntraSettingsViewModel

internal class IntraSettingsViewModelFactory(private val thisModule: ModuleDefinition) :
    Function1<ParameterList, IIntraSettingsViewModel> {
    override fun invoke(it: ParameterList): IIntraSettingsViewModel {
        val iIntraDefaultAccountInteractor: IIntraDefaultAccountInteractor = thisModule.koinContext.instanceRegistry.resolve(
            InstanceRequest(
                "",
                IIntraDefaultAccountInteractor::class,
                null,
                emptyParameterDefinition()
            )
        )
        val iAccountListInteractor: IAccountListInteractor = thisModule.koinContext.instanceRegistry.resolve(
            InstanceRequest(
                "",
                IAccountListInteractor::class,
                null,
                emptyParameterDefinition()
            )
        )
        val iIntraAccountListInteractor: IIntraAccountListInteractor = thisModule.koinContext.instanceRegistry.resolve(
            InstanceRequest(
                "",
                IIntraAccountListInteractor::class,
                null,
                emptyParameterDefinition()
            )
        )
        return IntraSettingsViewModel(
            iIntraDefaultAccountInteractor,
            iAccountListInteractor,
            iIntraAccountListInteractor
        )
    }
}
