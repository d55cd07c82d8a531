/*
 * Implements that contract by forwarding each update to its interactor and turning each interactor
 * stream into LiveData. Writes go through update and reads through get, so an observer sees a
 * value only once the interactor stream emits it.
 */
package ru.taltavia.faktura.multibank.ui.fragment.loan_early_repayment_doc_fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData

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

    /**
     * Each call builds a new LiveData; LATEST keeps only the newest pending value when the
     * observer lags, and toLiveData subscribes only while that LiveData is active.
     */
    override fun canRevokeData(): LiveData<Boolean> = (
            canRevokeInteractor.get().toFlowable(BackpressureStrategy.LATEST)).toLiveData()

    override fun revokeInfoData(): LiveData<RevokeInfo> = (
            revokeInfoInteractor.get().toFlowable(BackpressureStrategy.LATEST)).toLiveData()
}
