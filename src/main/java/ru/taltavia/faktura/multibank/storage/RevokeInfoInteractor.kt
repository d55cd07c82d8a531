/*
 * Holds the current RevokeInfo: update emits into a BehaviorSubject, and get returns that same
 * subject to observers.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import ru.taltavia.faktura.multibank.model.RevokeInfo

class RevokeInfoInteractor : IRevokeInfoInteractor {

    /**
     * Subscribing before or after update both work, since the latest value is replayed to each new
     * subscriber.
     */
    private val item = BehaviorSubject.create<RevokeInfo>()

    override fun get(): Observable<RevokeInfo> {
        return item
    }

    override fun update(revokeInfo: RevokeInfo) {
        item.onNext(revokeInfo)
    }
}
