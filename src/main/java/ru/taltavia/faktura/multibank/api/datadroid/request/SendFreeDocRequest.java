package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.forms.FieldToServer;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.multibank.model.freedoc.FreeDoc;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Отправка свободного документа (письма в банк по форме), в том числе ответа на предложение банка.
 */
public class SendFreeDocRequest extends Request {
    public static final String URL = "json/sendFreeDoc";

    /**
     * Ответ на онлайн-предложение выбранным действием
     */
    public SendFreeDocRequest(String onlineOfferId, long actionId) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("onlineOfferId", onlineOfferId);
        appendParameter("typeId", actionId);
    }

    /**
     * @param photoDoc документ с фотографиями
     * @param offerId  предложение банка, на которое это ответ
     * @param typeId   вид документа
     * @param bankId   банк-получатель
     * @param absId    id в АБС банка
     * @param layout   поля формы документа
     */
    public SendFreeDocRequest(boolean photoDoc, Long offerId, long typeId, Long bankId, Long absId,
                              FormLayout layout) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("photoDoc", photoDoc);
        appendParameter("offerId", offerId);
        appendParameter("typeId", typeId);
        appendParameter("bankId", bankId);
        appendParameter("absId", absId);
        for (FieldToServer field : layout.getFields()) {
            appendParameter(field.getReqKey(), field.getValue());
        }
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(response);
        // the lists of documents reload with the new one
        LocalBroadcastManager.getInstance(FakturaApp.getAppContext()).sendBroadcast(new Intent(FreeDoc.DOC_HAS_SENT));
        return null;
    }

    private SendFreeDocRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SendFreeDocRequest> CREATOR = new Parcelable.Creator<SendFreeDocRequest>() {
        @Override
        public SendFreeDocRequest createFromParcel(Parcel in) {
            return new SendFreeDocRequest(in);
        }

        @Override
        public SendFreeDocRequest[] newArray(int size) {
            return new SendFreeDocRequest[size];
        }
    };
}
