/*
 * Contract for publishing a PfmOperation and subscribing to the operations pushed through update.
 */
package ru.taltavia.faktura.multibank.storage

import io.reactivex.Observable
import ru.taltavia.faktura.multibank.model.PfmOperation

interface IPfmOperationInteractor {
    fun update(operation: PfmOperation)
    fun get(): Observable<PfmOperation>
}
