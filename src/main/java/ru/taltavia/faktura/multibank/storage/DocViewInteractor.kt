/*
 * Shares the Document last passed to update through a BehaviorSubject, so subscribing via get
 * yields it at once and then any later documents.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import ru.taltavia.faktura.multibank.model.Document

class DocViewInteractor : IDocViewInteractor {
    private val item: BehaviorSubject<Document> = BehaviorSubject.create()

    override fun get(): Observable<Document> = item

    override fun update(document: Document) {
        item.onNext(document)
    }
}
