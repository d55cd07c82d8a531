/*
 * Sends a verification code together with a push token to the push-token verification endpoint,
 * reusing GetPushTokenRequest by passing its own URL into that constructor.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.network.exception.CustomRequestException;

/**
 * Запрос проверки пуш-токена
 */
public class VerifyPushRequest extends GetPushTokenRequest {
    public static final String URL = "json/verifyPushToken";
    //CHECKSTYLE:OFF
    public static final Parcelable.Creator<VerifyPushRequest> CREATOR = new Parcelable.Creator<VerifyPushRequest>() {
        @Override
        public VerifyPushRequest createFromParcel(Parcel source) {
            return new VerifyPushRequest(source);
        }

        @Override
        public VerifyPushRequest[] newArray(int size) {
            return new VerifyPushRequest[size];
        }
    };
    //CHECKSTYLE:ON

    public VerifyPushRequest(String code, String token) {
        super(URL, token);
        appendParameter("verificationCode", code);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        // The returned Bundle comes from the login response parser; super.parse then runs on the
        // same text only for its side effects, and its result is discarded. If login parsing
        // throws, super.parse is never reached.
        Bundle result = LoginRequest.parseLoginResponse(response);
        super.parse(response);
        return result;
    }

    private VerifyPushRequest(Parcel source) {
        super(source);
    }
}
