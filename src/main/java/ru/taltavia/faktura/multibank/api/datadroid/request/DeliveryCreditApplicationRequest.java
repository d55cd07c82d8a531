/*
 * Sends the delivery choice for a credit application as a JSON body built with Gson rather than as
 * appended parameters. The body holds the bank id, application id, a delivery flag, filialId and
 * an optional address. It lives in requestObject and is serialized with gson, both inherited from
 * JsonRequest. parse only checks the reply through ErrorHandler.processErrors, then sends
 * UPDATE_APPLICATION through LocalBroadcastManager so CreditApplicationsRequest.UpdateReceiver
 * hosts refresh, and returns null.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.CreditUserForm;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * <p/>
 * Доставка кредитной пользовательской формы на сервер.
 * <p/>
 */
public class DeliveryCreditApplicationRequest extends JsonRequest {

	public static final String URL = "json/deliveryCreditApplication";
	public static final Parcelable.Creator<DeliveryCreditApplicationRequest> CREATOR =
			new Parcelable.Creator<DeliveryCreditApplicationRequest>() {

				@Override
				public DeliveryCreditApplicationRequest createFromParcel(Parcel source) {
					return new DeliveryCreditApplicationRequest(source);
				}

				@Override
				public DeliveryCreditApplicationRequest[] newArray(int size) {
					return new DeliveryCreditApplicationRequest[size];
				}
			};

	public DeliveryCreditApplicationRequest(String applicationId, boolean deliveryAtHome, String filialId,
											CreditUserForm.Address deliveryAddress) {
		super(URL, NetworkConnection.Method.POST);
		// A new object replaces whatever requestObject held, and everything added below becomes
		// the request body.
		requestObject = new JsonObject();
		requestObject.addProperty("bankId", BanksHelper.getSelectedBankId());
		requestObject.addProperty("applicationId", applicationId);
		// The deliveryAtHome flag goes out under the name card.
		requestObject.addProperty("card", deliveryAtHome);
		requestObject.addProperty("filialId", filialId);

		// The address is serialized as a nested object by gson.toJsonTree with the Address type;
		// when it is null, the deliveryAddress key is left out entirely.
		if (deliveryAddress != null) {
			requestObject.add("deliveryAddress", gson.toJsonTree(deliveryAddress, CreditUserForm.Address.class));
		}
	}

    @Override
    public Bundle parse(String responseAsString) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(responseAsString);

        // If processErrors throws, this line is not reached and no refresh broadcast is sent.
        LocalBroadcastManager.getInstance(FakturaApp.getAppContext())
                .sendBroadcast(new Intent(CreditApplicationsRequest.UPDATE_APPLICATION));

        return null;
    }

	private DeliveryCreditApplicationRequest(Parcel source) {
		super(source);
	}

}
