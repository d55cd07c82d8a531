/*
 * Registers the device's push token with the server under the pushId parameter. Once the response
 * is parsed, it stores that same token locally through FcmRegisterHelper. If the caller has no
 * token yet, the constructor defers, and preprocess asks FcmRegisterHelper.register for one and
 * appends it before the request goes out.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.fcm.FcmRegisterHelper;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.exception.ConnectionException;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetPushTokenRequest extends Request {
    public static final String REG_ID_FIELD = "pushId";
    public static final Parcelable.Creator<GetPushTokenRequest> CREATOR = new Parcelable.Creator<GetPushTokenRequest>() {
        @Override
        public GetPushTokenRequest createFromParcel(final Parcel parcel) {
            return new GetPushTokenRequest(parcel);
        }

        @Override
        public GetPushTokenRequest[] newArray(final int size) {
            return new GetPushTokenRequest[size];
        }
    };

    public GetPushTokenRequest(String URL, String currentPushToken) {
        super(URL, NetworkConnection.Method.POST);
        if (TextUtils.isEmpty(currentPushToken)) {
            // no token yet: obtain it in preprocess first
            addActions(1);
        } else {
            appendParameter(REG_ID_FIELD, currentPushToken);
        }
    }

    @Override
    public Bundle preprocess() throws ConnectionException {
        FakturaApp.crashlytics.log("DROID-10274, GetPushTokenRequest: 30 ");
        String pushId = FcmRegisterHelper.register();
        // The registered id is appended here rather than in the constructor, so parse later reads
        // back whichever token was actually sent.
        appendParameter(REG_ID_FIELD, pushId);
        addActions(0);
        return null;
    }

    @Override
    public Bundle parse(final String json) throws JSONException, CustomRequestException {
        String pushId = getParameterValue(REG_ID_FIELD);
        // The stored value comes from the request's own parameters, not from the server response,
        // which parse ignores. parse returns no Bundle.
        FcmRegisterHelper.storeRegistrationId(pushId);

        return null;
    }


    protected GetPushTokenRequest(Parcel in) {
        super(in);
    }

}
