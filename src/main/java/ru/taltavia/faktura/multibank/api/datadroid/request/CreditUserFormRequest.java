/*
 * Requests a credit user form for the selected bank, identified by productId or by pprId and
 * optionally by a request type. parse builds a CreditUserForm from the object returned by
 * ErrorHandler.processErrors and stores it under the URL key.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.CreditUserForm;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * <p/>
 * Запрос на получение кредитной пользовательской формы.
 * <p/>
 */
public class CreditUserFormRequest extends Request {

	public static final String URL = "json/getCreditUserForm";
	public static final Parcelable.Creator<CreditUserFormRequest> CREATOR = new Parcelable.Creator<CreditUserFormRequest>() {

		@Override
		public CreditUserFormRequest createFromParcel(Parcel source) {
			return new CreditUserFormRequest(source);
		}

		@Override
		public CreditUserFormRequest[] newArray(int size) {
			return new CreditUserFormRequest[size];
		}
	};

	/**
	 * productId is sent only when pprId is null, so a given pprId takes precedence: ("X", 7L,
	 * null) sends bankId and pprId 7 but no productId. pprId itself is appended in both cases,
	 * null included.
	 */
	public CreditUserFormRequest(String productId, Long pprId, Integer typeProduct) {
		super(URL, NetworkConnection.Method.POST);
		appendParameter("bankId", BanksHelper.getSelectedBankId());
		if (pprId == null) {
			appendParameter("productId", productId);
		}
		appendParameter("pprId", pprId);
		// The product type goes out as an int under the name requestType and is omitted when null.
		if (typeProduct != null) {
			appendParameter("requestType", typeProduct.intValue());
		}
	}

	@Override
	public Bundle parse(String responseAsString) throws JSONException, CustomRequestException {
		JSONObject response = ErrorHandler.processErrors(responseAsString);
		Bundle bundle = new Bundle();
		CreditUserForm userForm = new CreditUserForm(response);
		bundle.putParcelable(URL, userForm);

		return bundle;
	}

	/**
	 * Used by CREATOR; the class has no fields of its own to read back.
	 */
	private CreditUserFormRequest(Parcel source) {
		super(source);
	}

}
