/*
 * Builds one of two POST requests, a commission quote or the transfer itself, through the static
 * factories `getCommission` and `pay`. Each stores its endpoint, and `verifyCode`, `verifyError`
 * and `parse` all branch on that stored URL. A commission response is parsed into a `Commission`
 * under the `COMMISSION_URL` key. An error with code 6 also yields a `Commission`, read from the
 * error body, under the same key. Transfer responses are handed to `PayRequest.parse`.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.Commission;
import ru.taltavia.faktura.multibank.model.forms.FieldToServer;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class TransferDpRequest extends PayRequest implements ErrorHandler.VerifyErrorListener {

	public static final String COMMISSION_URL = "json/getDpCommission";

	private static final String PAY_URL = "json/transferDp";

	/**
	 * Private so that callers go through the two factories, which fix the endpoint; `srcAccId` is
	 * always sent as the "currency" parameter.
	 */
	private TransferDpRequest(String url, String srcAccId, String srcSms,
			String srcToken) {
		super(url, NetworkConnection.Method.POST, srcSms, srcToken);
		appendParameter("currency", srcAccId);
	}

	/**
	 * Every field of the form layout becomes a request parameter after "currency", keyed by its
	 * request key, in the layout's order.
	 */
	public static TransferDpRequest pay(String from,
			FormLayout formLayout,
			String smsCode, String token) {
		TransferDpRequest request = new TransferDpRequest(PAY_URL, from,
				smsCode, token);
		for (FieldToServer field : formLayout.getFields()) {
			request.appendParameter(field.getReqKey(), field.getValue());
		}
		return request;
	}

	/**
	 * No SMS code or token is passed, so the quote goes out without confirmation data; note that
	 * `from_for` fills "currency" while `from` is sent separately.
	 */
	public static TransferDpRequest getCommission(String from,
			String amount, String from_for, String countryCode, String cityCode) {
		TransferDpRequest request = new TransferDpRequest(
				COMMISSION_URL, from_for, null, null);
		request.appendParameter("from", from);
		request.appendParameter("amount", amount);
		request.appendParameter("countryCode", countryCode);
		request.appendParameter("cityCode", cityCode);
		return request;
	}

	@Override
	public void verifyCode(int code) {
		// Код подтверждает только запрос перевода
		if (getUrl().contains(PAY_URL))
			super.verifyCode(code);
	}

	/**
	 * Only code 6 is turned into a result: its error body is parsed as a `Commission` under the
	 * same key `parse` uses, so callers read both cases alike; every other code returns null.
	 */
	@Override
	public Bundle verifyError(int code, JSONObject errorObject) {
		Bundle bundle = null;
		switch (code) {
		case 6:
			bundle = new Bundle();
			bundle.putParcelable(COMMISSION_URL,
					Commission.parse(errorObject));
			break;
		default:
		}
		return bundle;
	}

	@Override
	public Bundle parse(String jsonString) throws JSONException,
			CustomRequestException {
		// Если это получение инфы о комиссии, то искать в нём её,
		// для отработки на следующем шаге
		if (getUrl().contains(COMMISSION_URL)) {
			// Passing `this` as the listener lets `verifyError` turn a code 6 error into a
			// commission result.
			JSONObject object = ErrorHandler.processErrors(jsonString, this, true);

			Bundle bundle = new Bundle();
			bundle.putParcelable(COMMISSION_URL,
					Commission.parse(object));
			return bundle;
		}
		return super.parse(jsonString);
	}

	public static final Parcelable.Creator<TransferDpRequest> CREATOR = new Parcelable.Creator<TransferDpRequest>() {
		@Override
		public TransferDpRequest createFromParcel(final Parcel source) {
			return new TransferDpRequest(source);
		}

		@Override
		public TransferDpRequest[] newArray(final int size) {
			return new TransferDpRequest[size];
		}
	};

	/**
	 * Parcel restore used by `CREATOR`; the URL and parameters come back through the superclass,
	 * so the URL branches still work after unparcelling.
	 */
	protected TransferDpRequest(Parcel source) {
		super(source);
	}
}
