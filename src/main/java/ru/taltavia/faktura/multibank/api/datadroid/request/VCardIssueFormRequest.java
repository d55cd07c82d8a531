/*
 * Fetches the virtual-card issue form for one bank with a POST carrying only the bank id. `parse`
 * checks the response for errors, then turns it into a `VCardIssueForm` stored under the endpoint
 * path `URL`.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.VCardIssueForm;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class VCardIssueFormRequest extends Request {

    public static final String URL = "json/vCardIssueForm";

    public VCardIssueFormRequest(long bankId) {
        super(URL, NetworkConnection.Method.POST);

		appendParameter("bankId", bankId);
    }

    @Override
    public Bundle parse(String jsonString) throws JSONException, CustomRequestException {
        JSONObject object = ErrorHandler.processErrors(jsonString);

        Bundle bundle = new Bundle();
        // Callers read the form using `VCardIssueFormRequest.URL` as the key, the same string as
        // the endpoint.
        bundle.putParcelable(URL, VCardIssueForm.parse(object));

        return bundle;
    }

	public static final Parcelable.Creator<VCardIssueFormRequest> CREATOR = new Parcelable.Creator<VCardIssueFormRequest>() {

		@Override
		public VCardIssueFormRequest createFromParcel(Parcel source) {
			return new VCardIssueFormRequest(source);
		}

		@Override
		public VCardIssueFormRequest[] newArray(int size) {
			return new VCardIssueFormRequest[size];
		}
	};

	/**
	 * Parcel restore for `CREATOR`; the bank id parameter travels in the superclass state.
	 */
	private VCardIssueFormRequest(Parcel source) {
		super(source);
	}

}
