/*
 * Gives Koin a factory that ignores its ParameterList and creates a new
 * IntraAccountListInteractor, exposed as IIntraAccountListInteractor, on every invocation.
 */
package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import ru.taltavia.faktura.multibank.storage.IIntraAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IntraAccountListInteractor

internal object IntraAccountListInteractorFactory: Function1<ParameterList, IIntraAccountListInteractor> {

    override operator fun invoke(it: ParameterList): IIntraAccountListInteractor = IntraAccountListInteractor()
}
