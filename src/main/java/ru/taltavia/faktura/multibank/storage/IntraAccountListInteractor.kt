/*
 * Keeps the latest account list in memory: update emits it into a subject, and get returns that
 * subject as an Observable.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class IntraAccountListInteractor : IIntraAccountListInteractor {

    /**
     * Replays the newest list to each new subscriber, and emits nothing before the first update.
     */
    private val list = BehaviorSubject.create<List<String>>()

    override fun update(intraAccountList: List<String>) {
        list.onNext(intraAccountList)
    }

    override fun get(): Observable<List<String>> {
        return list
    }
}
