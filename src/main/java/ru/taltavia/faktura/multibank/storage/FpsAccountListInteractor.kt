/*
 * Keeps the latest list of account strings in a BehaviorSubject, which replays it to each new
 * subscriber of get after update.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class FpsAccountListInteractor : IFpsAccountListInteractor {
    private val list: BehaviorSubject<List<String>> = BehaviorSubject.create()

    override fun update(fpsAccountList: List<String>) {
        list.onNext(fpsAccountList)
    }

    override fun get(): Observable<List<String>> = list
}
