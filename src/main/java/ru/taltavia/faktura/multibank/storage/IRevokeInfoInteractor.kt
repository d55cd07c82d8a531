/*
 * Contract for observing RevokeInfo values and pushing new ones through update.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import ru.taltavia.faktura.multibank.model.RevokeInfo

interface IRevokeInfoInteractor {
    fun get(): Observable<RevokeInfo>
    fun update(revokeInfo: RevokeInfo)
}
