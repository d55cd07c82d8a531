/*
 * Declares the operation detail screen's state contract: setters push an operation, a can-revoke
 * flag and revoke info, and getters expose the flag and the info as LiveData.
 */
package ru.taltavia.faktura.multibank.ui.fragment.pfm_operation_detail_fragment

import androidx.lifecycle.LiveData

import ru.taltavia.faktura.multibank.model.PfmOperation
import ru.taltavia.faktura.multibank.model.RevokeInfo

interface IPfmOperationDetailViewModel {

    fun updateOperation(operation: PfmOperation)

    fun updateCanRevoke(canRevoke: Boolean)

    fun updateRevokeInfo(revokeInfo: RevokeInfo)

    fun canRevokeData(): LiveData<Boolean>

    fun revokeInfoData(): LiveData<RevokeInfo>
}
