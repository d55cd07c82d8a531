/*
 * Shows the details of one credit variant from a loan application and lets the client act on it:
 * take the credit, increase a limit, view the insurance schedule or download the attached
 * document. newInstance puts the application and a variant index into the arguments, and
 * onViewCreated reads them once to fill every view and wire the click handlers. When a variant
 * must first become the main one, SetMainVariantRequest is sent with MainVariantListener, which
 * continues through increaseLimit or sendRequestUserForm. That continuation depends on the fields
 * isIncreaseLimit, isCard, idVariant and applicationVariantTO, which the first call stored.
 * Whether the extra rate cards are expanded survives recreation through the saved-instance bundle.
 */
package ru.taltavia.faktura.multibank.ui.fragment

import android.Manifest
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import it.sephiroth.android.library.tooltip.TooltipManager

import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.api.datadroid.listener.ConfirmationRequestListener
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener
import ru.taltavia.faktura.multibank.api.datadroid.request.CreditApplicationActonRequest
import ru.taltavia.faktura.multibank.api.datadroid.request.DeliveryCreditApplicationRequest
import ru.taltavia.faktura.multibank.api.datadroid.request.DownloadFile
import ru.taltavia.faktura.multibank.api.datadroid.request.SetMainVariantRequest
import ru.taltavia.faktura.multibank.model.Currency
import ru.taltavia.faktura.multibank.model.creditvariants.CreditApplicationVariantTO
import ru.taltavia.faktura.multibank.model.creditvariants.CreditVariantTO
import ru.taltavia.faktura.multibank.ui.adapter.CreditVariantsAdapter
import ru.taltavia.faktura.multibank.ui.view.SumTextView
import ru.taltavia.faktura.multibank.ui.view.ViewState
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface
import ru.taltavia.faktura.multibank.util.ActionUtils
import ru.taltavia.faktura.multibank.util.NumberUtils
import ru.taltavia.faktura.multibank.util.PermissionUtils
import ru.taltavia.faktura.multibank.util.setVisibility

/**
 * Also acts as PermissionUtils.Host, so the look_documents click passes the fragment itself to
 * PermissionUtils; getFragment, getDeniedText, getPermission and action at the end of the class
 * supply that host's answers.
 */
