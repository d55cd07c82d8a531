/*
 * Holds a template list and a flag saying whether templates still need loading; it starts true
 * with an empty list, and setTemplatesLists stores a fetched list and clears the flag.
 */
package ru.taltavia.faktura.multibank.ui.fragment.payments_with_templates

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ru.taltavia.faktura.multibank.model.Template

class TemplatesViewModel: ViewModel() {

    val templatesList = MutableLiveData<ArrayList<Template>>()
    val needStartRequest = MutableLiveData<Boolean>()

    init {
        templatesList.value = ArrayList()
        needStartRequest.value = true
    }

    fun setTemplatesLists(newList: ArrayList<Template>) {
        templatesList.value = newList
        needStartRequest.value = false
    }
}
