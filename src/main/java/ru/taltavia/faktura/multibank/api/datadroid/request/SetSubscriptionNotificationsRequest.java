/*
 * Builds the JSON body that adds, edits or deletes one notification subscription of the selected
 * bank. The private constructor sets bankId, serviceCode and subscriptionId. The delete and edit
 * factories then add the action, and edit also adds the subscriber name and the form fields. parse
 * passes the response to ErrorHandler and wraps the returned JSON in a SubscriptionNotifications
 * stored under the URL key.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.SubscriptionNotifications;
import ru.taltavia.faktura.multibank.model.forms.FieldToServer;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Добавление, изменение или удаление подписки на уведомления.
 */
public class SetSubscriptionNotificationsRequest extends JsonRequest {

    public static final String URL = "json/setSubscriptionNotifications";


    /**
     * Sends action DELETE with the given id and no name or fields.
     */
    public static SetSubscriptionNotificationsRequest delete(String serviceCode, long subscriptionId) {
        final SetSubscriptionNotificationsRequest r = new SetSubscriptionNotificationsRequest(URL, serviceCode, subscriptionId);
        r.requestObject.addProperty("action", "DELETE");
        return r;
    }

    public static SetSubscriptionNotificationsRequest edit(String serviceCode, Long subscriptionId, String abonentName, List<FieldToServer> fieldsList) {
        final SetSubscriptionNotificationsRequest r = new SetSubscriptionNotificationsRequest(URL, serviceCode, subscriptionId);
        // A null subscriptionId means the subscription does not exist yet, so the action is ADD;
        // any id, including 0, gives EDIT.
        r.requestObject.addProperty("action", subscriptionId == null ? "ADD" : "EDIT");
        r.requestObject.addProperty("abonentName", abonentName);
        // With a null or empty list, no "fields" member is sent at all.
        if (fieldsList != null && !fieldsList.isEmpty()) {
            // Fields become one flat object keyed by request key. When two fields share a key,
            // only the later value is kept: keys a and a with values 1 and 2 send {"a":"2"}.
            // HashMap order is unspecified, so the member order may differ from the list order.
            final Map<String, String> fields = new HashMap<String, String>();
            for (final FieldToServer fieldToServer : fieldsList) {
                fields.put(fieldToServer.getReqKey(), fieldToServer.getValue());
            }
            r.requestObject.add("fields", r.gson.toJsonTree(fields, Map.class));
        }
        return r;
    }

    private SetSubscriptionNotificationsRequest(String url, String serviceCode, Long subscriptionId) {
        super(url, NetworkConnection.Method.POST);
        requestObject = new JsonObject();
        // bankId is sent as a JSON number built with Long.valueOf.
        requestObject.addProperty("bankId", Long.valueOf(BanksHelper.getSelectedBankId()));
        requestObject.addProperty("serviceCode", serviceCode);
        requestObject.addProperty("subscriptionId", subscriptionId);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        final JSONObject jsonObject = ErrorHandler.processErrors(response);
        Bundle b = new Bundle();
        // The path string is also the Bundle key for the parsed SubscriptionNotifications.
        b.putParcelable(URL, new SubscriptionNotifications(jsonObject));
        return b;
    }

    private SetSubscriptionNotificationsRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SetSubscriptionNotificationsRequest> CREATOR = new Parcelable.Creator<SetSubscriptionNotificationsRequest>() {

        @Override
        public SetSubscriptionNotificationsRequest createFromParcel(Parcel in) {
            return new SetSubscriptionNotificationsRequest(in);
        }

        @Override
        public SetSubscriptionNotificationsRequest[] newArray(int size) {
            return new SetSubscriptionNotificationsRequest[size];
        }
    };
}
