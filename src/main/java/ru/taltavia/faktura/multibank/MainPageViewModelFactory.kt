package ru.taltavia.faktura.multibank

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import ru.taltavia.faktura.multibank.storage.IBonusTotalInteractor
import ru.taltavia.faktura.multibank.ui.fragment.main_page_fragment.IMainPageViewModel
import ru.taltavia.faktura.multibank.ui.fragment.main_page_fragment.MainPageViewModel

internal class MainPageViewModelFactory(private val module: ModuleDefinition) : (ParameterList) -> IMainPageViewModel {
    override fun invoke(it: ParameterList): IMainPageViewModel {
        val bonusTotalInteractor = module.koinContext.instanceRegistry.resolve<IBonusTotalInteractor>(InstanceRequest("", IBonusTotalInteractor::class, null, emptyParameterDefinition()))
        return MainPageViewModel(bonusTotalInteractor)
    }
}
