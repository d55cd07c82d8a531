/*
 * Gives Koin a factory that ignores its ParameterList and creates a new
 * IntraDefaultAccountIntreactor, exposed through the IIntraDefaultAccountInteractor interface, on
 * every invocation.
 */
package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import ru.taltavia.faktura.multibank.storage.IIntraDefaultAccountInteractor
import ru.taltavia.faktura.multibank.storage.IntraDefaultAccountIntreactor

internal object IntraDefaultAccountInteractorFactory: Function1<ParameterList, IIntraDefaultAccountInteractor> {

    override operator fun invoke(it: ParameterList): IIntraDefaultAccountInteractor = IntraDefaultAccountIntreactor()
}
