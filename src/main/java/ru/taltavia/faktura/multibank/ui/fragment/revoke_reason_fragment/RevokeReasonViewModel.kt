/*
 * Exposes the current PFM operation to the UI as LiveData and passes the revoke flag and revoke
 * details straight on to their interactors. The view model keeps no state of its own. Each call to
 * pfmOperationData wraps a fresh subscription to the interactor's stream.
 */
package ru.taltavia.faktura.multibank.ui.fragment.revoke_reason_fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData
import io.reactivex.BackpressureStrategy
import ru.taltavia.faktura.multibank.model.PfmOperation
import ru.taltavia.faktura.multibank.model.RevokeInfo
import ru.taltavia.faktura.multibank.storage.ICanRevokeInteractor
import ru.taltavia.faktura.multibank.storage.IPfmOperationInteractor
import ru.taltavia.faktura.multibank.storage.IRevokeInfoInteractor

class RevokeReasonViewModel(
    private val pfmOperationInteractor: IPfmOperationInteractor,
    private val canRevokeInteractor: ICanRevokeInteractor,
    private val revokeInfoInteractor: IRevokeInfoInteractor
) : IRevokeReasonViewModel {

    override fun pfmOperationData(): LiveData<PfmOperation> {
        // LATEST keeps only the newest operation when the observer lags. toLiveData subscribes
        // while the LiveData has active observers and drops the subscription when it has none.
        return (
            pfmOperationInteractor.get()
                .toFlowable(BackpressureStrategy.LATEST)
        ).toLiveData()
    }

    override fun updateCanRevoke(canRevoke: Boolean) {
        canRevokeInteractor.update(canRevoke)
    }

    override fun updateRevokeInfo(revokeInfo: RevokeInfo) {
        revokeInfoInteractor.update(revokeInfo)
    }
}
