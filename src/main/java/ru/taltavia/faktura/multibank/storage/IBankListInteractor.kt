/*
 * Contract for pushing a list of SelectItem entries and observing those lists over time.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import ru.taltavia.faktura.multibank.model.forms.SelectItem

interface IBankListInteractor {
    fun update(banks: List<SelectItem>)
    fun get(): Observable<List<SelectItem>>
}
