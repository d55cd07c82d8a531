package ru.taltavia.faktura.multibank

import org.koin.core.parameter.ParameterList
import ru.taltavia.faktura.multibank.storage.DefaultPayeeBank
import ru.taltavia.faktura.multibank.storage.IDefaultPayeeBank

internal object DefaultPayeeBankFactory : (ParameterList) -> IDefaultPayeeBank {
    override fun invoke(it: ParameterList): IDefaultPayeeBank = DefaultPayeeBank()
}
