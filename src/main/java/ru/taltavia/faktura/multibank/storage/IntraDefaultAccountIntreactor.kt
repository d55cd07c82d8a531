/*
 * Relays default account strings from update to whoever is subscribed through get at that moment.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class IntraDefaultAccountIntreactor : IIntraDefaultAccountInteractor {

    /**
     * Keeps no value, so an update made before anyone subscribes is never delivered.
     */
    private val item = PublishSubject.create<String>()

    override fun update(intraDefaultAccount: String) {
        item.onNext(intraDefaultAccount)
    }

    override fun get(): Observable<String> {
        return item
    }
}
