/*
 * Builds a PfmOperationDetailViewModel for Koin and ignores the incoming ParameterList. Its three
 * interactors are looked up by interface type in the instance registry of the module's Koin
 * context. Each invocation constructs a new view model, while the interactors it receives are
 * whatever instances the registry returns for those types. The context must already hold
 * definitions for all three interfaces before the factory is invoked.
 */
package ru.taltavia.faktura.multibank

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import ru.taltavia.faktura.multibank.storage.ICanRevokeInteractor
import ru.taltavia.faktura.multibank.storage.IPfmOperationInteractor
import ru.taltavia.faktura.multibank.storage.IRevokeInfoInteractor
import ru.taltavia.faktura.multibank.ui.fragment.pfm_operation_detail_fragment.IPfmOperationDetailViewModel
import ru.taltavia.faktura.multibank.ui.fragment.pfm_operation_detail_fragment.PfmOperationDetailViewModel

/**
 * The module is kept only to reach its koinContext, so every lookup happens when invoke runs, not
 * when the factory is created.
 */
internal class PfmOperationDetailViewModelFactory(private val thisModule: ModuleDefinition): Function1<ParameterList, IPfmOperationDetailViewModel> {

    override operator fun invoke(it: ParameterList): IPfmOperationDetailViewModel =
            PfmOperationDetailViewModel(
                    thisModule.koinContext.instanceRegistry.resolve<IPfmOperationInteractor>(InstanceRequest("",
                            IPfmOperationInteractor::class,
                            null,
                            emptyParameterDefinition())),
                    thisModule.koinContext.instanceRegistry.resolve<ICanRevokeInteractor>(InstanceRequest("",
                            ICanRevokeInteractor::class,
                            null,
                            emptyParameterDefinition())),
                    thisModule.koinContext.instanceRegistry.resolve<IRevokeInfoInteractor>(InstanceRequest("",
                            IRevokeInfoInteractor::class,
                            null,
                            emptyParameterDefinition()))
            )
}
