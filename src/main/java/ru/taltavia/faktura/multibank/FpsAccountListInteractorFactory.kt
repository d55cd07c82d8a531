/*
 * Gives Koin a factory that ignores its ParameterList and creates a new FpsAccountListInteractor,
 * exposed as IFpsAccountListInteractor, on every invocation.
 */
package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import ru.taltavia.faktura.multibank.storage.FpsAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IFpsAccountListInteractor

internal object FpsAccountListInteractorFactory: Function1<ParameterList, IFpsAccountListInteractor> {

    override operator fun invoke(it: ParameterList): IFpsAccountListInteractor = FpsAccountListInteractor()
}
