package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import ru.taltavia.faktura.multibank.storage.IPfmOperationInteractor
import ru.taltavia.faktura.multibank.storage.PfmOperationInteractor

internal object PfmOperationInteractorFactory :
    Function1<ParameterList, IPfmOperationInteractor> {
    override fun invoke(it: ParameterList): IPfmOperationInteractor = PfmOperationInteractor()
}
