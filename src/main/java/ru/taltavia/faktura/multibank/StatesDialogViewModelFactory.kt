/*
 * Builds a StatesDialogViewModel for Koin and ignores its ParameterList. The view model's single
 * IPfmOperationInteractor dependency comes from the instance registry of the owning module's
 * context, and a new view model is made on each call.
 */
package ru.taltavia.faktura.multibank

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import ru.taltavia.faktura.multibank.storage.IPfmOperationInteractor
import ru.taltavia.faktura.multibank.ui.dialog.IStatesDialogViewModel
import ru.taltavia.faktura.multibank.ui.dialog.StatesDialogViewModel

internal class StatesDialogViewModelFactory(private val thisModule: ModuleDefinition): Function1<ParameterList, IStatesDialogViewModel> {

    override operator fun invoke(it: ParameterList): IStatesDialogViewModel =
            StatesDialogViewModel(
                    thisModule.koinContext.instanceRegistry.resolve<IPfmOperationInteractor>(InstanceRequest("",
                            IPfmOperationInteractor::class,
                            null,
                            emptyParameterDefinition()))
            )
}
