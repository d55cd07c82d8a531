package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import java.util.List;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Сохраняет настройки карты: включенные разрешения на операции и измененные лимиты
 * (пара к {@link GetCardPermissionsRequest}).
 */
public class ControlCardLimitRequest extends JsonRequest {
    public static final String URL = "json/setCardLimitsAndTransactionalScheme";

    /**
     * Измененный лимит карты
     */
    public static class Limit {
        private final String categoryCode;
        private final String code;
        private final String periodCode;
        private final Double value;
        private final String currency;

        public Limit(String categoryCode, String code, String periodCode, Double value, Currency currency) {
            this.categoryCode = categoryCode;
            this.code = code;
            this.periodCode = periodCode;
            this.value = value;
            this.currency = currency == null ? null : currency.getCode();
        }
    }

    /**
     * @param product     карта
     * @param permissions id включенных разрешений
     * @param limits      измененные лимиты
     */
    public ControlCardLimitRequest(String product, List<String> permissions, List<Limit> limits) {
        super(URL, NetworkConnection.Method.POST);
        requestObject = new JsonObject();
        requestObject.addProperty("product", product);
        requestObject.add("permissions", gson.toJsonTree(permissions));
        requestObject.add("limits", gson.toJsonTree(limits));
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(response);
        return null;
    }

    private ControlCardLimitRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ControlCardLimitRequest> CREATOR = new Parcelable.Creator<ControlCardLimitRequest>() {
        @Override
        public ControlCardLimitRequest createFromParcel(Parcel in) {
            return new ControlCardLimitRequest(in);
        }

        @Override
        public ControlCardLimitRequest[] newArray(int size) {
            return new ControlCardLimitRequest[size];
        }
    };
}
