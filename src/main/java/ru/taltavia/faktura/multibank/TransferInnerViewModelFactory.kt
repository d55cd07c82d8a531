package ru.taltavia.faktura.multibank

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import ru.taltavia.faktura.multibank.storage.IBonusBalanceInteractor
import ru.taltavia.faktura.multibank.storage.IBonusTotalInteractor
import ru.taltavia.faktura.multibank.storage.ICardInteractor
import ru.taltavia.faktura.multibank.ui.fragment.transfer_inner_fragment.ITransferInnerViewModel
import ru.taltavia.faktura.multibank.ui.fragment.transfer_inner_fragment.TransferInnerViewModel

internal class TransferInnerViewModelFactory(private val module: ModuleDefinition) : (ParameterList) -> ITransferInnerViewModel {
    override fun invoke(it: ParameterList): ITransferInnerViewModel {
        val bonusBalanceInteractor = module.koinContext.instanceRegistry.resolve<IBonusBalanceInteractor>(InstanceRequest("", IBonusBalanceInteractor::class, null, emptyParameterDefinition()))
        val bonusTotalInteractor = module.koinContext.instanceRegistry.resolve<IBonusTotalInteractor>(InstanceRequest("", IBonusTotalInteractor::class, null, emptyParameterDefinition()))
        val cardInteractor = module.koinContext.instanceRegistry.resolve<ICardInteractor>(InstanceRequest("", ICardInteractor::class, null, emptyParameterDefinition()))
        return TransferInnerViewModel(bonusBalanceInteractor, bonusTotalInteractor, cardInteractor)
    }
}
