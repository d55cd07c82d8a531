/*
 * Stores the default payee bank string in a BehaviorSubject and replays the last update to each
 * subscriber of get.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class DefaultPayeeBank : IDefaultPayeeBank {
    private val item: BehaviorSubject<String> = BehaviorSubject.create()

    override fun update(defaultBank: String) {
        item.onNext(defaultBank)
    }

    override fun get(): Observable<String> = item
}
