/*
 * Gives Koin a factory that ignores its ParameterList and creates a new
 * FpsDefaultAccountInteractor, exposed as IFpsDefaultAccountInteractor, on every invocation.
 */
package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import ru.taltavia.faktura.multibank.storage.FpsDefaultAccountInteractor
import ru.taltavia.faktura.multibank.storage.IFpsDefaultAccountInteractor

internal object FpsDefaultAccountInteractorFactory: Function1<ParameterList, IFpsDefaultAccountInteractor> {

    override operator fun invoke(it: ParameterList): IFpsDefaultAccountInteractor = FpsDefaultAccountInteractor()
}
