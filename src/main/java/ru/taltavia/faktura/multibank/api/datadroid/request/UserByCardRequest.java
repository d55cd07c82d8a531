/*
 * Asks the server for the payee name tied to a card, sending the card id and bank id as POST
 * parameters. `parse` checks the response for errors, then stores "maskedCardPayeeName" in the
 * bundle under the endpoint path `URL`.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class UserByCardRequest extends Request {

	public static final String URL = "json/getUserByCard";

	public UserByCardRequest(long cardId, long bankId) {
		super(URL, NetworkConnection.Method.POST);
		appendParameter("cardId", cardId);
		appendParameter("bankId", bankId);
	}

	@Override
	public Bundle parse(String jsonString) throws JSONException,
			CustomRequestException {
		JSONObject object = ErrorHandler.processErrors(jsonString);
		// Read through the nullable getter, so a missing name can reach the bundle as null instead
		// of failing the parse.
		String userName = JsonParser.getNullableString(object,
				"maskedCardPayeeName");

		Bundle bundle = new Bundle();
		// The endpoint path doubles as the bundle key, so callers read the result with
		// `UserByCardRequest.URL`.
		bundle.putString(URL, userName);
		return bundle;
	}

	public static final Parcelable.Creator<UserByCardRequest> CREATOR = new Parcelable.Creator<UserByCardRequest>() {

		@Override
		public UserByCardRequest createFromParcel(Parcel in) {
			return new UserByCardRequest(in);
		}

		@Override
		public UserByCardRequest[] newArray(int size) {
			return new UserByCardRequest[size];
		}
	};

	/**
	 * Parcel restore for `CREATOR`; the card and bank parameters are carried by the superclass
	 * state.
	 */
	private UserByCardRequest(Parcel in) {
		super(in);
	}
}
