package ru.taltavia.faktura.multibank

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import ru.taltavia.faktura.multibank.storage.IAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IFpsAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IFpsDefaultAccountInteractor
import ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.customization_fragment.FpsCustomizationFragmentViewModel
import ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.customization_fragment.IFpsCustomizationFragmentViewModel

internal class FpsCustomizationFragmentViewModelFactory(private val thisModule: ModuleDefinition) :
    Function1<ParameterList, IFpsCustomizationFragmentViewModel> {
    override fun invoke(it: ParameterList): IFpsCustomizationFragmentViewModel {
        val iFpsDefaultAccountInteractor: IFpsDefaultAccountInteractor = thisModule.koinContext.instanceRegistry.resolve(
            InstanceRequest(
                "",
                IFpsDefaultAccountInteractor::class,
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
        val iFpsAccountListInteractor: IFpsAccountListInteractor = thisModule.koinContext.instanceRegistry.resolve(
            InstanceRequest(
                "",
                IFpsAccountListInteractor::class,
                null,
                emptyParameterDefinition()
            )
        )
        return FpsCustomizationFragmentViewModel(
            iFpsDefaultAccountInteractor,
            iAccountListInteractor,
            iFpsAccountListInteractor
        )
    }
}
