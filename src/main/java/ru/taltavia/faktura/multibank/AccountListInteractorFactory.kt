/*
 * Gives Koin a factory that ignores its ParameterList and builds a new AccountListInteractor,
 * typed as IAccountListInteractor, on each call.
 */
package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import ru.taltavia.faktura.multibank.storage.AccountListInteractor
import ru.taltavia.faktura.multibank.storage.IAccountListInteractor

internal object AccountListInteractorFactory: Function1<ParameterList, IAccountListInteractor> {

    override operator fun invoke(it: ParameterList): IAccountListInteractor = AccountListInteractor()
}
