/*
 * Contract for storing a default payee bank string and observing its values.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable

interface IDefaultPayeeBank {
    fun update(defaultBank: String)
    fun get(): Observable<String>
}
