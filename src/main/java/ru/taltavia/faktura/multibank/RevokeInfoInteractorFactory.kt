/*
 * Gives Koin a factory that ignores its ParameterList and builds a new RevokeInfoInteractor, typed
 * as IRevokeInfoInteractor, on each call.
 */
package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import ru.taltavia.faktura.multibank.storage.IRevokeInfoInteractor
import ru.taltavia.faktura.multibank.storage.RevokeInfoInteractor

internal object RevokeInfoInteractorFactory: Function1<ParameterList, IRevokeInfoInteractor> {

    override operator fun invoke(it: ParameterList): IRevokeInfoInteractor = RevokeInfoInteractor()
}
