/*
 * Sends an account, together with the bank id selected in BanksHelper, to the intraSetDefAcc
 * endpoint and returns the server's "info" text. parse runs the reply through
 * ErrorHandler.processErrors and stores that text in a Bundle keyed by the endpoint path URL.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class IntraSetDefAccRequest extends Request {

	public static final String URL = "json/intraSetDefAcc";

	public IntraSetDefAccRequest(String account) {
		super(URL, NetworkConnection.Method.POST);
		// The bank id is read when the request is built, so a later change of the selected bank
		// does not reach an already created request.
		appendParameter("bankId", BanksHelper.getSelectedBankId());
		appendParameter("account", account);
	}

	private IntraSetDefAccRequest(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<IntraSetDefAccRequest> CREATOR = new Parcelable.Creator<IntraSetDefAccRequest>() {
		public IntraSetDefAccRequest createFromParcel(Parcel in) {
			return new IntraSetDefAccRequest(in);
		}

		public IntraSetDefAccRequest[] newArray(int size) {
			return new IntraSetDefAccRequest[size];
		}
	};

	@Override
	public Bundle parse(String json) throws JSONException, CustomRequestException {
		JSONObject jsonObject = ErrorHandler.processErrors(json);
		Bundle result = new Bundle();
		// Callers must read the info text with IntraSetDefAccRequest.URL as the key, because the
		// endpoint path also serves as the Bundle key.
		result.putString(URL, JsonParser.getNullableString(jsonObject, "info"));
		return result;
	}
}
