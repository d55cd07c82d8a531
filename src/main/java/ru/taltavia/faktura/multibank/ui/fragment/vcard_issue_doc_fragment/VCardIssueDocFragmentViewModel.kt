/*
 * Implements the revoke view model by passing each update straight to its interactor and turning
 * each interactor's reactive stream into LiveData for the fragment to observe.
 */
package ru.taltavia.faktura.multibank.ui.fragment.vcard_issue_doc_fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData

import io.reactivex.BackpressureStrategy

import ru.taltavia.faktura.multibank.model.RevokeInfo
import ru.taltavia.faktura.multibank.storage.ICanRevokeInteractor
import ru.taltavia.faktura.multibank.storage.IRevokeInfoInteractor

class VCardIssueDocFragmentViewModel(
        private val canRevokeInteractor: ICanRevokeInteractor,
        private val revokeInfoInteractor: IRevokeInfoInteractor
) : IVCardIssueDocFragmentViewModel {

    override fun updateCanRevoke(canRevoke: Boolean) {
        canRevokeInteractor.update(canRevoke)
    }

    override fun updateRevokeInfo(revokeInfo: RevokeInfo) {
        revokeInfoInteractor.update(revokeInfo)
    }

    override fun canRevokeData(): LiveData<Boolean?> {
        // Each call builds a new LiveData, so observers should hold one instance; LATEST keeps
        // only the newest value when delivery lags, so intermediate updates can be skipped.
        val data = (
                canRevokeInteractor.get().toFlowable(BackpressureStrategy.LATEST)
        ).toLiveData()
        return data
    }

    override fun revokeInfoData(): LiveData<RevokeInfo?> {
        // Same conversion as canRevokeData, applied to the revoke info stream.
        val data = (
                revokeInfoInteractor.get().toFlowable(BackpressureStrategy.LATEST)
        ).toLiveData()
        return data
    }
}
