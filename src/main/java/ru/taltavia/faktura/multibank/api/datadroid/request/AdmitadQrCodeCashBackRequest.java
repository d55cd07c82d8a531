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
 * Отправка QR-кода чека за кэшбэк Admitad; в ответе - сообщение для пользователя.
 */
public class AdmitadQrCodeCashBackRequest extends Request {
    public static final String URL = "json/admitadQrCodeCashBack";

    public AdmitadQrCodeCashBackRequest(String qrCode) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("qrCode", qrCode);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        Bundle bundle = new Bundle();
        bundle.putString(URL, ErrorHandler.getMessage(response));
        return bundle;
    }

    private AdmitadQrCodeCashBackRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AdmitadQrCodeCashBackRequest> CREATOR = new Parcelable.Creator<AdmitadQrCodeCashBackRequest>() {
        @Override
        public AdmitadQrCodeCashBackRequest createFromParcel(Parcel in) {
            return new AdmitadQrCodeCashBackRequest(in);
        }

        @Override
        public AdmitadQrCodeCashBackRequest[] newArray(int size) {
            return new AdmitadQrCodeCashBackRequest[size];
        }
    };
}
