/*
 * Contract for pushing a Card and observing the resulting Card stream.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import ru.taltavia.faktura.multibank.model.Card

interface ICardInteractor {
    fun update(card: Card)
    fun get(): Observable<Card>
}
