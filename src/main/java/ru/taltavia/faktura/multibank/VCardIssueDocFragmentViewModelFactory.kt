package ru.taltavia.faktura.multibank

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import ru.taltavia.faktura.multibank.storage.ICanRevokeInteractor
import ru.taltavia.faktura.multibank.storage.IRevokeInfoInteractor
import ru.taltavia.faktura.multibank.ui.fragment.vcard_issue_doc_fragment.IVCardIssueDocFragmentViewModel
import ru.taltavia.faktura.multibank.ui.fragment.vcard_issue_doc_fragment.VCardIssueDocFragmentViewModel

internal class VCardIssueDocFragmentViewModelFactory(private val module: ModuleDefinition) : (ParameterList) -> IVCardIssueDocFragmentViewModel {
    override fun invoke(it: ParameterList): IVCardIssueDocFragmentViewModel {
        val canRevokeInteractor = module.koinContext.instanceRegistry.resolve<ICanRevokeInteractor>(InstanceRequest("", ICanRevokeInteractor::class, null, emptyParameterDefinition()))
        val revokeInfoInteractor = module.koinContext.instanceRegistry.resolve<IRevokeInfoInteractor>(InstanceRequest("", IRevokeInfoInteractor::class, null, emptyParameterDefinition()))
        return VCardIssueDocFragmentViewModel(canRevokeInteractor, revokeInfoInteractor)
    }
}
