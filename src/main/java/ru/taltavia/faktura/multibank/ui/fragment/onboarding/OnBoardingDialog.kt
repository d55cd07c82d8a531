/*
 * Shows a bottom-sheet onboarding prompt with an image, title, description and one action button,
 * filled either from resource ids or, when a bank item is given, from that bank's logo and name.
 * The view is filled once in onViewCreated, which reads forbidListener at that moment, so the
 * listener must be assigned before the sheet is shown. The button runs the callback and then
 * dismisses, the optional forbid link runs forbidListener and then dismisses, and a user cancel
 * runs the cancel listener.
 */
package ru.taltavia.faktura.multibank.ui.fragment.onboarding

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.model.BankSelectItem
import ru.taltavia.faktura.multibank.util.image.ImageWorker

class OnBoardingDialog(
        private val imageRes: Int, @param:StringRes private val titleRes: Int,
        @param:StringRes private val descriptionRes: Int, @param:StringRes private val buttonTextRes: Int,
        private val callback: Callback, private val bankSelectItem: BankSelectItem? = null) : BottomSheetDialogFragment() {

    /**
     * Holds the worker returned by loadBankLogo; the previous value is passed back in on each
     * load.
     */
    private var imageWorker: ImageWorker? = null

    /**
     * Read only in onViewCreated, so assigning it after the view is built does not change the
     * shown sheet.
     */
    var forbidListener: (() -> Unit)? = null
    /**
     * onCancel invokes it without using its Boolean result.
     */
    private var onCanceledListener: (() -> Boolean)? = null

    interface Callback {
        fun clickButton()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_onboarding, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // In the bank branch, imageRes and titleRes are not read; the bank factory passes 0 for
        // both.
        if (bankSelectItem != null) {
            imageWorker = ImageWorker.loadBankLogo(
                    imageWorker,
                    requireView().findViewById(R.id.onBoardingDialogImageCardLogo),
                    bankSelectItem.icon, R.drawable.ic_another_bank
            )
            // Hides the plain image and shows the card holding the bank logo instead.
            requireView().findViewById<ImageView>(R.id.onBoardingDialogImage).visibility = View.GONE
            requireView().findViewById<CardView>(R.id.onBoardingDialogImageCard).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.onBoardingDialogTitle).text = bankSelectItem.name

        } else {
            requireView().findViewById<ImageView>(R.id.onBoardingDialogImage).setImageResource(imageRes)
            requireView().findViewById<TextView>(R.id.onBoardingDialogTitle).setText(titleRes)
        }

        requireView().findViewById<TextView>(R.id.onBoardingDialogDescription).setText(descriptionRes)

        val text = requireView().findViewById<AppCompatButton>(R.id.onBoardingDialogButton)
        // resources.getText keeps any styling in the string resource.
        text.text = resources.getText(buttonTextRes)

        requireView().findViewById<AppCompatButton>(R.id.onBoardingDialogButton)
                .setOnClickListener { v ->
                    callback.clickButton()
                    // dismiss does not go through onCancel, so the cancel listener does not run
                    // after a button click.
                    dismiss()
                }
        // A local copy lets the nullable var be smart-cast and invoked; the forbid link is made
        // visible only when a listener is set.
        val forbidListener = this.forbidListener
        if (forbidListener != null) {
            requireView().findViewById<TextView>(R.id.forbid_permission).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.forbid_permission).setOnClickListener{
                forbidListener.invoke()
                dismiss()
            }
        }
    }

    fun onCanceledListener(listener: () -> Boolean) {
        onCanceledListener = listener
    }

    /**
     * Runs on back press or an outside tap, and the listener runs before the base cancel handling.
     */
    override fun onCancel(dialog: DialogInterface) {
        onCanceledListener?.invoke()
        super.onCancel(dialog)
    }

    companion object {
        const val GET_PERMISSION_REQUEST: String = "get_permission_request"

        @JvmStatic
        fun newInstance(
                imageRes: Int, @StringRes titleRes: Int, @StringRes descriptionRes: Int,
                @StringRes buttonTextRes: Int, callback: Callback): OnBoardingDialog {
            return OnBoardingDialog(
                    imageRes, titleRes, descriptionRes, buttonTextRes, callback
            )
        }

        /**
         * Passes 0 for the image and title ids because onViewCreated takes the logo and title from
         * selectItem instead.
         */
        @JvmStatic
        fun newInstance(
                selectItem: BankSelectItem, @StringRes descriptionRes: Int,
                @StringRes buttonTextRes: Int, callback: Callback): OnBoardingDialog {
            return OnBoardingDialog(
                    0, 0, descriptionRes, buttonTextRes, callback, selectItem
            )
        }
    }
}
