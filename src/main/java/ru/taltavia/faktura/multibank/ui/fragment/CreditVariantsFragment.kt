/*
 * Shows the variants of one credit application in a list, taken from the fragment arguments, or an
 * empty-state image when no variants parcel was passed. The list adapter reports user actions back
 * through CreditVariantsListener. Depending on pprId and the main-variant and card flags, each
 * action opens another screen or sends a server request. A variant that is not yet main is first
 * made main with SetMainVariantRequest. When that request returns its result, MainVariantListener
 * reads the fragment's isIncreaseLimit and idVariant fields, so takeCredit and increaseLimit must
 * set them before sending.
 */
package ru.taltavia.faktura.multibank.ui.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.api.datadroid.listener.ConfirmationRequestListener
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener
import ru.taltavia.faktura.multibank.api.datadroid.request.CreditApplicationActonRequest
import ru.taltavia.faktura.multibank.api.datadroid.request.DeliveryCreditApplicationRequest
import ru.taltavia.faktura.multibank.api.datadroid.request.SetMainVariantRequest
import ru.taltavia.faktura.multibank.model.creditvariants.CreditApplicationVariantTO
import ru.taltavia.faktura.multibank.model.creditvariants.CreditVariantsTO
import ru.taltavia.faktura.multibank.ui.adapter.CreditVariantsAdapter
import ru.taltavia.faktura.multibank.ui.view.ViewState
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface
import ru.taltavia.faktura.multibank.util.NumberUtils

class CreditVariantsFragment : DataDroidFragment(), CreditVariantsListener {

    private lateinit var variant: CreditApplicationVariantTO
    private var isCard = false
    /**
     * Application id from the latest takeCredit call, read later by sendRequestUserForm; being
     * lateinit, it must be assigned before a main-variant request returns.
     */
    private lateinit var idVariant: String
    private var viewState: ViewState? = null
    /**
     * Tells MainVariantListener what to do after the main variant is set: true signs a limit
     * increase, false sends the delivery request. Only the first takeCredit branch and
     * increaseLimit assign it; other branches keep the previous value.
     */
    private var isIncreaseLimit = false

    override fun getViewState(): ViewStateInterface? {
        return viewState
    }

