/*
 * Fetches the notification devices registered for the bank selected at construction. The processed
 * response body goes to DevicesList.parse, and the result is returned under
 * BUNDLE_EXTRA_DEVICES_RESPONSE. No state is kept beyond the superclass, so building, sending and
 * parsing need no particular setup.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.DevicesList;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetNotificationDevices extends Request {

    public static final String URL = "json/getNotificationDevices";

    public static final String BUNDLE_EXTRA_DEVICES_RESPONSE = "com.ftc.faktura.extra.devicesResponse";

    public GetNotificationDevices() {
        super(URL, NetworkConnection.Method.POST);
        // The selected bank id is read once here. A later bank switch does not affect an already
        // built request.
        appendParameter("bankId", BanksHelper.getSelectedBankId());
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject bodyJson = ErrorHandler.processErrors(response);

        // Whatever processErrors returns, including null, goes straight to DevicesList.parse. Any
        // null handling is left to that method.
        DevicesList devicesList = DevicesList.parse(bodyJson);

        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_EXTRA_DEVICES_RESPONSE, devicesList);
        return bundle;
    }

    public static final Parcelable.Creator<GetNotificationDevices> CREATOR = new Parcelable.Creator<GetNotificationDevices>() {
        @Override
        public GetNotificationDevices createFromParcel(Parcel source) {
            return new GetNotificationDevices(source);
        }

        @Override
        public GetNotificationDevices[] newArray(int size) {
            return new GetNotificationDevices[size];
        }
    };

    /**
     * Restores only superclass state, matching the lack of a writeToParcel override.
     */
    private GetNotificationDevices(Parcel in) {
        super(in);
    }
}
