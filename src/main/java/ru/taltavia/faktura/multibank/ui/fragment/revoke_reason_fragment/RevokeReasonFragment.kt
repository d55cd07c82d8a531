/*
 * Shows a screen where the user confirms revoking an operation or document, chosen by the id and
 * RevokeType in the fragment's arguments. Once the view exists it sends a RevokeFormRequest. Its
 * listener fills the info block, stores whether a reason is shown and required, and then wires the
 * revoke button. The button sends a RevokeRequest. When that succeeds, the fragment fetches the
 * item again by its type, passes canRevoke and revokeInfo to the shared view model, and leaves the
 * screen. The two reason flags must be set before initDynamicUi reads them.
 */
package ru.taltavia.faktura.multibank.ui.fragment.revoke_reason_fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.google.android.material.textfield.TextInputLayout

import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition

import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener
import ru.taltavia.faktura.multibank.api.datadroid.request.DocViewRequest
import ru.taltavia.faktura.multibank.api.datadroid.request.PaymentStatesRequest
import ru.taltavia.faktura.multibank.api.datadroid.request.RevokeFormRequest
import ru.taltavia.faktura.multibank.api.datadroid.request.RevokeRequest
import ru.taltavia.faktura.multibank.model.Document
import ru.taltavia.faktura.multibank.model.LoanEarlyRepaymentDocView
import ru.taltavia.faktura.multibank.model.PfmOperation
import ru.taltavia.faktura.multibank.model.RevokeInfo
import ru.taltavia.faktura.multibank.model.RevokeType
import ru.taltavia.faktura.multibank.model.VCardIssueDocView
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment
import ru.taltavia.faktura.multibank.ui.view.HideEmptyTextView
import ru.taltavia.faktura.multibank.ui.view.ViewState
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface
import ru.taltavia.faktura.multibank.util.setVisibility

class RevokeReasonFragment : DataDroidFragment() {

    /**
     * Created in onCreateView and returned to the base class through getViewState. It is null
     * until the view has been inflated.
     */
    private var viewState: ViewState? = null
    /**
     * Both flags stay false until the form result arrives, so until then no reason is checked.
     */
    private var isRequired = false
    private var isShowReason = false

    /**
     * Holds the last non-null value from the view model. It is passed to PaymentStatesRequest when
     * an operation is fetched again, and it is still null if nothing has been emitted.
     */
    private var pfmOperation: PfmOperation? = null

    /**
     * Lazy, so Koin is asked only on first use, with an empty qualifier and no parameters. The
     * same instance is then used for the rest of the fragment's life.
     */
    private val revokeReasonViewModelDelegate = lazy {
        getKoin().instanceRegistry.resolve<IRevokeReasonViewModel>(
            InstanceRequest("", IRevokeReasonViewModel::class, null, emptyParameterDefinition())
        )
    }

