/*
 * Builds the requests that set, verify and delete the user's PIN; verify and delete also send the
 * session's instance id. parse passes the sent PIN back in the result. After a successful set, it
 * also clears the PIN saved by the fingerprint module.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.FingerprintModule;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class PinRequest extends Request {
    public static final String DELETE_PIN_URL = "json/deletePin";

    private static final String SET_PIN_URL = "json/setPin";
    private static final String VERIFY_PIN_URL = "json/verifyPin";

    public static Request setPin(String pin) {
        return new PinRequest(SET_PIN_URL, pin);
    }

    public static Request verifyPin(String pin) {
        Request r = new PinRequest(VERIFY_PIN_URL, pin);
        r.appendParameter("instanceId", Session.getInstanceId());
        return r;
    }

    public static Request deletePin() {
        // Delete passes a null pin, so the pin parameter is appended with a null value.
        Request r = new PinRequest(DELETE_PIN_URL, null);
        r.appendParameter("instanceId", Session.getInstanceId());
        return r;
    }

    private PinRequest(String url, String pin) {
        super(url, NetworkConnection.Method.POST);
        appendParameter("pin", pin);
    }

    @Override
    public Bundle parse(String content) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(content);
        // The request kind is recovered from the URL because the class stores no kind field. Only
        // setPin's URL clears the saved PIN.
        if (getUrl().contains(SET_PIN_URL))
            FingerprintModule.clearSavedPin();
        Bundle b = new Bundle();
        // The PIN is returned from the request's own parameters, not from the response.
        b.putString("pin", getParameterValue("pin"));
        return b;
    }

    private PinRequest(Parcel in) {
        // Nothing beyond the base request is read, which is why parse checks the URL.
        super(in);
    }

    public static final Parcelable.Creator<PinRequest> CREATOR = new Parcelable.Creator<PinRequest>() {
        @Override
        public PinRequest createFromParcel(Parcel in) {
            return new PinRequest(in);
        }

        @Override
        public PinRequest[] newArray(int size) {
            return new PinRequest[size];
        }
    };
}
