package ru.taltavia.faktura.multibank.ui.fragment.loan_early_repayment_doc_fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams

import io.reactivex.BackpressureStrategy

import ru.taltavia.faktura.multibank.model.RevokeInfo
import ru.taltavia.faktura.multibank.storage.ICanRevokeInteractor
import ru.taltavia.faktura.multibank.storage.IRevokeInfoInteractor

class LoanEarlyRepaymentDocFragmentViewModel(
        private val canRevokeInteractor: ICanRevokeInteractor,
        private val revokeInfoInteractor: IRevokeInfoInteractor
) : ILoanEarlyRepaymentDocFragmentViewModel {

    override fun updateCanRevoke(canRevoke: Boolean) = canRevokeInteractor.update(canRevoke)

    override fun updateRevokeInfo(revokeInfo: RevokeInfo) = revokeInfoInteractor.update(revokeInfo)

    override fun canRevokeData(): LiveData<Boolean> = LiveDataReactiveStreams.fromPublisher(
            canRevokeInteractor.get().toFlowable(BackpressureStrategy.LATEST))

    override fun revokeInfoData(): LiveData<RevokeInfo> = LiveDataReactiveStreams.fromPublisher(
            revokeInfoInteractor.get().toFlowable(BackpressureStrategy.LATEST))
}
