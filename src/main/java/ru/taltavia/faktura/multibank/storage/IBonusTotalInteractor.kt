/*
 * Contract for pushing a BonusTotal and observing the values pushed.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import ru.taltavia.faktura.multibank.model.BonusTotal

interface IBonusTotalInteractor {
    fun update(bonusTotal: BonusTotal)
    fun get(): Observable<BonusTotal>
}
