/*
 * Requests the address of the personal loyalty cabinet for one card. The card id is sent as
 * "cardId", and parse() returns the "url" string from the response under the same "url" key. No
 * state beyond the superclass is kept.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetPersonalLoyaltyCabinetInfoRequest extends Request {

	public static final String URL = "json/getPersonalLoyaltyCabinetInfo";

	public static final String CARD_ID = "cardId";
	/**
	 * Used both as the JSON field to read and as the Bundle key to write.
	 */
	public static final String URL_NAME = "url";

	public GetPersonalLoyaltyCabinetInfoRequest(String cardId) {
		super(URL, NetworkConnection.Method.POST);
		appendParameter(CARD_ID, cardId);
	}

	@Override
	public Bundle parse(String response) throws JSONException, CustomRequestException {
		JSONObject bodyJson = ErrorHandler.processErrors(response);

		Bundle data = new Bundle();
		// A null body or a missing field both give "". The Bundle therefore always holds a
		// non-null string, and callers check for empty rather than null.
		String value = bodyJson == null ? "" : bodyJson.optString(URL_NAME);
		data.putString(URL_NAME, value);
		return data;
	}

	public static final Parcelable.Creator<GetPersonalLoyaltyCabinetInfoRequest> CREATOR = new Parcelable.Creator<GetPersonalLoyaltyCabinetInfoRequest>() {
		@Override
		public GetPersonalLoyaltyCabinetInfoRequest createFromParcel(Parcel source) {
			return new GetPersonalLoyaltyCabinetInfoRequest(source);
		}

		@Override
		public GetPersonalLoyaltyCabinetInfoRequest[] newArray(int size) {
			return new GetPersonalLoyaltyCabinetInfoRequest[size];
		}
	};

	/**
	 * The card id lives only in the request parameters, so restoring reads superclass state alone.
	 */
	private GetPersonalLoyaltyCabinetInfoRequest(Parcel in) {
		super(in);
	}
}
