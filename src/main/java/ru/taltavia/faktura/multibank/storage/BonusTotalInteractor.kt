/*
 * Shares the latest BonusTotal. Update emits it through a BehaviorSubject, and each subscriber of
 * get first receives the current value.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import ru.taltavia.faktura.multibank.model.BonusTotal

class BonusTotalInteractor : IBonusTotalInteractor {
    private val item: BehaviorSubject<BonusTotal> = BehaviorSubject.create()

    override fun update(bonusTotal: BonusTotal) {
        item.onNext(bonusTotal)
    }

    override fun get(): Observable<BonusTotal> = item
}
