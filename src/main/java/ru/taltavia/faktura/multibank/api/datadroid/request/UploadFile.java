/*
 * Builds a POST request that uploads a file to the "file/upload/dsf" endpoint for the currently
 * selected bank, and reads the uploaded file's "name" from the reply. The caller's control id is
 * carried alongside the request and survives parceling, so the response can be matched back to the
 * control that started the upload.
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
import ru.taltavia.faktura.utils.FileInfo;

public class UploadFile extends Request {

	public static final String URL = "file/upload/dsf";

	private int control_id;

	public UploadFile(FileInfo file, int control_id) {
		super(URL, NetworkConnection.Method.POST);
		// The bank id is read once, here, so changing the selected bank later does not affect this
		// request.
		appendParameter("bankId", BanksHelper.getSelectedBankId());
		setContentType(UPLOAD_FILE);
		this.file = file;
		this.control_id = control_id;
	}

	@Override
	public Bundle parse(String jsonString) throws JSONException, CustomRequestException {
		JSONObject object = ErrorHandler.processErrors(jsonString);

		Bundle bundle = new Bundle();
		// Only the reply's "name" field is kept, under the "saved_bundle_data" key.
		bundle.putString("saved_bundle_data",
				JsonParser.getNullableString(object, "name"));

		return bundle;
	}

	public int getControlId() {
		return control_id;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after the superclass data; the parcel constructor must read it back in this same
		// order.
		dest.writeInt(control_id);
	}

	public static final Parcelable.Creator<UploadFile> CREATOR = new Parcelable.Creator<UploadFile>() {

		@Override
		public UploadFile createFromParcel(Parcel in) {
			return new UploadFile(in);
		}

		@Override
		public UploadFile[] newArray(int size) {
			return new UploadFile[size];
		}
	};

	private UploadFile(Parcel in) {
		super(in);
		control_id = in.readInt();
	}
}
