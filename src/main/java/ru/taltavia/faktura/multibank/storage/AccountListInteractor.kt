/*
 * Shares the latest account list through a BehaviorSubject. Update pushes a list, and each new
 * subscriber from get first receives the most recent one.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import ru.taltavia.faktura.multibank.model.Account

class AccountListInteractor : IAccountListInteractor {
    private val list: BehaviorSubject<List<Account>> = BehaviorSubject.create()

    override fun update(accounts: List<Account>) {
        list.onNext(accounts)
    }

    override fun get(): Observable<List<Account>> = list
}
