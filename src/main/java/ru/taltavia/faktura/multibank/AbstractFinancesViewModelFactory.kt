package ru.taltavia.faktura.multibank

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import ru.taltavia.faktura.multibank.storage.IAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IBonusBalanceInteractor
import ru.taltavia.faktura.multibank.ui.fragment.abstract_finances_fragment.AbstractFinancesViewModel
import ru.taltavia.faktura.multibank.ui.fragment.abstract_finances_fragment.IAbstractFinancesViewModel

internal class AbstractFinancesViewModelFactory(private val module: ModuleDefinition) : (ParameterList) -> IAbstractFinancesViewModel {
    override fun invoke(it: ParameterList): IAbstractFinancesViewModel {
        val bonusBalanceInteractor = module.koinContext.instanceRegistry.resolve<IBonusBalanceInteractor>(InstanceRequest("", IBonusBalanceInteractor::class, null, emptyParameterDefinition()))
        val accountListInteractor = module.koinContext.instanceRegistry.resolve<IAccountListInteractor>(InstanceRequest("", IAccountListInteractor::class, null, emptyParameterDefinition()))
        return AbstractFinancesViewModel(bonusBalanceInteractor, accountListInteractor)
    }
}
