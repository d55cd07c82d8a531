package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Выбирает устройство, на которое приходят уведомления.
 */
public class SelectChannelRequest extends Request {
    public static final String URL = "json/selectChannel";
    private static final String MDSE_REF = "mdseRef";

    public SelectChannelRequest(String mdseRef) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter(MDSE_REF, mdseRef);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(response);
        Bundle bundle = new Bundle();
        bundle.putString(DeleteDeviceRequest.BUNDLE_SELECT_REF_RESPONSE, getParameterValue(MDSE_REF));
        return bundle;
    }

    private SelectChannelRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SelectChannelRequest> CREATOR = new Parcelable.Creator<SelectChannelRequest>() {
        @Override
        public SelectChannelRequest createFromParcel(Parcel in) {
            return new SelectChannelRequest(in);
        }

        @Override
        public SelectChannelRequest[] newArray(int size) {
            return new SelectChannelRequest[size];
        }
    };
}
