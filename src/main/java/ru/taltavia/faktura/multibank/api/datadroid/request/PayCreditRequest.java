/*
 * Builds the POST request that pays a loan. It passes the loan id, amount, source, three 3-D
 * Secure values and a phone-confirmation flag on top of the template and category set by
 * PayRequest.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Parcel;
import android.os.Parcelable;

import ru.taltavia.faktura.network.impl.NetworkConnection;

public class PayCreditRequest extends PayRequest {
	public static final String URL = "json/payCredit";

	public PayCreditRequest(long loanId, String amount, String from, String templateId, String pfmCategory,
							String threeDSCompInd, String threeDSServerTransID, String threeDSThreeDSMethodURL,
							boolean sureByPhone) {
		super(URL, NetworkConnection.Method.POST, templateId, pfmCategory);
		appendParameter("loanId", loanId);
		appendParameter("amount", amount);
		appendParameter("from", from);
		appendParameter("threeDSCompInd", threeDSCompInd);
		appendParameter("threeDSServerTransID", threeDSServerTransID);
		appendParameter("threeDSThreeDSMethodURL", threeDSThreeDSMethodURL);
		// The phone-confirmation boolean is sent under the key "sure".
		appendParameter("sure", sureByPhone);
	}

	private PayCreditRequest(Parcel in) {
		// Adds no fields of its own; the template flags are restored by PayRequest's parcel
		// constructor.
		super(in);
	}

	public static final Parcelable.Creator<PayCreditRequest> CREATOR = new Parcelable.Creator<PayCreditRequest>() {
		@Override
		public PayCreditRequest createFromParcel(Parcel in) {
			return new PayCreditRequest(in);
		}

		@Override
		public PayCreditRequest[] newArray(int size) {
			return new PayCreditRequest[size];
		}
	};
}
