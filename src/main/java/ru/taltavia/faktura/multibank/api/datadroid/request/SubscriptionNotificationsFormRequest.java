/*
 * Fetches the server-built edit form for one notification subscription of the selected bank. The
 * constructor sends the bank id, the billing code of the service and the subscription id. parse
 * reads the "fields" array of the response through BillingForm.parseFieldsArray and stores the
 * list under the URL key, the same constant callers use to read it.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.forms.BillingForm;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Запрос формы подписки для редактирования.
 * Форма индивидуальная - сформирована на сервере.
 */
public class SubscriptionNotificationsFormRequest extends Request {

	public static final String URL = "json/subscriptionNotificationsForm";

	/**
	 * @param serviceCode биллинговый код услуги
	 * @param subscriptionId идентификатор подписки, если подписка уже существует
	 */
	public SubscriptionNotificationsFormRequest(String serviceCode, Long subscriptionId) {
		super(URL, NetworkConnection.Method.POST);
		appendParameter("bankId", BanksHelper.getSelectedBankId());
		appendParameter("serviceCode", serviceCode);
        appendParameter("subscriptionId", subscriptionId);
	}

	@Override
	public Bundle parse(String response) throws JSONException, CustomRequestException {
		final JSONObject jsonObject = ErrorHandler.processErrors(response);
		Bundle b = new Bundle();
		// When ErrorHandler returns no JSON object, a null list is still stored under the key, so
		// readers must handle null as well as a list.
		b.putParcelableArrayList(URL,
				jsonObject == null ? null : BillingForm.parseFieldsArray(jsonObject, "fields", false));
		return b;
	}

	private SubscriptionNotificationsFormRequest(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<SubscriptionNotificationsFormRequest> CREATOR = new Parcelable.Creator<SubscriptionNotificationsFormRequest>() {

		@Override
		public SubscriptionNotificationsFormRequest createFromParcel(Parcel in) {
			return new SubscriptionNotificationsFormRequest(in);
		}

		@Override
		public SubscriptionNotificationsFormRequest[] newArray(int size) {
			return new SubscriptionNotificationsFormRequest[size];
		}
	};
}