class CreditDetailApplicationFragment : DataDroidFragment(), PermissionUtils.Host {
    /**
     * True when the extra rate cards are expanded; restored in onViewCreated, flipped by tapping
     * constr_rate, written back in onSaveInstanceState.
     */
    private var isAdditionlVisible: Boolean = false
    /**
     * Set only when the variant has at least two interest rates; changeAdditinlVisibl shows the
     * second card only if this and the expanded flag are both true.
     */
    private var visibleCard2: Boolean = false
    /**
     * Same as visibleCard2, but for a third rate and the cash-operations card.
     */
    private var visibleCard3: Boolean = false
    /**
     * Assigned in onViewCreated after the arguments check; the click handlers and action() read it
     * later.
     */
    private lateinit var variant: CreditVariantTO
    /**
     * Null until onViewCreated runs, so getViewState returns null before that.
     */
    private var viewState: ViewState? = null
    /**
     * Kept so action() can build the download parameters for this application.
     */
    private var applicationId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_credit_detali, container, false)
    }

    override fun getViewState(): ViewStateInterface? {
        return viewState
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view state is created before the arguments check, so it exists even when the error
        // image is shown.
        viewState = ViewState(view, savedInstanceState, false)
        if (savedInstanceState != null) {
            isAdditionlVisible = savedInstanceState.getBoolean(BUNDLE_VISIBLE_VIEW, false)
        }
        val creditApplicationVariantTO = arguments?.getParcelable<CreditApplicationVariantTO>("variantsCredit")
        // With no application in the arguments only the error image is shown; the early return
        // leaves every button unwired.
        if (creditApplicationVariantTO == null) {
            requireView().findViewById<ImageView>(R.id.imageViewEmptyError).visibility = View.VISIBLE
            requireView().findViewById<ScrollView>(R.id.scrollDetali).visibility = View.GONE
            return
        }
        applicationId = creditApplicationVariantTO.id
        val creditVariants = creditApplicationVariantTO.creditVariant
        // The saved position indexes the variant list directly; a position outside the list throws
        // IndexOutOfBoundsException.
        variant = creditVariants[arguments!!.getInt(POSITION_VARIANT)]

        requireView().findViewById<TextView>(R.id.textTop).text =
                variant.placeOfReceipt
        // A null placeOfReceipt makes the comparison null == true, which is false, so the header
        // stays hidden just as for an empty string.
        requireView().findViewById<TextView>(R.id.textTop).visibility =
                ActionUtils.getVisIntFromBool(variant.placeOfReceipt?.isNotEmpty() == true)

        requireView().findViewById<TextView>(R.id.stateValue).text = creditApplicationVariantTO.state.name
        requireView().findViewById<TextView>(R.id.creditNameValue).text = variant.productName
        requireView().findViewById<TextView>(R.id.creditNumberValue).text = creditApplicationVariantTO.id
        requireView().findViewById<TextView>(R.id.creditDataValue).text = creditApplicationVariantTO.date
        val decisionInfo = variant.decisionInfo
        val rates = decisionInfo.interestRates


        // The first rate always goes to the main card; an empty list leaves its text null.
        requireView().findViewById<TextView>(R.id.credit_rate).text = rates.getOrNull(0)?.value
        // Example: with two rates, card 2 is filled and flagged, card 3 stays unflagged and hidden
        // even when the section is expanded.
        if (rates.size > 1) {
            visibleCard2 = true
            requireView().findViewById<TextView>(R.id.creditNotCashName).text = rates[1].name
            requireView().findViewById<TextView>(R.id.creditNotCashValue).text = rates[1].value
        }
        if (rates.size > 2) {
            visibleCard3 = true
            requireView().findViewById<TextView>(R.id.creditCashOperationsName).text = rates[2].name
            requireView().findViewById<TextView>(R.id.creditCashOperationsValue).text = rates[2].value
        }

        val hint = rates.getOrNull(0)?.name ?: ""
        // The question icon is shown only for a non-empty first rate name; a null or "" name
        // leaves the icon untouched and without a click listener.
        val hintVisibl = rates.size >= 1 &&
                rates[0].name != null && rates[0].name != ""
        showHint(requireView().findViewById(R.id.image_question_card_rate), hint, hintVisibl)

        val currency = decisionInfo.currency
        requireView().findViewById<SumTextView>(R.id.credit_limit).setSum(decisionInfo.amount, currency)
        requireView().findViewById<TextView>(R.id.creditTermValue).text = decisionInfo.period
        val termsLink = decisionInfo.termsLink
        requireView().findViewById<TextView>(R.id.termsLink).text = termsLink.name
        // The link value is read from variant at click time, not captured when the listener is
        // set.
        requireView().findViewById<TextView>(R.id.termsLink).setOnClickListener { v -> ActionUtils.actionView(activity!!, variant.decisionInfo.termsLink.value) }
        requireView().findViewById<View>(R.id.look_documents_hint).setVisibility(variant.attachmentTextHint?.isNotEmpty() == true)
        requireView().findViewById<TextView>(R.id.look_documents_hint).text = variant.attachmentTextHint

        // The document link appears only with a non-empty attachmentName, although action() can
        // fall back to productName.
        requireView().findViewById<View>(R.id.look_documents).setVisibility(variant.attachmentName?.isNotEmpty() == true)
        requireView().findViewById<TextView>(R.id.look_documents).setOnClickListener {
            PermissionUtils.safeCalledAction(this)
        }
        setInsuranceView(variant, currency)
        // This must run after visibleCard2 and visibleCard3 are set, because changeAdditinlVisibl
        // combines them with the restored expanded flag.
        changeAdditinlVisibl(isAdditionlVisible)

        // Each tap inverts the expanded flag and reapplies card visibility.
        requireView().findViewById<ConstraintLayout>(R.id.constr_rate).setOnClickListener { v ->
            isAdditionlVisible = !isAdditionlVisible
            changeAdditinlVisibl(isAdditionlVisible)
        }

        // The increase-limit action takes precedence; otherwise the take-credit path runs, with
        // the adapter's static oneMoreStepBack flag cleared first.
        requireView().findViewById<Button>(R.id.buttonOk).setOnClickListener { v ->
            // CREDIT FORM. THE CLIENT APPLIES FOR INCREASE OF  AMOUNT
            if (variant.actions.contains(CreditVariantTO.Actions.INCREASE_LIMIT.name)) {
                increaseLimit(creditApplicationVariantTO.id, variant.variantId,
                        variant.mainDecision, variant.requestType)
            } else {
                CreditVariantsAdapter.oneMoreStepBack = false
                takeCredit(creditApplicationVariantTO.id, variant.variantId,
                        variant.decisionInfo.period, variant.mainDecision,
                        creditApplicationVariantTO, variant.card)
            }
        }

        // CREDIT FORM
        requireView().findViewById<View>(R.id.buttonOk).setVisibility(
                // THE CLIENT MADE A DECISION ON A CREDIT APPLICATION
                ((variant.actions.contains(CreditVariantTO.Actions.GET_CREDIT.name)
                        // THE CLIENT APPLIES FOR INCREASE OF  AMOUNT
                        || variant.actions.contains(CreditVariantTO.Actions.INCREASE_LIMIT.name))))

        // The same button is relabelled for the increase-limit action; otherwise it keeps the
        // layout's text.
        if (variant.actions.contains(CreditVariantTO.Actions.INCREASE_LIMIT.name)) {
            // CREDIT FORM. THE CLIENT APPLIES FOR INCREASE OF  AMOUNT
            requireView().findViewById<Button>(R.id.buttonOk).setText(R.string.increase_limit)
        }
        val payment = variant.monthlyPayment
        // The sum is set only when present, but the row's visibility is decided separately below.
        payment?.let { requireView().findViewById<SumTextView>(R.id.creditMounthSumInsuranceValue).setSum(it, currency) }
        /* Ежемесячный платёж показывается, только если
         * поле monthlyPayment пришло и значение не равно нулю
         */
        val isProvided = (payment != null) &&
                !NumberUtils.isZero(payment)
        requireView().findViewById<TextView>(R.id.creditMounthSumInsuranceName)
                .visibility = ActionUtils.getVisIntFromBool(isProvided)
        requireView().findViewById<SumTextView>(R.id.creditMounthSumInsuranceValue)
                .visibility = ActionUtils.getVisIntFromBool(isProvided)
        // The schedule link is visible only with insurance info, which the click handler below
        // dereferences with !!.
        requireView().findViewById<View>(R.id.credit_schedule_insurance).setVisibility(
                variant.insuranceInfo != null)
        requireView().findViewById<TextView>(R.id.credit_schedule_insurance).setOnClickListener { v ->
            innerClick(InsuranceScheduleFragment.newInstance(variant.insuranceInfo!!.schedulePayments
            ))
        }
        // Example: a requestType equal to REQUEST_TYPE_INCREASE_LIMIT titles the amount "increased
        // limit"; any other value uses the mobile-limit title.
        val mType = variant.requestType
        requireView().findViewById<TextView>(R.id.amount_loan_title).setText(
                if (mType == CreditVariantsAdapter.REQUEST_TYPE_INCREASE_LIMIT)
                    R.string.increased_limit
                else
                    R.string.loan_take_mobile_limit
        )
    }

    override fun setTitle() {
        setTitle(R.string.loan_application)
    }
    /**
     * Stored by takeCredit and read by sendRequestUserForm when MainVariantListener continues;
     * being lateinit, it must be set by takeCredit first.
     */
    private lateinit var idVariant: String
    /**
     * Chooses, after the main-variant step, between the delivery form for a card and a direct
     * delivery request.
     */
    private var isCard: Boolean = false
    private var applicationVariantTO: CreditApplicationVariantTO? = null

    // CREDIT FORM. THE CLIENT APPLIES FOR INCREASE OF  AMOUNT
    internal var isIncreaseLimit: Boolean = false

    /**
     * When MainVariantListener calls back, it passes "" for variantId and true for isMainVariant,
     * so only the signing branch runs and the empty id is never parsed.
     */
    fun increaseLimit(applicationId: String, variantId: String, isMainVariant: Boolean,
                      requestType: Int) {
        if (isMainVariant) {
            // The variant already is main: request signing
            val req = CreditApplicationActonRequest.sign(applicationId, requestType)
            sendRequest(req.addListener(ConfirmationRequestListener(this)))
        } else {
            // Make the variant main first, signing follows in the listener
            isIncreaseLimit = true
            val listener = MainVariantListener(this)
            listener.setLimitRequestParam(applicationId, requestType)
            // Ids that do not parse as Long are sent as 0 instead of failing.
            val req = SetMainVariantRequest(NumberUtils.parseLong(applicationId, 0L),
                    NumberUtils.parseLong(variantId, 0L))
            sendRequest(req.addListener(listener))
        }
    }

    /**
     * Показывает иконку подсказки, по нажатию на неё — всплывающую подсказку
     */
    private fun showHint(imageHint: View, hint: String, view: Boolean) {
        // When view is false nothing is touched, so the icon keeps its layout visibility and gets
        // no click handler.
        if (view) {
            imageHint.setVisibility(true)
            imageHint.setOnClickListener { v ->
                val toolManager = TooltipManager(context)

                val build = TooltipManager.Builder(101)
                        .anchor(imageHint, TooltipManager.Gravity.TOP)
                        .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 6000)
                        .showDelay(300)
                        .text(hint)
                        .maxWidth(requireView().findViewById<ScrollView>(R.id.scrollDetali).width)
                        .toggleArrow(true)
                        .withStyleId(R.style.ToolTip)
                        .build()

                toolManager.show(build)
            }
        }
    }

    /**
     * All insurance rows are shown or hidden together first; then the maximum-payment and percent
     * rows are hidden again when their data is missing, so this order must be kept.
     */
    private fun setInsuranceView(variantTO: CreditVariantTO, currency: Currency) {
        visiblInsuranceView(variantTO.hasInsuranceInfo())
        if (variantTO.hasInsuranceInfo()) {
            val insuranceInfo = variantTO.insuranceInfo
            requireView().findViewById<TextView>(R.id.credit_program_insurance).text = insuranceInfo!!.name
            requireView().findViewById<SumTextView>(R.id.credit_sum_insurance).setSum(insuranceInfo.amount, currency)
            requireView().findViewById<TextView>(R.id.credit_period_insurance).text = insuranceInfo.period
            val maxPayment = insuranceInfo.maxPayment
            // The maximum-payment row is hidden when either the object or its amount is null.
            if (maxPayment == null || maxPayment.amount == null) {
                requireView().findViewById<TextView>(R.id.creditMaxSumInsuranceName).visibility = ActionUtils.getVisIntFromBool(false)
                requireView().findViewById<SumTextView>(R.id.creditMaxSumInsuranceValue).visibility = ActionUtils.getVisIntFromBool(false)
            } else {
                requireView().findViewById<SumTextView>(R.id.creditMaxSumInsuranceValue).setSum(maxPayment.amount, currency)
            }
            val maxLimitPercent = insuranceInfo.limitPercent
            // Likewise the percent row needs both the object and its value; otherwise its name and
            // value are hidden.
            if (maxLimitPercent == null || maxLimitPercent.value == null) {
                requireView().findViewById<TextView>(R.id.creditPercentInsuranceName).visibility = ActionUtils.getVisIntFromBool(false)
                requireView().findViewById<TextView>(R.id.creditPercentInsuranceValue).visibility = ActionUtils.getVisIntFromBool(false)
            } else {
                requireView().findViewById<TextView>(R.id.creditPercentInsuranceValue).text = maxLimitPercent.value
                requireView().findViewById<TextView>(R.id.creditPercentInsuranceName).text = maxLimitPercent.name
            }
        }
    }

    //Делает страховую видимой или невидимой
    private fun visiblInsuranceView(visibl: Boolean) {
        // Every insurance label and value follows the single flag, including the two rows
        // setInsuranceView may hide again afterwards.
        requireView().findViewById<TextView>(R.id.textView16).visibility = ActionUtils.getVisIntFromBool(visibl)
        requireView().findViewById<TextView>(R.id.textView17).visibility = ActionUtils.getVisIntFromBool(visibl)
        requireView().findViewById<TextView>(R.id.credit_program_insurance).visibility = ActionUtils.getVisIntFromBool(visibl)
        requireView().findViewById<TextView>(R.id.textView18).visibility = ActionUtils.getVisIntFromBool(visibl)
        requireView().findViewById<SumTextView>(R.id.credit_sum_insurance).visibility = ActionUtils.getVisIntFromBool(visibl)
        requireView().findViewById<TextView>(R.id.textView19).visibility = ActionUtils.getVisIntFromBool(visibl)
        requireView().findViewById<TextView>(R.id.credit_period_insurance).visibility = ActionUtils.getVisIntFromBool(visibl)

        requireView().findViewById<TextView>(R.id.creditPercentInsuranceName).visibility = ActionUtils.getVisIntFromBool(visibl)
        requireView().findViewById<TextView>(R.id.creditPercentInsuranceValue).visibility = ActionUtils.getVisIntFromBool(visibl)
        requireView().findViewById<TextView>(R.id.creditMaxSumInsuranceName).visibility = ActionUtils.getVisIntFromBool(visibl)
        requireView().findViewById<SumTextView>(R.id.creditMaxSumInsuranceValue).visibility = ActionUtils.getVisIntFromBool(visibl)
        // Шеврон всегда скрыт
        requireView().findViewById<ImageView>(R.id.image_shevron).visibility = ActionUtils.getVisIntFromBool(false)
    }


    /**
     * Each extra card with its name, value and question icon is visible only when the section is
     * expanded and that rate exists. Example: expanded with two rates shows the non-cash card and
     * hides the cash-operations card.
     */
    private fun changeAdditinlVisibl(newVisibl: Boolean) {
        requireView().findViewById<CardView>(R.id.card_cash_not).visibility = ActionUtils.getVisIntFromBool(newVisibl && visibleCard2)
        requireView().findViewById<TextView>(R.id.creditNotCashName).visibility = ActionUtils.getVisIntFromBool(newVisibl && visibleCard2)
        requireView().findViewById<TextView>(R.id.creditNotCashValue).visibility = ActionUtils.getVisIntFromBool(newVisibl && visibleCard2)
        requireView().findViewById<ImageView>(R.id.image_question_cash_not).visibility = ActionUtils.getVisIntFromBool(newVisibl && visibleCard2)

        requireView().findViewById<CardView>(R.id.card_cash_operations).visibility = ActionUtils.getVisIntFromBool(newVisibl && visibleCard3)
        requireView().findViewById<TextView>(R.id.creditCashOperationsName).visibility = ActionUtils.getVisIntFromBool(newVisibl && visibleCard3)
        requireView().findViewById<TextView>(R.id.creditCashOperationsValue).visibility = ActionUtils.getVisIntFromBool(newVisibl && visibleCard3)
        requireView().findViewById<ImageView>(R.id.image_question_operation).visibility = ActionUtils.getVisIntFromBool(newVisibl && visibleCard3)
    }

    /**
     * Only the expanded flag is saved; everything else is rebuilt from the arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(BUNDLE_VISIBLE_VIEW, isAdditionlVisible)
    }

    /**
     * @param idVariant application id
     * @param variantId       variant id
     */
    private fun takeCredit(idVariant: String, variantId: String,
                           period: String, isMainVariant: Boolean,
                           applicationVariantTO: CreditApplicationVariantTO,
                           card: Boolean) {
        // These are stored before any branch because the main-variant path finishes later in
        // sendRequestUserForm, which reads them.
        this.applicationVariantTO = applicationVariantTO
        isCard = card
        this.idVariant = idVariant
        // Four cases: with no pprId and a non-main variant, the variant is made main first (with
        // isIncreaseLimit cleared so the listener takes the delivery path); with no pprId and a
        // main variant, a card goes to the delivery form and a non-card gets a delivery request;
        // any non-zero pprId opens CreditProductsFragment.
        if (pprId == 0L && !isMainVariant) {
            isIncreaseLimit = false
            sendRequest(SetMainVariantRequest(NumberUtils.parseLong(idVariant, 0L),
                    NumberUtils.parseLong(variantId, 0L)).addListener(MainVariantListener(this)))
        } else if (pprId == 0L && isMainVariant && card) {
            innerClick(CreditDeliveryApplicationFragment.newInstance(
                    CreditApplicationsFragment.convertToCreditApplication(applicationVariantTO)))
        } else if (pprId == 0L && isMainVariant && !card) {
            sendRequest(DeliveryCreditApplicationRequest(idVariant, false, null, null)
                    .addListener(ConfirmationRequestListener(this)))
        } else {
            innerClick(CreditProductsFragment.newInstanceSetMainVariantCredit(idVariant, variantId,
                    period, isMainVariant, pprId, false))
        }
    }

    /**
     * The continuation after the variant has become main: cards open the delivery form, other
     * credits send the delivery request with ConfirmationRequestListener.
     */
    internal fun sendRequestUserForm() {
        if (isCard) {
            innerClick(CreditDeliveryApplicationFragment.newInstance(
                    CreditApplicationsFragment.convertToCreditApplication(applicationVariantTO)))
        } else {
            sendRequest(DeliveryCreditApplicationRequest(idVariant, false, null, null)
                    .addListener(ConfirmationRequestListener(this)))
        }
    }

    /**
     * Parsed from the "pprId" string argument on every access; a missing argument gives 0, and a
     * non-numeric string throws NumberFormatException.
     */
    private val pprId: Long
        get() {
            val pprId = arguments?.getString("pprId")
            return if (pprId != null) java.lang.Long.parseLong(pprId) else 0
        }

    /**
     * Continues whichever flow sent SetMainVariantRequest, deciding in setBundle by the fragment's
     * isIncreaseLimit flag.
     */
    private class MainVariantListener(fragment: CreditDetailApplicationFragment)
        : InsteadOfContentRequestListener<CreditDetailApplicationFragment>(fragment, null) {
        /**
         * Filled only by setLimitRequestParam on the increase-limit path; setBundle dereferences
         * both with !! only when isIncreaseLimit is true.
         */
        private var applicationId: String? = null
        private var limitRequestType: Int? = null

        fun setLimitRequestParam(applicationId: String, requestType: Int) {
            this.applicationId = applicationId
            this.limitRequestType = requestType
        }

        override fun setBundle(bundle: Bundle) {
            // CREDIT FORM. THE CLIENT APPLIES FOR INCREASE OF  AMOUNT
            if (fragment.isIncreaseLimit) {

                // The variant is main by now, so increaseLimit is called with isMainVariant true
                // to go straight to signing.
                fragment.increaseLimit(applicationId!!, "", true, limitRequestType!!)
            } else {
                fragment.sendRequestUserForm()
            }
        }
    }

    /**
     * The file name is attachmentName when non-empty, otherwise productName; the download is keyed
     * by applicationId.
     */
    override fun action() {
        var attachmentName = if (!TextUtils.isEmpty(variant.attachmentName))
            variant.attachmentName else variant.productName

        ActionUtils.downloadFile(activity, attachmentName, DownloadFile.getParametersForCreditFile(applicationId))
    }

    override fun getFragment(): Fragment {
        return this
    }

    override fun getDeniedText(): Int {
        return R.string.perm_storage
    }

    /**
     * The storage-write permission PermissionUtils checks for this host; getDeniedText supplies
     * the message used when it is denied.
     */
    override fun getPermission(): String {
        return Manifest.permission.WRITE_EXTERNAL_STORAGE
    }

    companion object {

        /**
         * Argument key for the variant index; the application itself is stored under
         * "variantsCredit".
         */
        private val POSITION_VARIANT = "positionVariant"

        // Видимость дополнительных ставок
        private val BUNDLE_VISIBLE_VIEW = "visibleView"

        /**
         * Only the application and the index are put in the arguments, so pprId reads as 0 unless
         * a caller adds "pprId" itself.
         */
        @JvmStatic
        fun newInstance(creditApplicationVariantTO: CreditApplicationVariantTO, position: Int): CreditDetailApplicationFragment {
            val fragment = CreditDetailApplicationFragment()
            val args = Bundle()
            args.putParcelable("variantsCredit", creditApplicationVariantTO)
            args.putInt(POSITION_VARIANT, position)
            fragment.arguments = args
            return fragment
        }
    }
}
