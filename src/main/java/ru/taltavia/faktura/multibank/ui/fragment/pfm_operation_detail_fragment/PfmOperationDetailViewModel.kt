/*
 * Implements the detail-screen contract as a thin layer over three interactors. Each update call
 * forwards its value to the matching interactor, and the two data getters turn the interactors'
 * reactive streams into LiveData.
 */
package ru.taltavia.faktura.multibank.ui.fragment.pfm_operation_detail_fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData

import io.reactivex.BackpressureStrategy

import ru.taltavia.faktura.multibank.model.PfmOperation
import ru.taltavia.faktura.multibank.model.RevokeInfo
import ru.taltavia.faktura.multibank.storage.ICanRevokeInteractor
import ru.taltavia.faktura.multibank.storage.IPfmOperationInteractor
import ru.taltavia.faktura.multibank.storage.IRevokeInfoInteractor

class PfmOperationDetailViewModel(private val pfmOperationInteractor: IPfmOperationInteractor,
                                  private val canRevokeInteractor: ICanRevokeInteractor,
                                  private val revokeInfoInteractor: IRevokeInfoInteractor): IPfmOperationDetailViewModel {

    override fun updateOperation(operation: PfmOperation) {
        pfmOperationInteractor.update(operation)
    }

    override fun updateCanRevoke(canRevoke: Boolean) {
        canRevokeInteractor.update(canRevoke)
    }

    override fun updateRevokeInfo(revokeInfo: RevokeInfo) {
        revokeInfoInteractor.update(revokeInfo)
    }

    /**
     * Builds a new LiveData on every call; LATEST backpressure keeps only the newest flag when the
     * observer lags, so a burst of true, false, true still ends with true delivered.
     */
    override fun canRevokeData(): LiveData<Boolean> {
        return (
                canRevokeInteractor
                    .get()
                    .toFlowable(BackpressureStrategy.LATEST)
        ).toLiveData()
    }

    /**
     * Same conversion as canRevokeData, applied to the revoke info stream.
     */
    override fun revokeInfoData(): LiveData<RevokeInfo> {
        return (
            revokeInfoInteractor
                .get()
                .toFlowable(BackpressureStrategy.LATEST)
        ).toLiveData()
    }
}
