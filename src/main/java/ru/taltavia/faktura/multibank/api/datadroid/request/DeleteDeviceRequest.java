/*
 * Asks the server to remove the device identified by mdseRef for the selected bank. The reference
 * is sent as a parameter and also kept in a field. After ErrorHandler.processErrors accepts the
 * reply, parse echoes it back under BUNDLE_SELECT_REF_RESPONSE, so the caller knows which device
 * the reply refers to. writeToParcel and the Parcel constructor carry that field across
 * parcelling.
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
 * Удаляет устройство.
 * <p/>
 */
public class DeleteDeviceRequest extends Request {

	public static final String URL = "json/deleteDevice";
	public static final String BUNDLE_SELECT_REF_RESPONSE = "mdseRef_bundle";
	public static final Parcelable.Creator<DeleteDeviceRequest> CREATOR = new Parcelable.Creator<DeleteDeviceRequest>() {

		@Override
		public DeleteDeviceRequest createFromParcel(Parcel source) {
			return new DeleteDeviceRequest(source);
		}

		@Override
		public DeleteDeviceRequest[] newArray(int size) {
			return new DeleteDeviceRequest[size];
		}
	};

	/**
	 * Copy of the reference that parse returns; it is not taken from the server reply.
	 */
	private String mdseRef;

	public DeleteDeviceRequest(String mdseRef) {
		super(URL, NetworkConnection.Method.POST);
		appendParameter("bankId", BanksHelper.getSelectedBankId());
		appendParameter("mdseRef", mdseRef);
		this.mdseRef = mdseRef;
	}

	@Override
	public Bundle parse(String responseAsString) throws JSONException, CustomRequestException {
		ErrorHandler.processErrors(responseAsString);
		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_SELECT_REF_RESPONSE, mdseRef);
		return bundle;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mdseRef);
	}

	private DeleteDeviceRequest(Parcel source) {
		super(source);
		// Read after super(source) has consumed the base state; swapping these steps would misread
		// the parcel.
		mdseRef = source.readString();
	}

}
