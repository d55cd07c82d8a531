/*
 * Contract for setting a default account string and observing its emitted values.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable

interface IFpsDefaultAccountInteractor {
    fun update(fpsDefaultAccount: String)
    fun get(): Observable<String>
}
