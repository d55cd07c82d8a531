package ru.taltavia.faktura.multibank.ui.dialog

import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams

import io.reactivex.BackpressureStrategy

import ru.taltavia.faktura.multibank.model.PfmOperation
import ru.taltavia.faktura.multibank.storage.IPfmOperationInteractor

class StatesDialogViewModel(private val operationInteractor: IPfmOperationInteractor)
    : IStatesDialogViewModel {

    override fun pfmOperationData(): LiveData<PfmOperation?> {
        return LiveDataReactiveStreams.fromPublisher(operationInteractor.get().toFlowable(BackpressureStrategy.LATEST))
    }

}
