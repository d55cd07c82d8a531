/*
 * Contract for publishing a Document and subscribing to the Document values pushed through update.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import ru.taltavia.faktura.multibank.model.Document

interface IDocViewInteractor {
    fun update(document: Document)
    fun get(): Observable<Document>
}
