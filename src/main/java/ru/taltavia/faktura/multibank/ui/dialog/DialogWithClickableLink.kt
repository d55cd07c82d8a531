/*
 * Shows a dialog whose message is HTML with clickable links. The message is either a single text
 * or the first warning of a queue, and each OK press consumes one warning. Pressing OK appends
 * that warning's params to the carried request. If warnings remain, a fresh dialog is shown for
 * the rest; otherwise the request is marked sure and sent. The listener that sends the request is
 * resolved from the target fragment or, when there is no target, the host activity.
 */
package ru.taltavia.faktura.multibank.ui.dialog

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.model.Warning
import ru.taltavia.faktura.multibank.ui.FragmentHelper
import ru.taltavia.faktura.multibank.util.UiUtils
import ru.taltavia.faktura.network.request.Request

class DialogWithClickableLink : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_with_clickable_link, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.text_title_dialog).setText(R.string.ab_title)
        if (arguments != null) {
            // A message stored as null by the text factory comes back here as "", so only the
            // warnings branch can fill the text.
            val message = requireArguments().getString(MESSAGE, "")
            val warnings: ArrayList<Warning>? = requireArguments().getParcelableArrayList(ARG_WARNINGS)
            val request: Request? = requireArguments().getParcelable(ARG_REQUEST)

            // Only the first warning is rendered; the rest wait for later dialogs created on OK.
            warnings?.let { warningsList ->
                val warning: Warning = warningsList[0]
                val warningText = warning.message
                requireView().findViewById<TextView>(R.id.text_message).movementMethod = LinkMovementMethod.getInstance()
                requireView().findViewById<TextView>(R.id.text_message).text = UiUtils.getHtmlFromString(warningText)
                requireView().findViewById<TextView>(R.id.button_dialog_ok).text = resources.getString(R.string.text_continue)

            }
            // This runs after the warnings block, so when both arguments are present the message
            // text and the "ok" label win.
            if (!message.isNullOrEmpty()) {
                requireView().findViewById<TextView>(R.id.text_message).movementMethod = LinkMovementMethod.getInstance()
                requireView().findViewById<TextView>(R.id.text_message).text = UiUtils.getHtmlFromString(message)
                requireView().findViewById<TextView>(R.id.button_dialog_ok).text = resources.getString(R.string.ok)
            }

            // Кнопка ОК
            requireView().findViewById<TextView>(R.id.button_dialog_ok).setOnClickListener {
                if (targetFragment is WarningDialogFragment.IWarningShowListener) {
                    (targetFragment as WarningDialogFragment.IWarningShowListener).clickPositiveButton()
                }
                // The listener is read before dismiss(), so the lookup of target fragment or
                // activity happens while this dialog is still attached.
                val listener = dialogListener
                dismiss()
                if (listener != null) {
                    if (warnings != null) {
                        val warning: Warning = warnings[0]
                        // This mutates the list taken from the arguments, and that same shortened
                        // list is handed to the next dialog. For example, with 3 warnings the
                        // first OK passes 2 on, the second passes 1, and the third empties the
                        // list and sends the request.
                        warnings.removeAt(0)
                        if (request != null) {
                            request.appendParameters(warning.params)
                            if (warnings.size > 0) {
                                val dialog: DialogFragment = newInstance(warnings, request, targetFragment)
                                // The chained dialog is shown through the listener's activity, so
                                // it does not depend on this dismissed dialog's fragment manager.
                                dialog.show(
                                        listener.activity.supportFragmentManager,
                                        FragmentHelper.getTag(WarningDialogFragment::class.java))
                            } else {
                                request.setSure(true)
                                listener.sendRequest(request)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A target fragment takes priority. If a target is set but does not implement the listener,
     * the result is null even when the activity implements it.
     */
    private val dialogListener: WarningDialogFragment.IWarningDialogListener?
        get() {
            val fragment: Fragment? = targetFragment
            return if (fragment != null) {
                if (fragment is WarningDialogFragment.IWarningDialogListener) {
                    fragment
                } else {
                    null
                }
            } else {
                if (activity is WarningDialogFragment.IWarningDialogListener) {
                    activity as WarningDialogFragment.IWarningDialogListener?
                } else {
                    null
                }
            }
        }

    companion object {
        private const val ARG_REQUEST = "request"
        private const val ARG_WARNINGS = "warnings"
        private const val MESSAGE = "messageWithLink"

        @JvmStatic
        fun newInstance(text: String?, target: Fragment?): DialogWithClickableLink {
            val fragment = DialogWithClickableLink()
            val args = Bundle()
            args.putString(MESSAGE, text)
            fragment.arguments = args
            fragment.setTargetFragment(target, 42)
            return fragment
        }

        @JvmStatic
        fun newInstance(warnings: ArrayList<Warning>,
                        request: Request,
                        target: Fragment?): DialogWithClickableLink {
            val dialog = DialogWithClickableLink()
            val args = Bundle()
            args.putParcelable(ARG_REQUEST, request)
            args.putParcelableArrayList(ARG_WARNINGS, warnings)
            dialog.arguments = args
            dialog.setTargetFragment(target, 42)
            return dialog
        }
    }

}
