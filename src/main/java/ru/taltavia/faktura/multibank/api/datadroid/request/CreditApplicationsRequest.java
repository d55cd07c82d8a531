/*
 * Fetches the selected bank's credit applications in two shapes, the full list and a single
 * CreditApplicationOnMain, and supplies the local-broadcast pieces that make screens refresh. Both
 * factories share one constructor that adds bankId. parse branches on the request URL and stores
 * its result in a Bundle keyed by the matching URL constant. UPDATE_APPLICATION, getUpdateFilter
 * and UpdateReceiver receive the broadcasts sent by CreditApplicationActonRequest and
 * DeliveryCreditApplicationRequest. A receiver registered with the filter forwards each matching
 * intent to its host's updateApplicationOnMain.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.CreditApplication;
import ru.taltavia.faktura.multibank.model.CreditApplicationOnMain;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Список кредитных заявок.
 * <p/>
 */
public class CreditApplicationsRequest extends Request {

    public static final Parcelable.Creator<CreditApplicationsRequest> CREATOR = new Parcelable.Creator<CreditApplicationsRequest>() {

        @Override
        public CreditApplicationsRequest createFromParcel(Parcel source) {
            return new CreditApplicationsRequest(source);
        }

        @Override
        public CreditApplicationsRequest[] newArray(int size) {
            return new CreditApplicationsRequest[size];
        }
    };
    /**
     * Endpoint for the full list, and also the bundle key of the ArrayList of CreditApplication
     * that parse returns.
     */
    public static final String URL = "json/creditApplications";

    public static CreditApplicationsRequest getApplications() {
        return new CreditApplicationsRequest(URL);
    }

    /**
     * Endpoint for the single summary object, and also the bundle key of the parsed
     * CreditApplicationOnMain.
     */
    public static final String URL_ON_MAIN = "json/creditApplicationOnMain";

    public static CreditApplicationsRequest getApplicationOnMain() {
        return new CreditApplicationsRequest(URL_ON_MAIN);
    }

    private CreditApplicationsRequest(String url) {
        super(url, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
    }

    @Override
    public Bundle parse(String responseAsString) throws JSONException, CustomRequestException {
        JSONObject response = ErrorHandler.processErrors(responseAsString);

        Bundle bundle = new Bundle();

        // Any URL that does not contain URL_ON_MAIN is treated as the list request.
        if (getUrl().contains(URL_ON_MAIN)) {
            CreditApplicationOnMain requests = CreditApplicationOnMain.parse(response);
            bundle.putParcelable(URL_ON_MAIN, requests);
        } else {
            // A null response, or a creditRequests field that is missing or not an array, gives
            // count 0, so the bundle then holds an empty list rather than null.
            JSONArray requestsArr = (response == null) ? null : response.optJSONArray("creditRequests");
            int count = (requestsArr == null) ? 0 : requestsArr.length();
            ArrayList<CreditApplication> requests = new ArrayList<>(count);
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    JSONObject requestJsonObj = requestsArr.optJSONObject(i);
                    // optJSONObject yields null for an entry that is not an object. Entries that
                    // CreditApplication.parse turns into null are skipped: with three entries, one
                    // of which parses to null, the list holds two, in their original order.
                    CreditApplication request = CreditApplication.parse(requestJsonObj);
                    if (request != null) {
                        requests.add(request);
                    }
                }
            }
            bundle.putParcelableArrayList(URL, requests);
        }

        return bundle;
    }

    private CreditApplicationsRequest(Parcel source) {
        super(source);
    }

    /**
     * Implemented by the owner of an UpdateReceiver; its single method is the callback run for
     * each matching broadcast.
     */
    public static interface CreditApplicationHost {

        void updateApplicationOnMain();
    }

    /**
     * Generic in T only so the constructor accepts any CreditApplicationHost subtype; onReceive
     * uses nothing beyond updateApplicationOnMain.
     */
    public static class UpdateReceiver<T extends CreditApplicationHost> extends BroadcastReceiver {

        private T host;

        public UpdateReceiver(T host) {
            this.host = host;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents whose action is null or empty are ignored before dispatch.
            if (TextUtils.isEmpty(action)) {
                return;
            }
            // Matching takes two steps. The first switch compares the action's hash with a case
            // constant and confirms with equals before it sets matchCase to 0. The second switch
            // acts on that index, so any other action leaves -1 and does nothing.
            int matchCase = -1;
            switch (action.hashCode()) {
                case -2013097799:
                    if (action.equals(UPDATE_APPLICATION)) {
                        matchCase = 0;
                    }
                    break;
            }

            switch (matchCase) {
                case 0:
                    host.updateApplicationOnMain();
                    break;
            }
        }
    }

    /**
     * Action name of the refresh broadcast, shared by the senders and getUpdateFilter. onReceive
     * checks it against a fixed hash literal as well as with equals, so a new value must still
     * match that case.
     */
    public static final String UPDATE_APPLICATION = "upd_m_app";

    /**
     * Returns a new filter on each call, for registering an UpdateReceiver. The added
     * CATEGORY_DEFAULT does not block the broadcasts sent here, because an intent with no
     * categories passes any filter's category test.
     */
    public static IntentFilter getUpdateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_APPLICATION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
}
