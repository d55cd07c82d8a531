/*
 * Contract for pushing a phone number string and observing the values pushed.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable

interface IFpsPhoneNumberInteractor {
    fun update(fpsPhoneNumber: String)
    fun get(): Observable<String>
}
