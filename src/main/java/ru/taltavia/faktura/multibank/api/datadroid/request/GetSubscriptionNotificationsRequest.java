/*
 * Requests the subscription notification settings for the bank currently selected in BanksHelper
 * and wraps the reply as a SubscriptionNotifications object. The bank id is read once, when the
 * request is built, so it reflects the selection at construction time rather than at send time.
 * parse runs the reply through ErrorHandler.processErrors before building the model from the
 * JSONObject that call returns.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.SubscriptionNotifications;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetSubscriptionNotificationsRequest extends Request {

    public static final String URL = "json/getSubscriptionNotifications";

    public GetSubscriptionNotificationsRequest() {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
    }

    @Override
    public Bundle parse(final String jsonString) throws JSONException, CustomRequestException {
        final JSONObject jo = ErrorHandler.processErrors(jsonString);
        final SubscriptionNotifications subscriptionNotifications = new SubscriptionNotifications(jo);
        Bundle result = new Bundle();
        // The endpoint path URL doubles as the Bundle key, so readers of the result must look it
        // up with GetSubscriptionNotificationsRequest.URL.
        result.putParcelable(URL, subscriptionNotifications);
        return result;
    }

    private GetSubscriptionNotificationsRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<GetSubscriptionNotificationsRequest> CREATOR = new Parcelable.Creator<GetSubscriptionNotificationsRequest>() {
        @Override
        public GetSubscriptionNotificationsRequest createFromParcel(Parcel in) {
            return new GetSubscriptionNotificationsRequest(in);
        }

        @Override
        public GetSubscriptionNotificationsRequest[] newArray(int size) {
            return new GetSubscriptionNotificationsRequest[size];
        }
    };
}
