/*
 * Turns one credit application's decision variants into RecyclerView cards. The constructor sorts
 * the application's own variant list with MainDecisionFirstComparator and keeps it as listVariant,
 * which onBindViewHolder reads by position. Each bind fills in the amount, rate, term and two
 * option rows, then sets button text and visibility from the variant's actions. Only the first
 * card shows the request header, and only the last card may show the cancel link. Clicks go to
 * CreditVariantActionClickListener or to the listener, and every new adapter sets the shared
 * static flag oneMoreStepBack to true.
 */
package ru.taltavia.faktura.multibank.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.model.creditvariants.CreditApplicationVariantTO
import ru.taltavia.faktura.multibank.model.creditvariants.CreditVariantTO
import ru.taltavia.faktura.multibank.ui.fragment.CreditVariantsListener
import ru.taltavia.faktura.multibank.ui.view.SumTextView
import ru.taltavia.faktura.multibank.util.FakturaApp
import ru.taltavia.faktura.multibank.util.NumberUtils
import ru.taltavia.faktura.multibank.util.setTextIfItIs
import ru.taltavia.faktura.multibank.util.setVisibility

class CreditVariantsAdapter
(val creditApplicationVariantTO: CreditApplicationVariantTO, val listener: CreditVariantsListener) : RecyclerView.Adapter<CreditVariantsAdapter.ViewHolder>() {

    // Null when the application has no variants. In that case each bind skips all variant fields
    // and hides both cards.
    var listVariant: ArrayList<CreditVariantTO>? = null

    companion object {
        /**
         * This is one static flag shared by all instances, and init sets it to true on every
         * construction.
         */
        @JvmStatic
        var oneMoreStepBack = false
        /**
         * Variants with this requestType get the increased-limit labels and rows in
         * showIncreasedLimit.
         */
        const val  REQUEST_TYPE_INCREASE_LIMIT = 12
        /**
         * The button switches to increase_limit when the application's treeRoute equals this and
         * requestType is REQUEST_TYPE_INCREASE_LIMIT.
         */
        const val TREE_ROUTE = "6"
    }

    init {
        if (creditApplicationVariantTO.creditVariant != null)
            // The cast in sortForMainDecisions does not copy, so this sorts creditVariant itself.
            // Positions passed to the listener then follow the sorted order.
            listVariant = sortForMainDecisions(creditApplicationVariantTO.creditVariant)
        oneMoreStepBack = true
    }

    // Looks up every card view once, so binds only set text and visibility.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val productName = view.findViewById<TextView>(R.id.creditOptionsLoanProductName)
        val loanAmount = view.findViewById<SumTextView>(R.id.loanAmount)
        val loanRate = view.findViewById<TextView>(R.id.loanRateValue)
        val loanTerm = view.findViewById<TextView>(R.id.loantermValue)

        val insuranceKey = view.findViewById<TextView>(R.id.creditDataName)
        val insuranceValye = view.findViewById<TextView>(R.id.insuranceValue)

        val montlyPaymentKey = view.findViewById<TextView>(R.id.monthlyPaymentName)
        val montlyPaymentValue = view.findViewById<SumTextView>(R.id.monthlyPaymentValue)

        val options = view.findViewById<TextView>(R.id.options)
        val moreDetali = view.findViewById<TextView>(R.id.moreDetails)
        val button = view.findViewById<Button>(R.id.buttonTakeCredit)

        val numberRequest = view.findViewById<TextView>(R.id.numberRequestValue)
        val dataRequest = view.findViewById<TextView>(R.id.dataRequestValue)
        val decisionRequest = view.findViewById<TextView>(R.id.decisionRequest)

        val numberRequestName = view.findViewById<TextView>(R.id.numberRequestName)
        val dataRequestName = view.findViewById<TextView>(R.id.dataRequestName)
        val loanApplicationDecision = view.findViewById<TextView>(R.id.loanApplicationDecisionName)

        val cardTop = view.findViewById<CardView>(R.id.cardTop)
        val cardBottom = view.findViewById<CardView>(R.id.cardBottom)

        val buttonCansel = view.findViewById<TextView>(R.id.cancelRequest)

        /**
         * Example: requestType 12, a non-empty panTail and a zero initialCreditAmount give the
         * increased_limit label and a visible pan tail, but the initial-amount row stays hidden.
         */
        fun showIncreasedLimit(variant: CreditVariantTO) {
            val requestType = variant.requestType
            val initialCreditAmount = variant.initialCreditAmount
            val showPanTail = requestType == REQUEST_TYPE_INCREASE_LIMIT && !variant.panTail.isNullOrEmpty()
            val showAmount = (requestType == REQUEST_TYPE_INCREASE_LIMIT
                    && initialCreditAmount != null && !NumberUtils.isZero(initialCreditAmount))

            itemView.findViewById<TextView>(R.id.loanAmountName).setText(
                    if (requestType == REQUEST_TYPE_INCREASE_LIMIT)
                        R.string.increased_limit
                    else R.string.loan_amount)

            itemView.findViewById<TextView>(R.id.pan_tail_text).setVisibility(showPanTail)
            if (showPanTail)
                itemView.findViewById<TextView>(R.id.pan_tail_text).text = variant.panTail
            if (showAmount) {
                itemView.findViewById<SumTextView>(R.id.initial_credit_amount).setSum(initialCreditAmount, variant.decisionInfo.currency)
            }
            // Visibility is set on every bind, even when setSum was skipped, so a recycled card
            // does not keep a stale amount.
            itemView.findViewById<SumTextView>(R.id.initial_credit_amount).setVisibility(showAmount)
            itemView.findViewById<TextView>(R.id.initial_credit_text).setVisibility(showAmount)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_credit_options, parent, false))

    // Counts creditVariant, the same list object as listVariant after sorting, so the count
    // matches the indices used in onBindViewHolder.
    override fun getItemCount() = creditApplicationVariantTO?.creditVariant?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // True whenever variants exist. The top and bottom cards below show or hide on this value.
        val isLastDecision = listVariant != null
        listVariant?.let {it ->
            val variant = it[position]

            // The product name is shown only in express mode and only when a name is present.
            if(FakturaApp.isExpress() && variant.productName!=null){
                holder.productName.visibility = View.VISIBLE
                holder.productName.setText(variant.productName)
            }

            val decision = variant.decisionInfo
            holder.loanAmount.setSum(decision.amount, decision.currency)
            // Uses only the first interest rate, so interestRates must not be empty.
            holder.loanRate.text = decision.interestRates[0].value
            holder.loanTerm.text = decision.period

            holder.options.text = variant.placeOfReceipt

            // The cast throws ClassCastException unless options is an ArrayList at runtime. The
            // same holds for actions below.
            val listOptions = variant.options as ArrayList<CreditVariantTO.Options>
            setOptionsViewValue(holder, listOptions)


            holder.button.setOnClickListener(CreditVariantActionClickListener(variant, decision, this, position, holder))

            // Header values are filled only for the first card, and the setVisibility calls below
            // hide these views on every other position.
            if (position == 0) {
                var requestId = creditApplicationVariantTO.id
                var requestdata = creditApplicationVariantTO.date
                var answer = creditApplicationVariantTO.applicationDecisionComment

                holder.numberRequest.text = requestId
                holder.dataRequest.text = requestdata
                holder.decisionRequest.setTextIfItIs(answer)
            }

            // Variants whose mainDecision is false get a white bottom card.
            if (!variant.mainDecision) {
                holder.cardBottom.setCardBackgroundColor(holder.cardBottom.context.resources.getColor(R.color.chatui_white));
            }

            val listActions = variant.actions as java.util.ArrayList<String>
            val requestType = variant.requestType
            val treeRoute = creditApplicationVariantTO.treeRoute
            visibleViewDependentOfActions(listActions, holder, requestType, treeRoute)

            holder.showIncreasedLimit(variant)
        }


        // The listener gets the whole application plus this position, not just the variant.
        holder.moreDetali.setOnClickListener {
            listener.showDetail(creditApplicationVariantTO, position)
        }

        holder.numberRequest.setVisibility(position == 0)
        holder.dataRequest.setVisibility(position == 0)
        holder.decisionRequest.setVisibility(position == 0)
        holder.numberRequestName.setVisibility(position == 0)
        holder.dataRequestName.setVisibility(position == 0)
        holder.loanApplicationDecision.setVisibility(position == 0)

        holder.cardTop.setVisibility(isLastDecision)
        holder.cardBottom.setVisibility(isLastDecision)

        // Example: with three variants, only position 2 shows the cancel link, and only if the
        // application's actions contain CANCEL.
        if (position == creditApplicationVariantTO.creditVariant.size -1
                && creditApplicationVariantTO.actions != null
                && creditApplicationVariantTO.actions.contains(CreditApplicationVariantTO.Actions.CANCEL.name))
            holder.buttonCansel.setVisibility(true)
        else
            holder.buttonCansel.setVisibility(false)

        holder.buttonCansel.setOnClickListener {
            listener.cancelRequest(creditApplicationVariantTO.id)
        }
    }


    // Shows the details link only when MORE_DETAILS is present. The action button shows when
    // GET_CREDIT, CONTINUE or INCREASE_LIMIT is present.
    private fun visibleViewDependentOfActions(listActions: ArrayList<String>, holder: ViewHolder, requestType: Int, treeRoute: String) {
        if (!listActions.contains(CreditVariantTO.Actions.MORE_DETAILS.name))
            holder.moreDetali.visibility = View.GONE
        else
            holder.moreDetali.visibility = View.VISIBLE
        if (!listActions.contains(CreditVariantTO.Actions.GET_CREDIT.name)
                && !listActions.contains(CreditVariantTO.Actions.CONTINUE.name)
                && !listActions.contains(CreditVariantTO.Actions.INCREASE_LIMIT.name))
            // INVISIBLE rather than GONE, so the button keeps its space in the layout.
            holder.button.visibility = View.INVISIBLE
        else
            holder.button.visibility = View.VISIBLE
        if (listActions.contains(CreditVariantTO.Actions.CONTINUE.name))
            holder.button.setText(R.string.text_continue)

        // && binds tighter than ||, and this runs after the CONTINUE check. Example: actions
        // [CONTINUE] with requestType 12 and treeRoute "6" end with the increase_limit text.
        if (listActions.contains(CreditVariantTO.Actions.INCREASE_LIMIT.name)
                || requestType == REQUEST_TYPE_INCREASE_LIMIT && treeRoute == TREE_ROUTE) {
            holder.button.setText(R.string.increase_limit)
        }
    }

    // The first option fills the insurance row and the second fills the monthly-payment row.
    // Options beyond two are ignored, and a missing option leaves that row's text unchanged.
    private fun setOptionsViewValue(holder: ViewHolder, listOptions: ArrayList<CreditVariantTO.Options>) {
        if (listOptions.size > 0) {
            holder.insuranceKey.text = listOptions[0].key
            holder.insuranceValye.text = listOptions[0].value
        }

        if (listOptions.size > 1) {
            holder.montlyPaymentKey.text = listOptions[1].key
            holder.montlyPaymentValue.text = listOptions[1].value
        }
    }

    // Sorts the passed list in place and returns that same object. Lists of size 0 or 1 come back
    // unchanged, and a null argument throws at the !! check.
    private fun sortForMainDecisions(listVariants: List<CreditVariantTO>?): ArrayList<CreditVariantTO> {
        val mutableList = listVariants as ArrayList<CreditVariantTO>
        if (listVariants!!.size > 1) {
            val comparator = MainDecisionFirstComparator<CreditVariantTO>()
            if (mutableList.size > 1)
                mutableList.sortWith(comparator)
        }
        return mutableList
    }
}
