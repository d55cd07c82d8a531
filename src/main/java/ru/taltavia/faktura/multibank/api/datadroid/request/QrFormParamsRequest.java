package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.QrFormParams;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Параметры платежной формы по отсканированному QR-коду.
 */
public class QrFormParamsRequest extends Request {
    public static final String URL = "json/qrFormParams";

    public QrFormParamsRequest(String qrInfo) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("qrInfo", qrInfo);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        Bundle bundle = new Bundle();
        bundle.putParcelable(URL, QrFormParams.parse(ErrorHandler.processErrors(response)));
        return bundle;
    }

    private QrFormParamsRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<QrFormParamsRequest> CREATOR = new Parcelable.Creator<QrFormParamsRequest>() {
        @Override
        public QrFormParamsRequest createFromParcel(Parcel in) {
            return new QrFormParamsRequest(in);
        }

        @Override
        public QrFormParamsRequest[] newArray(int size) {
            return new QrFormParamsRequest[size];
        }
    };
}