    override fun setTitle() {
        setTitle(R.string.one_application_for_loan)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_credit_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created here, so getViewState returns null until the view exists.
        viewState = ViewState(view, savedInstanceState, false)
        val creditVariant: CreditVariantsTO? = arguments?.getParcelable(VARIANTS_CREDIT)
        val imageView: ImageView?
        val recyclerView: RecyclerView?
        if (creditVariant == null) {
            imageView = requireView().findViewById<ImageView>(R.id.imageViewEmpty)
            imageView?.visibility = View.VISIBLE
            recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerVariantsCredit)
            recyclerView?.visibility = View.GONE
        } else {
            imageView = requireView().findViewById<ImageView>(R.id.imageViewEmpty)
            imageView?.visibility = View.GONE
            recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerVariantsCredit)
            recyclerView?.layoutManager = LinearLayoutManager(activity)
            // The position argument indexes creditApplications, so the adapter gets only that one
            // application; an index outside the list throws here. arguments is non-null at this
            // point because creditVariant was read from it.
            val adapter = CreditVariantsAdapter(creditVariant.creditApplications[arguments!!.getInt(POSITION_VARIANT)], this)
            recyclerView?.adapter = adapter
        }
    }

    override fun showDetail(creditApplicationVariantTO: CreditApplicationVariantTO, position: Int) {
        innerClick(CreditDetailApplicationFragment.newInstance(creditApplicationVariantTO, position))
    }

    override fun takeCredit(
            id: String, variantId: String, period: String, isMainVariant: Boolean,
            creditApplicationVariantTO: CreditApplicationVariantTO, isCard: Boolean, isRequestTypeIncreaseLimit: Boolean
    ) {
        variant = creditApplicationVariantTO
        this.isCard = isCard
        this.idVariant = id
        // With pprId 0 the two flags choose the path: not main and not card sets the main variant,
        // then requests delivery; not main and card opens the delivery screen with both ids; main
        // and card opens it plainly; main and not card requests delivery directly. Any nonzero
        // pprId goes to the products screen. For example, a missing or empty PPR_ID argument gives
        // pprId 0.
        if (pprId == 0L && !isMainVariant && !isCard) {
            isIncreaseLimit = false
            // Ids that do not parse as numbers are sent as 0.
            sendRequest(SetMainVariantRequest(NumberUtils.parseLong(id, 0L), NumberUtils.parseLong(variantId, 0L))
                    .addListener(MainVariantListener(this)))
        } else if (pprId == 0L && !isMainVariant && isCard) {
            innerClick(CreditDeliveryApplicationFragment.newInstanceFromVariants(
                    CreditApplicationsFragment.convertToCreditApplication(variant), true, NumberUtils.parseLong(id, 0L),
                    NumberUtils.parseLong(variantId, 0L)))
        } else if (pprId == 0L && isMainVariant && isCard) {
            innerClick(CreditDeliveryApplicationFragment.newInstance(
                    CreditApplicationsFragment.convertToCreditApplication(creditApplicationVariantTO)))
        } else if (pprId == 0L && isMainVariant && !isCard) {
            sendRequest(DeliveryCreditApplicationRequest(id, false, null, null)
                    .addListener(ConfirmationRequestListener(this)))
        } else {
            innerClick(CreditProductsFragment.newInstanceSetMainVariantCredit(id, variantId, period,
                    isMainVariant, pprId, isRequestTypeIncreaseLimit))
        }
    }

    override fun increaseLimit(applicationId: String, variantId: String, isMainVariant: Boolean, requestType: Int) {
        // A main variant is signed at once. Otherwise the listener stores the application id and
        // request type, and after the main variant is set it calls back here with isMainVariant
        // true and an empty variantId, which takes the signing branch.
        if (isMainVariant) {
            sendRequest(CreditApplicationActonRequest.sign(applicationId, requestType)
                    .addListener(ConfirmationRequestListener(this)))
        } else {
            isIncreaseLimit = true
            val mainVariantListener = MainVariantListener(this)
            mainVariantListener.setLimitRequestParam(applicationId, requestType)
            sendRequest(SetMainVariantRequest(NumberUtils.parseLong(applicationId, 0L), NumberUtils.parseLong(variantId, 0L))
                    .addListener(mainVariantListener))
        }
    }

    private fun sendRequestUserForm() {
        sendRequest(DeliveryCreditApplicationRequest(idVariant, false, null, null)
                .addListener(ConfirmationRequestListener(this)))
    }

    /**
     * Read from the arguments on every access: missing or empty gives 0, while a non-numeric
     * string makes toLong throw NumberFormatException.
     */
    private val pprId: Long
        get() {
            val pprId: String? = arguments?.getString(PPR_ID)
            return if (pprId.isNullOrEmpty()) 0L
            else pprId.toLong()
        }

    override fun cancelRequest(id: String) {
        sendRequest(CreditApplicationActonRequest.cancel(id)
                .addListener(object : ConfirmationRequestListener(this@CreditVariantsFragment) {
                    override fun setBundle(resultData: Bundle) {
                        val builder = AlertDialog.Builder(fragment.activity)
                        builder.setTitle(R.string.ab_title)
                        val dialogView: View = View.inflate(fragment.activity, R.layout.dialog_confirmed, null)
                        (dialogView.findViewById<TextView>(R.id.message)).setText(R.string.loan_cancel_application_success)
                        // Confirming the dialog navigates to the main page.
                        builder.setPositiveButton(R.string.positive) { _: DialogInterface, _: Int -> fragment.innerClick(MainPageFragment()) }
                        builder.setView(dialogView)
                        builder.create()
                        builder.show()
                    }
                }))
    }

    /**
     * Holds the fragment and, on a result bundle, continues the flow that takeCredit or
     * increaseLimit started, branching on the fragment's isIncreaseLimit field.
     */
    private class MainVariantListener constructor(f: CreditVariantsFragment) : InsteadOfContentRequestListener<CreditVariantsFragment>(f, null) {

        private var applicationId: String? = null
        private var requestType: Int? = null

        override fun setBundle(resultData: Bundle) {
            // The !! here relies on setLimitRequestParam having been called; only increaseLimit
            // does that, and it also sets isIncreaseLimit to true.
            if (fragment.isIncreaseLimit) fragment.increaseLimit(applicationId!!, "", true, requestType!!)
            else fragment.sendRequestUserForm()
        }

        fun setLimitRequestParam(applicationId: String, requestType: Int) {
            this.applicationId = applicationId
            this.requestType = requestType
        }
    }

    companion object {
        const val VARIANTS_CREDIT = "variantsCredit"
        /**
         * Both writing and reading go through this constant, so the space inside the key does not
         * matter.
         */
        const val POSITION_VARIANT = "position_ variant"
        private const val IS_ONE_APPLICATION = "is_one_appl"
        const val PPR_ID = "pprId"

        /**
         * An empty pprId string makes the pprId property read as 0, which enables the non-products
         * paths in takeCredit.
         */
        @JvmStatic
        fun newInstance(creditVariantsTO: CreditVariantsTO, position: Int, isOneApplication: Boolean, pprId: String): CreditVariantsFragment {
            val creditVariantsFragment = CreditVariantsFragment()
            val args = Bundle()
            args.putParcelable(VARIANTS_CREDIT, creditVariantsTO)
            args.putInt(POSITION_VARIANT, position)
            args.putBoolean(IS_ONE_APPLICATION, isOneApplication)
            args.putString(PPR_ID, pprId)
            creditVariantsFragment.arguments = args
            return creditVariantsFragment
        }
    }
}
