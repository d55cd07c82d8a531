/*
 * Gives Koin a factory that ignores its ParameterList and creates a new CanRevokeInteractor,
 * exposed as ICanRevokeInteractor, per call.
 */
package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import ru.taltavia.faktura.multibank.storage.CanRevokeInteractor
import ru.taltavia.faktura.multibank.storage.ICanRevokeInteractor

internal object CanRevokeInteractorFactory: Function1<ParameterList, ICanRevokeInteractor> {

    override operator fun invoke(it: ParameterList): ICanRevokeInteractor = CanRevokeInteractor()
}
