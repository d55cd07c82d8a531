/*
 * Bridges the interactor's reactive stream into LiveData for the states dialog.
 */
package ru.taltavia.faktura.multibank.ui.dialog

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData

import io.reactivex.BackpressureStrategy

import ru.taltavia.faktura.multibank.model.PfmOperation
import ru.taltavia.faktura.multibank.storage.IPfmOperationInteractor

class StatesDialogViewModel(private val operationInteractor: IPfmOperationInteractor)
    : IStatesDialogViewModel {

    /**
     * Under backpressure only the latest emitted operation is kept, and the resulting LiveData
     * subscribes while it has active observers.
     */
    override fun pfmOperationData(): LiveData<PfmOperation?> {
        return operationInteractor.get().toFlowable(BackpressureStrategy.LATEST).toLiveData()
    }

}
