/*
 * Gives Koin a factory that ignores its ParameterList and creates a new DocViewInteractor, exposed
 * as IDocViewInteractor, per call.
 */
package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import ru.taltavia.faktura.multibank.storage.DocViewInteractor
import ru.taltavia.faktura.multibank.storage.IDocViewInteractor

internal object DocViewInteractorFactory: Function1<ParameterList, IDocViewInteractor> {

    override operator fun invoke(it: ParameterList): IDocViewInteractor = DocViewInteractor()
}
