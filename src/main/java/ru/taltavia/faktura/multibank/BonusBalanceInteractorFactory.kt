package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import ru.taltavia.faktura.multibank.storage.BonusBalanceInteractor
import ru.taltavia.faktura.multibank.storage.IBonusBalanceInteractor

internal object BonusBalanceInteractorFactory :
    Function1<ParameterList, IBonusBalanceInteractor> {
    override fun invoke(it: ParameterList): IBonusBalanceInteractor = BonusBalanceInteractor()
}
