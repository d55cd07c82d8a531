/*
 * Caches the last flag passed to update in a BehaviorSubject and replays it to each new subscriber
 * of get.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class CanRevokeInteractor : ICanRevokeInteractor {
    private val item: BehaviorSubject<Boolean> = BehaviorSubject.create()

    override fun update(canRevoke: Boolean) {
        item.onNext(canRevoke)
    }

    override fun get(): Observable<Boolean> = item
}
