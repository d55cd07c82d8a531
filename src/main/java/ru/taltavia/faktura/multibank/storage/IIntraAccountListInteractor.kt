/*
 * Contract for storing a list of account strings and observing the lists.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable

interface IIntraAccountListInteractor {
    fun update(intraAccountList: List<String>)
    fun get(): Observable<List<String>>

}
