package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.FoundService;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Создает шаблоны по услугам, найденным по адресу. В ответе - число созданных шаблонов.
 */
public class AddTemplatesByAbonentsRequest extends JsonRequest {
    public static final String URL = "json/addTemplatesByAbonents";

    public AddTemplatesByAbonentsRequest(List<FoundService> services) {
        super(URL, NetworkConnection.Method.POST);
        requestObject = new JsonObject();
        requestObject.addProperty("bankId", BanksHelper.getSelectedBankId());
        JsonArray abonents = new JsonArray();
        if (services != null) {
            for (FoundService service : services) {
                JsonObject abonent = new JsonObject();
                abonent.addProperty("serviceId", service.getServiceId());
                abonent.addProperty("instanceId", service.getInstanceId());
                abonent.addProperty("templateName", service.getDefaultTemplateName());
                abonents.add(abonent);
            }
        }
        requestObject.add("abonents", abonents);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(response);
        LocalBroadcastManager.getInstance(FakturaApp.getAppContext())
                .sendBroadcast(new Intent(GetTemplatesRequest.GET_NEW_TEMPLATES));
        Bundle bundle = new Bundle();
        bundle.putInt(URL, json.optInt("count"));
        return bundle;
    }

    private AddTemplatesByAbonentsRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AddTemplatesByAbonentsRequest> CREATOR = new Parcelable.Creator<AddTemplatesByAbonentsRequest>() {
        @Override
        public AddTemplatesByAbonentsRequest createFromParcel(Parcel in) {
            return new AddTemplatesByAbonentsRequest(in);
        }

        @Override
        public AddTemplatesByAbonentsRequest[] newArray(int size) {
            return new AddTemplatesByAbonentsRequest[size];
        }
    };
}
