/*
 * Builds either a commission quote or the issue request for a virtual card, chosen by the factory
 * that sets the endpoint. Both send the bank id and amount. The issue variant adds accounts,
 * commission, total and the open-account flag. `parse` checks every response for errors but fills
 * the bundle only for the commission endpoint.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.Commission;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class VCardIssueRequest extends Request {

	public static final String COMMISSION_URL = "json/vCardIssueCommission";
	private static final String ISSUE_URL = "json/vCardIssue";

	/**
	 * Private so that the endpoint is always one of the two constants; bank id and amount are
	 * appended first in both variants.
	 */
	private VCardIssueRequest(String url, String amount, long bankId) {
		super(url, NetworkConnection.Method.POST);

		appendParameter("bankId", bankId);
		appendParameter("amount", amount);
	}

	/**
	 * The commission and total are sent as strings as the caller passes them; nothing here
	 * recomputes or checks that the total equals amount plus commission.
	 */
	public static VCardIssueRequest issue(Long form_acc, String amount,
										  String commission, String amountWithCommission, Long acc_for_debit,
										  boolean openAccount, long bankId) {
		VCardIssueRequest request = new VCardIssueRequest(ISSUE_URL, amount, bankId);
		request.appendParameter("accountId", form_acc);
		request.appendParameter("commissionAmount", commission);
		request.appendParameter("totalAmount", amountWithCommission);
		request.appendParameter("accountIdForDebit", acc_for_debit);
		request.appendParameter("openAccount", openAccount);

		return request;
	}

	/**
	 * Needs only the amount and bank, so a quote can be requested before any account is chosen.
	 */
	public static VCardIssueRequest getCommission(String amount, long bankId) {
		return new VCardIssueRequest(COMMISSION_URL, amount, bankId);
	}

	@Override
	public Bundle parse(String jsonString) throws JSONException, CustomRequestException {
		JSONObject object = ErrorHandler.processErrors(jsonString);
		Bundle bundle = new Bundle();
		// "json/vCardIssue" does not contain "json/vCardIssueCommission", so an issue response
		// fails this check. It returns an empty bundle once the error check passes.
		if (getUrl().contains(COMMISSION_URL)) {
			bundle.putParcelable(COMMISSION_URL,
					Commission.parse(object));
		}
		return bundle;
	}

	public static final Parcelable.Creator<VCardIssueRequest> CREATOR = new Parcelable.Creator<VCardIssueRequest>() {

		@Override
		public VCardIssueRequest createFromParcel(final Parcel source) {
			return new VCardIssueRequest(source);
		}

		@Override
		public VCardIssueRequest[] newArray(final int size) {
			return new VCardIssueRequest[size];
		}
	};

	/**
	 * Parcel restore used by `CREATOR`; the stored URL comes back through the superclass, so
	 * `parse` still picks the right branch.
	 */
	protected VCardIssueRequest(Parcel source) {
		super(source);
	}
}
