/*
 * Contract for setting a default account string and observing its emitted values.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable

interface IIntraDefaultAccountInteractor {
    fun update(intraDefaultAccount: String)
    fun get(): Observable<String>
}
