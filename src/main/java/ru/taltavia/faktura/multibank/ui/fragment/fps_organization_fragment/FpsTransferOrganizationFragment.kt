/*
 * Builds a payment form from a prefilled order and sends it as a request. createForm fills
 * formLayout from orderForm with the payee name, amount, optional commission and total, source
 * account and an optional comment. createRequest then packs toTSCNameValue and the layout into
 * FpsTransferOrgRequest. Custom errors come back through FpsTransferOrgRequestListener to
 * showCustomErrorDialog, which either opens a confirmation dialog or replaces orderForm and
 * rebuilds the form. A successful result pushes ConfirmedPaymentFragment onto the back stack.
 */
package ru.taltavia.faktura.multibank.ui.fragment.fps_organization_fragment

import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener
import ru.taltavia.faktura.multibank.api.datadroid.request.FpsTransferOrgRequest
import ru.taltavia.faktura.multibank.api.fcm.message.OtpMessage
import ru.taltavia.faktura.multibank.model.FormParams
import ru.taltavia.faktura.multibank.model.Order
import ru.taltavia.faktura.multibank.model.forms.AccountComboboxType
import ru.taltavia.faktura.multibank.model.forms.Field
import ru.taltavia.faktura.multibank.ui.dialog.ConfirmDialog
import ru.taltavia.faktura.multibank.ui.fragment.ConfirmedPaymentFragment
import ru.taltavia.faktura.multibank.ui.fragment.PaymentFragment
import ru.taltavia.faktura.multibank.ui.fragment.PaymentsWithTemplatesFragment
import ru.taltavia.faktura.multibank.util.UiUtils
import ru.taltavia.faktura.network.exception.CustomRequestException
import ru.taltavia.faktura.network.listener.RequestListener
import ru.taltavia.faktura.network.request.Request

class FpsTransferOrganizationFragment : PaymentFragment() {

	/**
	 * Set in createForm, shown as a title there, and passed to the request later. It is only
	 * overwritten when orderForm is non-null, so a rebuild with a null orderForm keeps the
	 * previous value.
	 */
	private var toTSCNameValue: String? = null

	override fun getTitleName(): String {
		return getString(R.string.transfer_to_organization)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Runs after super so the arrow tint is applied once the base view setup is done.
		changeArrowColor()
	}

	override fun createForm() {
		formLayout.addTitleWithImage(R.string.empty, R.drawable.logo_sbp_blue)
		orderForm?.let {
			toTSCNameValue = it.toTSCName
		}
		val toName = orderForm?.toName
		formLayout.addControlTitle(toTSCNameValue, R.style.PrimaryText_MultiLine)

		formLayout.addTextbox(Field.newTextbox("orgName", null, toName, true)).setViceVerse()

		val sumS = orderForm?.sumS
		val field =
			Field.newTextbox("amount", R.string.payment_sum, R.string.empty, sumS, true, true, true)
		val control = formLayout.addTextbox(field, this)
		// The sum is editable unless orderForm marks it read-only; with no orderForm it stays
		// editable.
		control?.isReadOnly = orderForm?.isReadOnlySum ?: false

		var commission = orderForm?.commission
		// Commission and total controls are added only when the order carries a filled commission.
		if (commission != null && commission.isFilled) {

			// A zero commission shows a keyless text control saying no commission is charged. For
			// example, 15.0 instead takes the else branch and shows "15.0" with its currency.
			if (commission.commissionAmount == .0) {
				val field = Field.newTextbox(
					null,
					R.string.commission_sum,
					R.string.empty,
					null,
					false,
					false,
					false
				)
				val control = formLayout.addTextbox(field, this)
				control.setNewDefValue(getString(R.string.pay_commission_is_not_charged))
				control?.isReadOnly = true
			} else {
				val field = Field.newTextbox(
					"commissionAmount",
					R.string.commission_sum,
					R.string.empty,
					null,
					true,
					true,
					false
				)
				val control = formLayout.addTextbox(field, this)
				control.setNewDefValue(commission.commissionAmount.toString())
				control.setCurrency(commission.commissionCurrency)
				control?.isReadOnly = true
			}

			// The total control is always added but starts hidden; it becomes visible only when
			// totalAmount is non-zero.
			var control = formLayout.addTextbox(
				Field.newTextbox(
					null,
					R.string.total_sum,
					R.string.empty,
					null,
					true,
					true,
					false
				).setReadOnly(true)
			)
			control?.visibility = View.GONE
			control?.isReadOnly = true

			if (commission.totalAmount != .0) {
				control?.setNewDefValue(commission.totalAmount.toString())
				control?.setCurrency(commission.totalCurrency)
				control?.visibility = View.VISIBLE
			}
		}

		val from = orderForm?.from
		// The last argument is true whenever an order exists.
		val accountsControl = formLayout.addAccountsControl(
			Field.newCombobox(
				"from", R.string.payment_from, AccountComboboxType.FPS_ORGANIZATION, from,
				order != null
			), this
		)
		accountsControl?.setBigTitle()
		accountsControl?.hideLogoAllProducts()

		val additionalComment = orderForm?.additionalComment
		// The comment field is added only for a non-empty comment.
		if (!additionalComment.isNullOrEmpty()) {
			formLayout.addTextbox(
				Field.newTextbox(
					"additionalComment",
					R.string.detail_additional_comment,
					additionalComment,
					true
				)
			)
		}
		viewsState.setBtnText(R.string.btn_pay)
	}

