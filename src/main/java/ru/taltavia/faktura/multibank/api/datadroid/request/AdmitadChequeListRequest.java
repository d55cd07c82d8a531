package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.AdmitadChequeList;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Чеки, отправленные за кэшбэк Admitad.
 */
public class AdmitadChequeListRequest extends Request {
    public static final String URL = "json/admitadChequeList";

    public AdmitadChequeListRequest() {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        Bundle bundle = new Bundle();
        bundle.putParcelable(URL, AdmitadChequeList.parse(ErrorHandler.processErrors(response)));
        return bundle;
    }

    private AdmitadChequeListRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AdmitadChequeListRequest> CREATOR = new Parcelable.Creator<AdmitadChequeListRequest>() {
        @Override
        public AdmitadChequeListRequest createFromParcel(Parcel in) {
            return new AdmitadChequeListRequest(in);
        }

        @Override
        public AdmitadChequeListRequest[] newArray(int size) {
            return new AdmitadChequeListRequest[size];
        }
    };
}
