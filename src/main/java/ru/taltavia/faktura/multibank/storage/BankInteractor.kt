/*
 * Relays selected banks through a PublishSubject, so subscribers from get receive only selections
 * made after they subscribe. Nothing is replayed.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import ru.taltavia.faktura.multibank.model.forms.SelectItem

class BankInteractor : IBankInteractor {
    private val item: PublishSubject<SelectItem> = PublishSubject.create()

    override fun update(bank: SelectItem) {
        item.onNext(bank)
    }

    override fun get(): Observable<SelectItem> = item
}