	override fun createRequest(): Request {
		return FpsTransferOrgRequest(
			toTSCNameValue,
			formLayout,
			templateId,
			pfmCategoryCode
		)
	}

	override fun getOrderType(): Order.Type {
		return Order.Type.FPS_TRANSFER_ORG
	}

	override fun showCustomErrorDialog(
		ex: CustomRequestException,
		request: Request,
		listenerType: Int
	): Boolean {
		return when (ex.errorCode) {
			// operation has to be confirmed by the user
			ErrorHandler.VERIFY_CODE -> {
				val message = ex.message
				val builder = ConfirmDialog.createBuilder(this).setTargetFragment(
					this, 1
				)
				// The server message is used only when it is non-empty and SSL validation is off.
				// Otherwise the request's own confirmation text is used; if neither exists, no
				// message is set.
				if (!TextUtils.isEmpty(message) && !Request.isSslValidationEnabled()) {
					builder.setMessage(message)
				} else if (request.confirmDialogMessage != null) {
					builder.setMessage(request.confirmDialogMessage)
				}
				// The OTP is read from the request bundle under "otp_key", and is null when there
				// is no bundle.
				val otpMessage = if (request.bundle != null) {
					request.bundle.getParcelable<OtpMessage>("otp_key")
				} else {
					null
				}
				builder.setOtpMessage(otpMessage)
				builder.show().setVerifiedRequest(request)
				true
			}
			// form data has changed: rebuild the form from the returned parameters
			ErrorHandler.SERVICE_FORM_HAS_BEEN_CHANGED -> {
				// If the details lack these params, orderForm becomes null and the form is rebuilt
				// without prefilled values. The layout is cleared before checkForm so the rebuild
				// starts from an empty form.
				val formParams = ex.details.getParcelable<FormParams>("json/fpsTransferOrg")
				orderForm = formParams?.orderForm
				formLayout.clearForm()
				UiUtils.hideKeyboard(activity)
				UiUtils.showCenterToast(context, R.string.data_from_changed)
				checkForm()
				return true
			}
			else -> super.showCustomErrorDialog(ex, request, listenerType)
		}
	}

	override fun onCancelButtonClicked(requestCode: Int): Boolean {
		// Cancelling with request code -300 or 17 replaces this screen with
		// PaymentsWithTemplatesFragment instead of using the default handling.
		if (requestCode == -300 ||
			requestCode == 17
		) {
			replaceLastFragment(PaymentsWithTemplatesFragment())
			return true
		}
		return super.onCancelButtonClicked(requestCode)
	}

	override fun getVerifyListener(): RequestListener {
		return FpsTransferOrgRequestListener(this)
	}

	//красим толдбар
	private fun changeArrowColor() {
		// Tints the back arrow white with SRC_ATOP. The action bar is skipped only when the
		// fragment has no activity.
		val upArrow = resources.getDrawable(
			R.drawable
				.ic_arrow_back
		)
		upArrow.setColorFilter(
			resources.getColor(R.color.chatui_white),
			PorterDuff.Mode.SRC_ATOP
		)
		val appCompatActivity = activity as AppCompatActivity?
		if (appCompatActivity != null) {
			val actionBar = appCompatActivity.supportActionBar
			actionBar?.setHomeAsUpIndicator(upArrow)
		}
	}

	private class FpsTransferOrgRequestListener(fragment: FpsTransferOrganizationFragment) :
		OverContentRequestListener<FpsTransferOrganizationFragment>(fragment) {
		override fun setBundle(resultData: Bundle) {
			// The success result bundle is handed to a confirmed-payment screen added on the back
			// stack.
			fragment.addToBackStack(ConfirmedPaymentFragment.newInstance(resultData, fragment, true), null)
		}

		override fun onRequestCustomError(request: Request, ex: CustomRequestException) {
			// Errors are handled only for requests still tracked, and each one is removed so it is
			// handled once.
			if (requestList.contains(request)) {
				requestList.remove(request)
				val viewState = viewState
				if (viewState != null) {
					// The progress indicator stays visible for NEED_REPEAT_FPS_TRANSFER_REQUEST,
					// while every other error hides it.
					if (ex.errorCode != ErrorHandler.NEED_REPEAT_FPS_TRANSFER_REQUEST) {
						viewState.progressHide()
					}
				}
				fragment.showCustomErrorDialog(ex, request, type)
			}
		}

	}

	/**
	 * Category and screen name are fixed strings reported for this screen.
	 */
	override fun getAnalyticsCategory(): String {
		return "transfers"
	}

	override fun getAnalyticsScreenName(): String {
		return "screen_fps_transfer_organization"
	}

	companion object {
		private const val DEFAULT_MAX_LENGTH = 140
	}
}
