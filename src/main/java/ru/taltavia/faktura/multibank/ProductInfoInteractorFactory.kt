package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import ru.taltavia.faktura.multibank.storage.IProductInfoInteractor
import ru.taltavia.faktura.multibank.storage.ProductInfoInteractor

internal object ProductInfoInteractorFactory :
    Function1<ParameterList, IProductInfoInteractor> {
    override fun invoke(it: ParameterList): IProductInfoInteractor = ProductInfoInteractor()
}
