package ru.taltavia.faktura.multibank

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import ru.taltavia.faktura.multibank.storage.IBonusTotalInteractor
import ru.taltavia.faktura.multibank.ui.fragment.bonuses_fragment.BonusesViewModel
import ru.taltavia.faktura.multibank.ui.fragment.bonuses_fragment.IBonusesViewModel

internal class BonusesViewModelFactory(private val module: ModuleDefinition) : (ParameterList) -> IBonusesViewModel {
    override fun invoke(it: ParameterList): IBonusesViewModel {
        val bonusTotalInteractor = module.koinContext.instanceRegistry.resolve<IBonusTotalInteractor>(InstanceRequest("", IBonusTotalInteractor::class, null, emptyParameterDefinition()))
        return BonusesViewModel(bonusTotalInteractor)
    }
}
