/*
 * Holds the latest bank list in a BehaviorSubject. Get replays the last list pushed by update to
 * each new subscriber, then delivers later ones.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import ru.taltavia.faktura.multibank.model.forms.SelectItem

class BankListInteractor : IBankListInteractor {
    private val list: BehaviorSubject<List<SelectItem>> = BehaviorSubject.create()

    override fun update(banks: List<SelectItem>) {
        list.onNext(banks)
    }

    override fun get(): Observable<List<SelectItem>> = list
}
