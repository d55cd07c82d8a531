/*
 * Wraps another request and posts the given parameters to the 3Ds verification endpoint, then
 * hands the server response to the wrapped request's own parser. Before delegating, parse resets
 * the verification code to "0" and scans the raw response text for two fixed result fragments,
 * recording a Crashlytics event when one is found. The class is Parcelable: the superclass state
 * is written first and the wrapped request after it, and the private parcel constructor reads them
 * back in that same order.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

/**
 * Запрос проверки 3Ds кода
 */
public class Verify3DsRequest extends Request {
    public static final String URL = "json/3dsVerify";
    /**
     * Matched as a literal substring of the raw JSON text, so spacing or field order in the
     * response must be exactly this for a match.
     */
    private static final String CARD_ERROR_TEXT = "\"result\":-101,\"message\":\"Операция не выполнена. выберите другую карту\"";
    private static final String CARD_SUCCESS_TEXT = "\"result\":0";
    private static final String CARD_TRANSFER_ERROR = "Ошибка при переводе с карты на карты";
    private static final String CARD_TRANSFER_SUCCESS = "Успешный перевод с карты на карты";
    //CHECKSTYLE:OFF
    public static final Parcelable.Creator<Verify3DsRequest> CREATOR = new Parcelable.Creator<Verify3DsRequest>() {
        @Override
        public Verify3DsRequest createFromParcel(Parcel source) {
            return new Verify3DsRequest(source);
        }

        @Override
        public Verify3DsRequest[] newArray(int size) {
            return new Verify3DsRequest[size];
        }
    };
    //CHECKSTYLE:ON
    private Request verifiedRequest;

    /**
     * A null parameter map appends nothing; otherwise each entry is appended in the map's key-set
     * iteration order.
     */
    public Verify3DsRequest(Request verifiedRequest, Map<String, String> parameters) {
        super(
                URL,
                NetworkConnection.Method.POST
        );
        this.verifiedRequest = verifiedRequest;
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                appendParameter(key, parameters.get(key));
            }
        }
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException, DataException {
        Bundle result = null;
        // The wrapped request can come back null from the parcel, and in that case parse returns
        // null without reading the response.
        if (verifiedRequest != null) {
            setVerificationCode("0");
            lookingForErrorMirCardTransfer(response);
            result = verifiedRequest.parse(response);
        }
        return result;
    }

    /**
     * The error fragment is checked first, so a response containing both fragments records only
     * the error event; a null response, or one matching neither fragment, records nothing.
     */
    private void lookingForErrorMirCardTransfer(String response) {
        if (response != null && response.contains(CARD_ERROR_TEXT)) {
            FakturaApp.crashlytics.recordException(new RuntimeException(CARD_TRANSFER_ERROR));
        } else if (response != null && response.contains(CARD_SUCCESS_TEXT)) {
            FakturaApp.crashlytics.recordException(new RuntimeException(CARD_TRANSFER_SUCCESS));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay after super.writeToParcel, because the parcel constructor reads the superclass
        // state first and this value second.
        dest.writeParcelable(verifiedRequest, flags);
    }

    private Verify3DsRequest(Parcel source) {
        super(source);
        //noinspection unchecked
        verifiedRequest = source.readParcelable(Request.class.getClassLoader());
    }
}
