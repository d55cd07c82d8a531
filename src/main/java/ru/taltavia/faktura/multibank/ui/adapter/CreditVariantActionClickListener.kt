/*
 * Routes a click on a credit variant's action to the adapter's listener: a variant offering the
 * increase-limit action goes to increaseLimit, and any other variant goes to takeCredit. The
 * application id and listener are read from the adapter at click time, while the variant and
 * decision period are fixed when the listener is built.
 */
package ru.taltavia.faktura.multibank.ui.adapter

import android.view.View

import ru.taltavia.faktura.multibank.model.CreditApplication
import ru.taltavia.faktura.multibank.model.creditvariants.CreditVariantTO
import ru.taltavia.faktura.multibank.ui.fragment.CreditVariantsListener

internal class CreditVariantActionClickListener(
        private val variant: CreditVariantTO,
        private val decisionInfo: CreditApplication.DecisionInfo,
        private val adapter: CreditVariantsAdapter,
        private val position: Int,
        private val holder: CreditVariantsAdapter.ViewHolder
) : View.OnClickListener {

    override fun onClick(view: View) {
        val actions = variant.actions as ArrayList<String>

        // Actions are matched by the enum constant's name string, so INCREASE_LIMIT wins whatever
        // other actions the list holds.
        if (actions.contains(CreditVariantTO.Actions.INCREASE_LIMIT.name)) {
            adapter.listener.increaseLimit(
                    adapter.creditApplicationVariantTO.id,
                    variant.variantId,
                    variant.mainDecision,
                    variant.requestType)
        } else {
            // The final flag is true when the variant's requestType equals the adapter's
            // increase-limit constant, so this path can still mark a limit increase.
            adapter.listener.takeCredit(adapter.creditApplicationVariantTO.id,
                    variant.variantId,
                    decisionInfo.period,
                    variant.mainDecision,
                    adapter.creditApplicationVariantTO,
                    variant.card,
                    variant.requestType == CreditVariantsAdapter.REQUEST_TYPE_INCREASE_LIMIT)
        }
    }
}
