/*
 * Holds the current PfmOperation: update emits into a BehaviorSubject, and get returns that same
 * subject to observers.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import ru.taltavia.faktura.multibank.model.PfmOperation

class PfmOperationInteractor : IPfmOperationInteractor {
    /**
     * A subscriber gets the most recent operation at once, then each later one; before any update,
     * nothing.
     */
    private val item = BehaviorSubject.create<PfmOperation>()

    override fun update(operation: PfmOperation) {
        item.onNext(operation)
    }

    override fun get(): Observable<PfmOperation> {
        return item
    }
}
