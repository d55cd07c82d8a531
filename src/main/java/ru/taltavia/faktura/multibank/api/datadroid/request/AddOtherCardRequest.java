package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.B2PCard;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Сохранение карты другого банка, привязанной на странице MPI.
 * Ответ под ключом {@link #URL} попадает и в кэш счетов (RequestManager).
 */
public class AddOtherCardRequest extends Request {
    public static final String URL = "json/addCard";

    /**
     * @param params   адрес возврата со страницы привязки карты (с ее параметрами)
     * @param rnd      случайное число, переданное странице привязки
     * @param writeOff карта для списания (иначе - для зачисления)
     */
    public AddOtherCardRequest(String params, String rnd, boolean writeOff) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("params", params);
        appendParameter("rnd", rnd);
        appendParameter("writeOff", writeOff);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        Bundle bundle = new Bundle();
        bundle.putParcelable(URL, B2PCard.parse(ErrorHandler.processErrors(response)));
        return bundle;
    }

    private AddOtherCardRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AddOtherCardRequest> CREATOR = new Parcelable.Creator<AddOtherCardRequest>() {
        @Override
        public AddOtherCardRequest createFromParcel(Parcel in) {
            return new AddOtherCardRequest(in);
        }

        @Override
        public AddOtherCardRequest[] newArray(int size) {
            return new AddOtherCardRequest[size];
        }
    };
}
