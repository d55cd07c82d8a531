package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import ru.taltavia.faktura.multibank.storage.CardInteractor
import ru.taltavia.faktura.multibank.storage.ICardInteractor

internal object CardInteractorFactory : Function1<ParameterList, ICardInteractor> {
    override fun invoke(it: ParameterList): ICardInteractor {
        return CardInteractor()
    }
}
