/*
 * Builds the two callback requests: fetching the callback form for a bank and date, and placing a
 * callback order from filled form fields. Both go through a constructor that adds bankId. parse
 * runs error handling for either request, but only the form request returns data, under the
 * FORM_URL key.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.CallBackForm;
import ru.taltavia.faktura.multibank.model.forms.FieldToServer;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class CallBackRequest extends Request {

    /**
     * Получение формы обратного звонка
     *
     * @param bankId идентификатор банка
     * @param date   дата
     * @return Request
     */
    public static Request requestForm(Long bankId, String date) {
        Request request = new CallBackRequest(FORM_URL, bankId);
        // The date string is passed on as given; its format is left to the caller.
        request.appendParameter("date", date);
        return request;
    }

    /**
     * Заказ обратного звонка
     *
     * @param bankId идентификатор банка
     * @param fields поля формы
     * @return Request
     */
    public static Request action(long bankId, List<FieldToServer> fields) {
        Request request = new CallBackRequest(ACTION_URL, bankId);
        // A null field list sends an order that carries only bankId.
        if (fields != null) {
            for (FieldToServer field : fields) {
                request.appendParameter(field.getReqKey(), field.getValue());
            }
        }
        return request;
    }


    /**
     * Public because callers read the form from the bundle under this key.
     */
    public static final String FORM_URL = "json/callBackForm";
    private static final String ACTION_URL = "json/callBackOrder";

    private CallBackRequest(String urlSt, Long bankId) {
        super(urlSt, NetworkConnection.Method.POST);
        appendParameter("bankId", bankId);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(response);
        Bundle data = new Bundle();
        String url = getUrl();
        // An order response, sent to ACTION_URL, yields an empty bundle once processErrors has
        // run.
        if (url.contains(FORM_URL)) {
            data.putParcelable(FORM_URL, CallBackForm.parse(json));
        }
        return data;
    }


    private CallBackRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CallBackRequest> CREATOR = new Parcelable.Creator<CallBackRequest>() {
        @Override
        public CallBackRequest createFromParcel(Parcel source) {
            return new CallBackRequest(source);
        }

        @Override
        public CallBackRequest[] newArray(int size) {
            return new CallBackRequest[size];
        }
    };
}
