/*
 * Declares a view model contract that stores a can-revoke flag and revoke details and exposes each
 * as observable LiveData.
 */
package ru.taltavia.faktura.multibank.ui.fragment.loan_early_repayment_doc_fragment

import androidx.lifecycle.LiveData

import ru.taltavia.faktura.multibank.model.RevokeInfo

interface ILoanEarlyRepaymentDocFragmentViewModel {

    fun updateCanRevoke(canRevoke: Boolean)

    fun updateRevokeInfo(revokeInfo: RevokeInfo)

    fun canRevokeData(): LiveData<Boolean>

    fun revokeInfoData(): LiveData<RevokeInfo>
}
