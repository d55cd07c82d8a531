/*
 * Keeps a chosen PermissionType across configuration changes through ViewModel; it is null until
 * assigned.
 */
package ru.taltavia.faktura.multibank.ui.fragment.signed_documents

import androidx.lifecycle.ViewModel

import ru.taltavia.faktura.multibank.model.PermissionType

class SignedDocumentsViewModel : ViewModel() {

    var choosePermission: PermissionType? = null
}
