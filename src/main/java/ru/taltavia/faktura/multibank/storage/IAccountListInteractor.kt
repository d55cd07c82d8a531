/*
 * Contract for pushing an account list with update and observing the lists over time with get.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import ru.taltavia.faktura.multibank.model.Account

interface IAccountListInteractor {
    fun update(accounts: List<Account>)
    fun get(): Observable<List<Account>>
}
