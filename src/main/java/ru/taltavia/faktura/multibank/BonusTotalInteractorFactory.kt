package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import ru.taltavia.faktura.multibank.storage.BonusTotalInteractor
import ru.taltavia.faktura.multibank.storage.IBonusTotalInteractor

/**
 * Provides instance of BonusTotalInteractor.
 */
internal object BonusTotalInteractorFactory : Function1<ParameterList, IBonusTotalInteractor> {
    override fun invoke(it: ParameterList): IBonusTotalInteractor {
        return BonusTotalInteractor()
    }
}
