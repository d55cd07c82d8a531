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
 * Смена ПИН-кода карты.
 */
public class CardChangePinRequest extends Request {
    public static final String URL = "json/changeCardPin";

    public CardChangePinRequest(String cardId, String pin) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("cardId", cardId);
        appendParameter("pin", pin);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(response);
        return null;
    }

    private CardChangePinRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CardChangePinRequest> CREATOR = new Parcelable.Creator<CardChangePinRequest>() {
        @Override
        public CardChangePinRequest createFromParcel(Parcel in) {
            return new CardChangePinRequest(in);
        }

        @Override
        public CardChangePinRequest[] newArray(int size) {
            return new CardChangePinRequest[size];
        }
    };
}
