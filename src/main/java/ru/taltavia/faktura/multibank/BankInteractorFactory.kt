package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import ru.taltavia.faktura.multibank.storage.BankInteractor
import ru.taltavia.faktura.multibank.storage.IBankInteractor

internal object BankInteractorFactory : Function1<ParameterList, IBankInteractor> {
    override fun invoke(it: ParameterList): IBankInteractor = BankInteractor()
}
