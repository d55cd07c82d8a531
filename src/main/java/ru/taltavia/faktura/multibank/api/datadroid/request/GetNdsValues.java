/*
 * Sends a parameterless POST to json/getNdsValues and returns the parsed "items" array as a list
 * of SelectItem. The list goes under BUNDLE_VAT_RESPONSE so callers can show the VAT options to
 * pick from.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 *
 * Запрос на получение значений для НДС
 */
public class GetNdsValues extends Request {

	public static final String URL = "json/getNdsValues";

	public GetNdsValues() {
		super(URL, NetworkConnection.Method.POST);
	}

	/**
	 * Bundle key that callers read the SelectItem list back from.
	 */
	public static final String BUNDLE_VAT_RESPONSE = "com.ftc.faktura.extra.ndsValues";

	@Override
	public Bundle parse(String response) throws JSONException, CustomRequestException {
		JSONObject bodyJson = ErrorHandler.processErrors(response);
		// Passes the body straight to SelectItem.parseArray, even when it is null.
		ArrayList<SelectItem> items = SelectItem.parseArray(bodyJson,"items");
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(BUNDLE_VAT_RESPONSE, items);
		return bundle;
	}

	public static final Parcelable.Creator<GetNdsValues> CREATOR = new Parcelable.Creator<GetNdsValues>() {
		@Override
		public GetNdsValues createFromParcel(Parcel source) {
			return new GetNdsValues(source);
		}

		@Override
		public GetNdsValues[] newArray(int size) {
			return new GetNdsValues[size];
		}
	};

	/**
	 * The request has no fields of its own, so restoring it reads only the superclass state.
	 */
	private GetNdsValues(Parcel in) {
		super(in);
	}
}
