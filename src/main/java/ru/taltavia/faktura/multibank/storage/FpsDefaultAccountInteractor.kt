/*
 * Relays default-account strings through a PublishSubject. A subscriber from get misses any values
 * passed to update before it subscribed.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class FpsDefaultAccountInteractor : IFpsDefaultAccountInteractor {
    private val item: PublishSubject<String> = PublishSubject.create()

    override fun update(fpsDefaultAccount: String) {
        item.onNext(fpsDefaultAccount)
    }

    override fun get(): Observable<String> = item
}
