/*
 * Gives Koin a factory that ignores its ParameterList and creates a new FpsPhoneNumberInteractor,
 * exposed as IFpsPhoneNumberInteractor, on every invocation.
 */
package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import ru.taltavia.faktura.multibank.storage.FpsPhoneNumberInteractor
import ru.taltavia.faktura.multibank.storage.IFpsPhoneNumberInteractor

internal object FpsPhoneNumberInteractorFactory: Function1<ParameterList, IFpsPhoneNumberInteractor> {

    override operator fun invoke(it: ParameterList): IFpsPhoneNumberInteractor = FpsPhoneNumberInteractor()
}
