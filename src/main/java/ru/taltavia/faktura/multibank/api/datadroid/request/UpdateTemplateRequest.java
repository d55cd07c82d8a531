/*
 * Sends a template's settings to the server as the JSON body of a POST. The whole
 * `TemplateServiceSettings` object is serialised with gson, and the response is only checked for
 * errors.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.TemplateServiceSettings;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class UpdateTemplateRequest extends JsonRequest {

	private static final String URL = "json/updateTemplate";

	public UpdateTemplateRequest(TemplateServiceSettings template) {
		super(URL, NetworkConnection.Method.POST);

		// The cast assumes gson serialises the template to a JSON object, which holds for a
		// non-null bean.
		requestObject = (JsonObject) gson.toJsonTree(template, TemplateServiceSettings.class);
	}

	@Override
	public Bundle parse(String jsonString) throws JSONException, CustomRequestException {
		ErrorHandler.processErrors(jsonString);

		// No data is returned even on success, so callers get a null bundle and rely only on the
		// absence of an error.
		return null;
	}

	public static final Parcelable.Creator<UpdateTemplateRequest> CREATOR = new Parcelable.Creator<UpdateTemplateRequest>() {

		@Override
		public UpdateTemplateRequest createFromParcel(Parcel source) {
			return new UpdateTemplateRequest(source);
		}

		@Override
		public UpdateTemplateRequest[] newArray(int size) {
			return new UpdateTemplateRequest[size];
		}
	};

	private UpdateTemplateRequest(Parcel source) {
		super(source);
	}
}
