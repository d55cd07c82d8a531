/*
 * Contract for pushing a Boolean flag and observing its values.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable

interface ICanRevokeInteractor {
    fun update(canRevoke: Boolean)
    fun get(): Observable<Boolean>
}
