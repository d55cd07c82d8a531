package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.RevokeType;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Форма отзыва операции или заявления: текст-пояснение и нужна ли (обязательна ли) причина отзыва.
 */
public class RevokeFormRequest extends Request {
    public static final String URL = "json/revokeForm";
    private static final String TOP_INFO_BLOCK = "topInfoBlock";
    private static final String REASON_REQUIRED = "reasonRequired";
    private static final String SHOW_REASON = "showReason";

    public RevokeFormRequest(long id, RevokeType type) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("id", id);
        appendParameter("type", type.name());
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(response);
        Bundle bundle = new Bundle();
        if (json != null) {
            bundle.putString(TOP_INFO_BLOCK, JsonParser.getNullableString(json, TOP_INFO_BLOCK, null));
            bundle.putBoolean(REASON_REQUIRED, JsonParser.getBoolean(json, REASON_REQUIRED));
            bundle.putBoolean(SHOW_REASON, JsonParser.getBoolean(json, SHOW_REASON));
        }
        return bundle;
    }

    private RevokeFormRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<RevokeFormRequest> CREATOR = new Parcelable.Creator<RevokeFormRequest>() {
        @Override
        public RevokeFormRequest createFromParcel(Parcel in) {
            return new RevokeFormRequest(in);
        }

        @Override
        public RevokeFormRequest[] newArray(int size) {
            return new RevokeFormRequest[size];
        }
    };
}
