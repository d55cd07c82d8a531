/*
 * Declares what the revoke reason screen needs: an observable PFM operation to read, and two
 * setters for reporting the revoke result.
 */
package ru.taltavia.faktura.multibank.ui.fragment.revoke_reason_fragment

import androidx.lifecycle.LiveData

import ru.taltavia.faktura.multibank.model.PfmOperation
import ru.taltavia.faktura.multibank.model.RevokeInfo

interface IRevokeReasonViewModel {

    fun pfmOperationData(): LiveData<PfmOperation>

    fun updateCanRevoke(canRevoke: Boolean)

    fun updateRevokeInfo(revokeInfo: RevokeInfo)
}
