/*
 * Contract for pushing a Double balance and observing its values.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable

interface IBonusBalanceInteractor {
    fun update(bonusBalance: Double)
    fun get(): Observable<Double>
}
