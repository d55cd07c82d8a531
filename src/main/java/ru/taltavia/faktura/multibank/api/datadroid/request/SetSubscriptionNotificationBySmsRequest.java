/*
 * Switches the SMS debit-notification subscription for the selected bank on or off. The flag is
 * sent as a parameter. After ErrorHandler processes the response, parse reads that parameter back
 * and returns it as a boolean under the URL key, so callers learn which state was requested.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Переключение подписки "Уведомлять о списании по sms".
 */
public class SetSubscriptionNotificationBySmsRequest extends Request {

	public static final String URL = "json/setNotificationBySMS";

	/**
	 * @param notificationBySms включить / выключить.
	 */
	public SetSubscriptionNotificationBySmsRequest(boolean notificationBySms) {
		super(URL, NetworkConnection.Method.POST);
		appendParameter("bankId", BanksHelper.getSelectedBankId());
		appendParameter("notificationBySMS", notificationBySms);
	}

	@Override
	public Bundle parse(String response) throws JSONException, CustomRequestException {
		ErrorHandler.processErrors(response);
		Bundle b = new Bundle();
		// Boolean.parseBoolean gives true only for the text "true" in any letter case; any other
		// value, or null, gives false.
		b.putBoolean(URL, Boolean.parseBoolean(getParameterValue("notificationBySMS")));
		return b;
	}

	private SetSubscriptionNotificationBySmsRequest(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<SetSubscriptionNotificationBySmsRequest> CREATOR = new Parcelable.Creator<SetSubscriptionNotificationBySmsRequest>() {

		@Override
		public SetSubscriptionNotificationBySmsRequest createFromParcel(Parcel in) {
			return new SetSubscriptionNotificationBySmsRequest(in);
		}

		@Override
		public SetSubscriptionNotificationBySmsRequest[] newArray(int size) {
			return new SetSubscriptionNotificationBySmsRequest[size];
		}
	};
}
