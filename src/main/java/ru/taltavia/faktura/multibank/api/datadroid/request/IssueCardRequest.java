/*
 * Submits an order for a new card on account id. The order carries currency, card and plastic
 * type, holder name, code word and branch, plus an optional SMS flag and a digital card flag.
 * parse only runs the reply through ErrorHandler.processErrors and then returns null, so a
 * successful call delivers no Bundle data to the caller.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class IssueCardRequest extends Request {

	private static final String URL = "json/issueCard";

	public IssueCardRequest(long id, String currency, String type, String plasticType, String holderName,
			String codeWord, String point, Boolean notNeedSms, boolean needDigitalCard) {
		super(URL, NetworkConnection.Method.POST);
		appendParameter("id", id);
		appendParameter("currency", currency);
		appendParameter("cardType", type);
		appendParameter("plasticType", plasticType);
		appendParameter("holderName", holderName);
		appendParameter("codeword", codeWord);
		// The point argument is sent under the name filialId.
		appendParameter("filialId", point);
		// A null notNeedSms leaves smsInforming out of the request entirely. A non-null true or
		// false is sent as the smsInforming value.
		if (notNeedSms != null) {
			appendParameter("smsInforming", notNeedSms);
		}
        // digitalCard is always sent, since needDigitalCard is a primitive boolean and cannot be
        // absent.
        appendParameter("digitalCard", needDigitalCard);
	}

	@Override
	public Bundle parse(final String jsonString) throws JSONException, CustomRequestException {
		ErrorHandler.processErrors(jsonString);
		return null;
	}

	private IssueCardRequest(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<IssueCardRequest> CREATOR = new Parcelable.Creator<IssueCardRequest>() {
		public IssueCardRequest createFromParcel(Parcel in) {
			return new IssueCardRequest(in);
		}

		public IssueCardRequest[] newArray(int size) {
			return new IssueCardRequest[size];
		}
	};

}
