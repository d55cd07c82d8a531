/*
 * Builds a SearchViewModel for Koin and ignores the ParameterList it is handed. The bank list,
 * bank and default payee bank dependencies are each resolved by interface type from the instance
 * registry of the owning module's Koin context. Every call yields a new view model, and those
 * dependencies must already be registered when it runs.
 */
package ru.taltavia.faktura.multibank

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import ru.taltavia.faktura.multibank.storage.IBankInteractor
import ru.taltavia.faktura.multibank.storage.IBankListInteractor
import ru.taltavia.faktura.multibank.storage.IDefaultPayeeBank
import ru.taltavia.faktura.multibank.ui.fragment.search_bank_fragment.ISearchViewModel
import ru.taltavia.faktura.multibank.ui.fragment.search_bank_fragment.SearchViewModel

/**
 * Holding the ModuleDefinition defers registry access until invoke runs, so the resolved
 * dependencies reflect the registry at that moment.
 */
internal class SearchViewModelFactory(private val thisModule: ModuleDefinition): Function1<ParameterList, ISearchViewModel> {

    override operator fun invoke(it: ParameterList): ISearchViewModel =
            SearchViewModel(
                    thisModule.koinContext.instanceRegistry.resolve<IBankListInteractor>(InstanceRequest("",
                            IBankListInteractor::class,
                            null,
                            emptyParameterDefinition())),
                    thisModule.koinContext.instanceRegistry.resolve<IBankInteractor>(InstanceRequest("",
                            IBankInteractor::class,
                            null,
                            emptyParameterDefinition())),
                    thisModule.koinContext.instanceRegistry.resolve<IDefaultPayeeBank>(InstanceRequest("",
                            IDefaultPayeeBank::class,
                            null,
                            emptyParameterDefinition()))
            )
}
