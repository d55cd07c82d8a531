/*
 * Builds POST requests for three actions on a credit application, each with its own endpoint:
 * fetching the delivery form, cancelling and signing. The static factories choose the endpoint and
 * pass it, with the optional id and type, to one private constructor that adds the selected bank
 * id. After ErrorHandler.processErrors handles the reply, parse tells the actions apart by the
 * request URL. The form reply becomes a CreditDeliveryFormApplication in the bundle. Cancel and
 * sign return an empty bundle and send UPDATE_APPLICATION as a local broadcast, so
 * CreditApplicationsRequest.UpdateReceiver hosts refresh.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.CreditDeliveryFormApplication;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Действия с кредитной заявкой.
 * <p/>
 */
public class CreditApplicationActonRequest extends Request {

	/**
	 * Rebuilds a request from a Parcel through the private Parcel constructor, so only the base
	 * Request state travels; this class writes no extra field.
	 */
	public static final Parcelable.Creator<CreditApplicationActonRequest> CREATOR = new Parcelable.Creator<CreditApplicationActonRequest>() {

		@Override
		public CreditApplicationActonRequest createFromParcel(Parcel source) {
			return new CreditApplicationActonRequest(source);
		}

		@Override
		public CreditApplicationActonRequest[] newArray(int size) {
			return new CreditApplicationActonRequest[size];
		}
	};

	public static CreditApplicationActonRequest getForm() {
		return new CreditApplicationActonRequest(FORM_URL, null, null);
	}

	public static CreditApplicationActonRequest cancel(String applicationId) {
		return new CreditApplicationActonRequest(CANCEL_URL, applicationId, null);
	}

	/**
	 * The Integer type is widened to Long for the parameter: 2 becomes 2L, and a null type stays
	 * null.
	 */
	public static CreditApplicationActonRequest sign(String applicationId, Integer requestType) {
		return new CreditApplicationActonRequest(SIGN_URL,
				applicationId, (requestType != null) ? requestType.longValue() : null);
	}

	/**
	 * Public because it is also the bundle key under which parse stores the delivery form.
	 */
	public static final String FORM_URL = "json/deliveryFormCreditApplication";
	private static final String CANCEL_URL = "json/cancellationCreditApplication";
	private static final String SIGN_URL = "json/signCreditApplication";

	/**
	 * All three factories share this constructor; the bank id is read from BanksHelper when the
	 * request is built.
	 */
	private CreditApplicationActonRequest(String url, String applicationId, Long requestType) {
		super(url, NetworkConnection.Method.POST);
		appendParameter("bankId", BanksHelper.getSelectedBankId());
		appendParameter("applicationId", applicationId);
		appendParameter("requestType", requestType);
	}

	@Override
	public Bundle parse(String responseAsString) throws JSONException, CustomRequestException {
		JSONObject response = ErrorHandler.processErrors(responseAsString);
		Bundle bundle = new Bundle();
		// Only the form endpoint yields data; any other URL (cancel or sign) takes the broadcast
		// branch.
		if (getUrl().contains(FORM_URL)) {
			CreditDeliveryFormApplication delivery = new CreditDeliveryFormApplication(response);
			bundle.putParcelable(FORM_URL, delivery);

		} else {
			// The broadcast goes through LocalBroadcastManager with the application context, so it
			// reaches only receivers in this app registered for that action; the returned bundle
			// stays empty.
			LocalBroadcastManager.getInstance(FakturaApp.getAppContext())
					.sendBroadcast(new Intent(CreditApplicationsRequest.UPDATE_APPLICATION));
		}

		return bundle;
	}

	private CreditApplicationActonRequest(Parcel source) {
		super(source);
	}

}
