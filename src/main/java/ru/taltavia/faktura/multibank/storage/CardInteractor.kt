/*
 * Holds the current Card in a BehaviorSubject. Get returns that subject, so subscribers receive
 * the latest card and every later update.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import ru.taltavia.faktura.multibank.model.Card

class CardInteractor : ICardInteractor {
    private val item: BehaviorSubject<Card> = BehaviorSubject.create()


    override fun get(): Observable<Card> {
        return item
    }

    override fun update(card: Card) {
        item.onNext(card)
    }
}
