/*
 * Callbacks that the credit variants list uses to send user actions (take credit, show details,
 * cancel, increase limit) back to its host, which routes each to a screen or a server request.
 */
package ru.taltavia.faktura.multibank.ui.fragment

import ru.taltavia.faktura.multibank.model.creditvariants.CreditApplicationVariantTO

interface CreditVariantsListener {
    fun takeCredit(
            id: String,
            variantId: String,
            period: String,
            isMainVariant: Boolean,
            creditApplicationVariantTO: CreditApplicationVariantTO,
            isCard: Boolean,
            isRequestTypeIncreaseLimit: Boolean
    )

    fun showDetail(creditApplicationVariantTO: CreditApplicationVariantTO, position: Int)
    fun cancelRequest(id: String)
    fun increaseLimit(applicationId: String, variantId: String, isMainVariant: Boolean, requestType: Int)
}
