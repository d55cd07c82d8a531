/*
 * Passes phone number strings through a PublishSubject, so only subscribers already listening via
 * get receive each update.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class FpsPhoneNumberInteractor : IFpsPhoneNumberInteractor {
    private val item: PublishSubject<String> = PublishSubject.create()

    override fun update(fpsPhoneNumber: String) {
        item.onNext(fpsPhoneNumber)
    }

    override fun get(): Observable<String>  = item
}
