package ru.taltavia.faktura.multibank

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import ru.taltavia.faktura.multibank.storage.ICanRevokeInteractor
import ru.taltavia.faktura.multibank.storage.IPfmOperationInteractor
import ru.taltavia.faktura.multibank.storage.IRevokeInfoInteractor
import ru.taltavia.faktura.multibank.ui.fragment.revoke_reason_fragment.IRevokeReasonViewModel
import ru.taltavia.faktura.multibank.ui.fragment.revoke_reason_fragment.RevokeReasonViewModel

internal class RevokeReasonViewModelFactory(private val module: ModuleDefinition) : (ParameterList) -> IRevokeReasonViewModel {
    override fun invoke(it: ParameterList): IRevokeReasonViewModel {
        val pfmOperationInteractor = module.koinContext.instanceRegistry.resolve<IPfmOperationInteractor>(InstanceRequest("", IPfmOperationInteractor::class, null, emptyParameterDefinition()))
        val canRevokeInteractor = module.koinContext.instanceRegistry.resolve<ICanRevokeInteractor>(InstanceRequest("", ICanRevokeInteractor::class, null, emptyParameterDefinition()))
        val revokeInfoInteractor = module.koinContext.instanceRegistry.resolve<IRevokeInfoInteractor>(InstanceRequest("", IRevokeInfoInteractor::class, null, emptyParameterDefinition()))
        return RevokeReasonViewModel(pfmOperationInteractor, canRevokeInteractor, revokeInfoInteractor)
    }
}
