/*
 * Gives Koin a factory that ignores its ParameterList and creates a new BankListInteractor,
 * exposed as IBankListInteractor, per call.
 */
package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import ru.taltavia.faktura.multibank.storage.BankListInteractor
import ru.taltavia.faktura.multibank.storage.IBankListInteractor

internal object BankListInteractorFactory: Function1<ParameterList, IBankListInteractor> {

    override operator fun invoke(it: ParameterList): IBankListInteractor = BankListInteractor()
}
