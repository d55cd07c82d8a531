/*
 * Asks for an online conversion rate between two currencies, as part of a payment flow handled by
 * PayRequest. The amounts, the rate, the 3DS values and the confirmation flag are sent as
 * parameters. The payment parameter and the 3DS method notification URL are passed to the
 * superclass instead. parse() uses the request-aware processErrors overload and returns an
 * OnlineRate under the generic "saved_bundle_data" key.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.OnlineRate;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 *
 * Запрос онлайн-курса конвертации
 */
public class GetOnlineRateRequest extends PayRequest {

	private static final String GET_COURSES_URL = "json/getOnlineRate";

	public GetOnlineRateRequest(String from, String to, Double sumFrom, Double sumTo, Double rate, Double calculatedAmount,
							String payParam, String threeDSMethodNotificationURL, String threeDSCompInd, String threeDSServerTransID, String threeDSThreeDSMethodURL, Boolean sure) {
		// payParam and threeDSMethodNotificationURL are handed to PayRequest. The remaining 3DS
		// values are appended here as plain parameters.
		super(GET_COURSES_URL, NetworkConnection.Method.POST, payParam, threeDSMethodNotificationURL);
		appendParameter("from", from);
		appendParameter("to", to);
		appendParameter("sumFrom", sumFrom);
		appendParameter("sumTo", sumTo);
		appendParameter("rate", rate);
		appendParameter("calculatedAmount", calculatedAmount);
		appendParameter("threeDSCompInd", threeDSCompInd);
		appendParameter("threeDSServerTransID",threeDSServerTransID);
		appendParameter("threeDSThreeDSMethodURL", threeDSThreeDSMethodURL);
		// Sent under the key "bankID", with a capital D, unlike the "bankId" key used by the
		// sibling requests. The server-side name must match this spelling exactly.
		appendParameter("bankID", BanksHelper.getSelectedBankId());
		appendParameter("sure", sure);
	}

	@Override
	public Bundle parse(String response) throws JSONException, CustomRequestException {
		// This overload also receives this request and true, unlike the one-argument calls in the
		// other requests.
		JSONObject bodyJson = ErrorHandler.processErrors(response, this, true);
		OnlineRate onlineRate = OnlineRate.parse(bodyJson);
		Bundle bundle = new Bundle();
		// The same generic key is used by GetPOIDescription and GetPfmStats, so callers tell the
		// result type by which request they sent.
		bundle.putParcelable("saved_bundle_data", onlineRate);
		return bundle;
	}

	public static final Parcelable.Creator<GetOnlineRateRequest> CREATOR = new Parcelable.Creator<GetOnlineRateRequest>() {
		@Override
		public GetOnlineRateRequest createFromParcel(Parcel source) {
			return new GetOnlineRateRequest(source);
		}

		@Override
		public GetOnlineRateRequest[] newArray(int size) {
			return new GetOnlineRateRequest[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Adds nothing beyond the superclass, which keeps it in step with the Parcel constructor
		// below, which also reads only superclass state.
		super.writeToParcel(dest, flags);

	}

	private GetOnlineRateRequest(Parcel in) {
		super(in);
	}
}
