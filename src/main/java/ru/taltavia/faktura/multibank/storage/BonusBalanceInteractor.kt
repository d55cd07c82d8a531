/*
 * Keeps the latest bonus balance in a BehaviorSubject, so subscribers from get see the last value
 * from update immediately.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class BonusBalanceInteractor : IBonusBalanceInteractor {
    private val item: BehaviorSubject<Double> = BehaviorSubject.create()

    override fun update(bonusBalance: Double) {
        item.onNext(bonusBalance)
    }

    override fun get(): Observable<Double> = item
}
