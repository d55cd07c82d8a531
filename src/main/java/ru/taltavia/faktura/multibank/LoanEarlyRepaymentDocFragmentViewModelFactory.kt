package ru.taltavia.faktura.multibank

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import ru.taltavia.faktura.multibank.storage.ICanRevokeInteractor
import ru.taltavia.faktura.multibank.storage.IRevokeInfoInteractor
import ru.taltavia.faktura.multibank.ui.fragment.loan_early_repayment_doc_fragment.ILoanEarlyRepaymentDocFragmentViewModel
import ru.taltavia.faktura.multibank.ui.fragment.loan_early_repayment_doc_fragment.LoanEarlyRepaymentDocFragmentViewModel

internal class LoanEarlyRepaymentDocFragmentViewModelFactory(private val module: ModuleDefinition) : (ParameterList) -> ILoanEarlyRepaymentDocFragmentViewModel {
    override fun invoke(it: ParameterList): ILoanEarlyRepaymentDocFragmentViewModel {
        val canRevokeInteractor = module.koinContext.instanceRegistry.resolve<ICanRevokeInteractor>(InstanceRequest("", ICanRevokeInteractor::class, null, emptyParameterDefinition()))
        val revokeInfoInteractor = module.koinContext.instanceRegistry.resolve<IRevokeInfoInteractor>(InstanceRequest("", IRevokeInfoInteractor::class, null, emptyParameterDefinition()))
        return LoanEarlyRepaymentDocFragmentViewModel(canRevokeInteractor, revokeInfoInteractor)
    }
}
