/*
 * Keeps a switch in a ViewModel. creditType is recomputed on each read, giving IPOTEKA when the
 * switch is on and ALL otherwise.
 */
package ru.taltavia.faktura.multibank.model.creditvariants

import androidx.lifecycle.ViewModel

class IpotekaViewModel : ViewModel() {

    private val TYPE_IPOTEKA = "IPOTEKA"
    private val TYPE_ALL = "ALL"

    val creditType: String
        get() = if (openIpotekaEnabled) TYPE_IPOTEKA else TYPE_ALL


    var openIpotekaEnabled: Boolean = false
}
