package ru.taltavia.faktura.multibank

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import ru.taltavia.faktura.multibank.storage.IFpsAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IFpsDefaultAccountInteractor
import ru.taltavia.faktura.multibank.storage.IFpsPhoneNumberInteractor
import ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.FpsSettingsFragmentViewModel
import ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.IFpsSettingsFragmentViewModel

internal class FpsSettingsFragmentViewModelFactory(private val module: ModuleDefinition) : (ParameterList) -> IFpsSettingsFragmentViewModel {
    override fun invoke(it: ParameterList): IFpsSettingsFragmentViewModel {
        val fpsPhoneNumberInteractor = module.koinContext.instanceRegistry.resolve<IFpsPhoneNumberInteractor>(InstanceRequest("", IFpsPhoneNumberInteractor::class, null, emptyParameterDefinition()))
        val fpsDefaultAccountInteractor = module.koinContext.instanceRegistry.resolve<IFpsDefaultAccountInteractor>(InstanceRequest("", IFpsDefaultAccountInteractor::class, null, emptyParameterDefinition()))
        val fpsAccountListInteractor = module.koinContext.instanceRegistry.resolve<IFpsAccountListInteractor>(InstanceRequest("", IFpsAccountListInteractor::class, null, emptyParameterDefinition()))
        return FpsSettingsFragmentViewModel(fpsPhoneNumberInteractor, fpsDefaultAccountInteractor, fpsAccountListInteractor)
    }
}
