/*
 * Requests the credit product variants for the selected bank. The app version, bank id, an
 * optional pprId, the banner flag and a type string go out as POST parameters. parse sends the
 * reply through the three-argument ErrorHandler.processErrors, passing this request and true, and
 * stores the CreditVariantsTO built from the result under the URL key. The Parcel constructor,
 * used by CREATOR, restores only the base Request state.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.creditvariants.CreditVariantsTO;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.utils.CoreApp;

/**
 * Возвращает варианты кредитных продуктов
 */
public class CreditProductsVariantsRequest extends Request {

	public static final String URL = "json/getCreditProductsVariants";

	public CreditProductsVariantsRequest(Long pprId, boolean fromBanner, String pArticle) {
		super(URL, NetworkConnection.Method.POST);
		appendParameter("appver", CoreApp.getVersionName());
		appendParameter("bankId", BanksHelper.getSelectedBankId());
		// pprId is added only when it is set and nonzero. A null value short-circuits before the
		// unboxing comparison, and 0L is left out just like null.
		if (pprId != null && pprId != 0) {
			appendParameter("pprId", pprId);
		}
		appendParameter("fromBanner", fromBanner);
		// The pArticle argument goes out under the name type.
		appendParameter("type", pArticle);
	}

	@Override
	public Bundle parse(String responseAsString) throws JSONException, CustomRequestException {
		// This overload also receives the request itself and a true flag, unlike the one-argument
		// form used by the other requests in this package.
		JSONObject response = ErrorHandler.processErrors(responseAsString, this, true);
		Bundle bundle = new Bundle();

		CreditVariantsTO variants = CreditVariantsTO.parse(response);
		bundle.putParcelable(URL, variants);

		return bundle;
	}

	public static final Parcelable.Creator<CreditProductsVariantsRequest> CREATOR =
			new Parcelable.Creator<CreditProductsVariantsRequest>() {

				@Override
				public CreditProductsVariantsRequest createFromParcel(Parcel parcel) {
					return new CreditProductsVariantsRequest(parcel);
				}

				@Override
				public CreditProductsVariantsRequest[] newArray(int size) {
					return new CreditProductsVariantsRequest[size];
				}

			};

	private CreditProductsVariantsRequest(Parcel parcel) {
		super(parcel);
	}

}