    override fun getViewState(): ViewStateInterface? = viewState

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_revoke_reason, container, false)
        // Built from the layout's content, progress and empty view ids, together with the inflated
        // view and the saved state.
        val viewBuilder = ViewState(
            R.id.revoke_content, R.id.revoke_progress,
            R.id.revoke_empty, R.id.empty_text, view, savedInstanceState, true,
            0
        )

        viewState = viewBuilder

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The form request needs the view, because its listener later calls requireView through
        // initDynamicUi, so it is sent from here and not from onCreate.
        createRequest()
        initStaticUi()
    }

    private fun createRequest() {
        val revokeFormRequest = RevokeFormRequest(ID, TYPE)
        revokeFormRequest.addListener(RevokeFormRequestListener(this))
        sendRequest(revokeFormRequest)
    }

    private fun initStaticUi() {
        initToolbar()

        // Every type other than OPERATION gets the document wording.
        val hintId = if (TYPE == RevokeType.OPERATION) R.string.revoke_reason_operation_hint else R.string.revoke_reason_document_hint
        val inputLayout = requireView().findViewById<TextInputLayout>(R.id.revokeReasonHint)
        inputLayout.hint = getString(hintId)

        // Observed with the fragment as lifecycle owner. Null emissions are skipped, so the
        // earlier operation is kept.
        getRevokeReasonViewModel().pfmOperationData().observe(this, Observer {
            if (it == null) return@Observer

            pfmOperation = it
        })
    }

    private fun initToolbar() {
        val titleId = if (TYPE == RevokeType.OPERATION) R.string.revoke_reason_operation_title else R.string.revoke_reason_document_title
        (activity as AppCompatActivity).title = getString(titleId)
    }

    private fun initDynamicUi() {
        // The nullable lookups go through the setVisibility extension, which is called on nullable
        // receivers.
        val reasonInput: TextInputLayout? = requireView().findViewById(R.id.revokeReasonHint)
        reasonInput.setVisibility(isShowReason)

        val sureText: TextView? = requireView().findViewById(R.id.revokeReasonSureText)
        sureText.setVisibility(!isShowReason)

        val revokeButton: Button = requireView().findViewById(R.id.revokeButton)
        // The empty check runs only when the reason is both shown and required. For example, if
        // isShowReason is true, isRequired is false and the field is empty, the request is sent
        // with "".
        revokeButton.setOnClickListener {
            if (isShowReason && isRequired) {
                val reason: EditText = requireView().findViewById(R.id.reason)
                if (reason.text.isEmpty()) {
                    val hint: TextInputLayout = requireView().findViewById(R.id.revokeReasonHint)
                    hint.error = getString(R.string.empty_field)

                    return@setOnClickListener
                }
            }

            // Clears an error left by an earlier failed press before sending.
            val hint: TextInputLayout = requireView().findViewById(R.id.revokeReasonHint)
            hint.error = null

            // The reason text is read even when the field is hidden, so a hidden field sends
            // whatever it holds.
            val revokeRequest = RevokeRequest(ID, requireView().findViewById<EditText>(R.id.reason).text.toString(), TYPE)
            revokeRequest.addListener(RevokeRequestListener(this))
            sendRequest(revokeRequest)
        }
    }

    private fun updateInfoBlock(info: String?) {
        val view: HideEmptyTextView = requireView().findViewById(R.id.infoBlock)
        view.text = info
    }

    private fun setReasonRequired(isRequired: Boolean) {
        this.isRequired = isRequired
    }

    private fun setShowReason(isShowReason: Boolean) {
        this.isShowReason = isShowReason
    }

    /**
     * Runs after the revoke succeeds, to load the item's new state. Types other than the three
     * listed send nothing, so RepeatRequestListener never fires and the screen stays open.
     */
    private fun repeatRequest() {
        when(TYPE) {
            RevokeType.OPERATION -> {
                val operationRequest = PaymentStatesRequest(pfmOperation)
                operationRequest.addListener(RepeatRequestListener(this))
                sendRequest(operationRequest)
            }
            RevokeType.LOAN_EARLY_REPAY -> {
                val docRequest = DocViewRequest.requestDoc(Document.DocKind.LOAN_EARLY_REPAY, ID)
                // requestDoc may return null, and then no request is sent.
                docRequest?.let {
                    docRequest.addListener(RepeatRequestListener(this))
                    sendRequest(docRequest)
                }
            }
            RevokeType.VCARD_ISSUE -> {
                val docRequest = DocViewRequest.requestDoc(Document.DocKind.VCARD_ISSUE, ID)
                docRequest?.let {
                    docRequest.addListener(RepeatRequestListener(this))
                    sendRequest(docRequest)
                }
            }
            else -> {
                //do nothing. No-op
            }
        }
    }

    private fun updateCanRevoke(canRevoke: Boolean) {
        getRevokeReasonViewModel().updateCanRevoke(canRevoke)
    }

    private fun updateRevokeInfo(revokeInfo: RevokeInfo) {
        getRevokeReasonViewModel().updateRevokeInfo(revokeInfo)
    }

    private fun getRevokeReasonViewModel() = revokeReasonViewModelDelegate.value

    /**
     * Nested classes, so the listeners can call the fragment's private methods.
     */
    private class RevokeFormRequestListener(fragment: RevokeReasonFragment)
        : OverContentRequestListener<RevokeReasonFragment>(fragment) {

        /**
         * The flags must be set before initDynamicUi, because it reads them for visibility and
         * inside the click handler.
         */
        override fun setBundle(resultData: Bundle) {
            fragment.updateInfoBlock(resultData.getString("topInfoBlock"))
            fragment.setReasonRequired(resultData.getBoolean("reasonRequired"))
            fragment.setShowReason(resultData.getBoolean("showReason"))
            fragment.initDynamicUi()
        }
    }

    private class RevokeRequestListener(fragment: RevokeReasonFragment)
        : OverContentRequestListener<RevokeReasonFragment>(fragment) {

        override fun setBundle(resultData: Bundle) {
            // The revoke result is not used. Only its arrival starts the fetch of the item's new
            // state.
            fragment.repeatRequest()
        }
    }

    private class RepeatRequestListener(fragment: RevokeReasonFragment)
        : OverContentRequestListener<RevokeReasonFragment>(fragment) {

        override fun setBundle(resultData: Bundle) {
            // Defaults used when the type is unhandled or the parcelable is missing: canRevoke
            // becomes false and revokeInfo stays null.
            var canRevoke = false
            var revokeInfo: RevokeInfo? = null

            // Operations read flat keys, while both document kinds read a doc view stored under
            // "saved_bundle_data".
            when(fragment.TYPE) {
                RevokeType.OPERATION -> {
                    canRevoke = resultData.getBoolean("canRevoke")
                    revokeInfo = resultData.getParcelable("revokeInfo")
                }
                RevokeType.VCARD_ISSUE -> {
                    val vCard = resultData.getParcelable<VCardIssueDocView>("saved_bundle_data")
                    vCard?.let {
                        canRevoke = vCard.isCanRevoke
                        revokeInfo = vCard.revokeInfo
                    }
                }
                RevokeType.LOAN_EARLY_REPAY -> {
                    val loan = resultData.getParcelable<LoanEarlyRepaymentDocView>("saved_bundle_data")
                    loan?.let {
                        canRevoke = loan.isCanRevoke
                        revokeInfo = loan.revokeInfo
                    }
                }
                else -> {
                    //do nothing. No-op
                }
            }

            fragment.updateCanRevoke(canRevoke)
            // updateRevokeInfo is skipped when no info was found. updateCanRevoke is always
            // called.
            revokeInfo?.let {
                fragment.updateRevokeInfo(revokeInfo!!)
            }

            // Leaves the revoke screen only after the view model has been updated.
            fragment.onBackPressed()
        }
    }

    // Each instance's own, from the arguments that newInstance gives it
    private val ID: Long get() = requireArguments().getLong(ARG_ID)
    /**
     * Read from the arguments on every access. requireArguments throws if newInstance was not
     * used, and the cast fails if the type was never stored.
     */
    private val TYPE: RevokeType get() = requireArguments().getSerializable(ARG_TYPE) as RevokeType

    companion object {
        private const val ARG_ID = "revoke_id"
        private const val ARG_TYPE = "revoke_type"

        @JvmStatic
        fun newInstance(type: RevokeType, id: Long): RevokeReasonFragment {
            val fragment = RevokeReasonFragment()
            val args = Bundle()
            args.putSerializable(ARG_TYPE, type)
            args.putLong(ARG_ID, id)
            fragment.arguments = args

            return fragment
        }
    }
}
