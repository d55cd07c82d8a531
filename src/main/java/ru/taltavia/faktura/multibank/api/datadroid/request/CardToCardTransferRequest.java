package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Перевод с карты на карту, привязанную только для этого перевода (без сохранения).
 */
public class CardToCardTransferRequest extends PayRequest {
    public static final String URL = "json/cardToCardTransfer";

    /**
     * @param from          карта списания
     * @param amount        сумма
     * @param merchant      мерчант сервиса перевода
     * @param params        адрес возврата со страницы привязки карты получателя (с ее параметрами)
     * @param rnd           случайное число, переданное странице привязки
     * @param payeeSurname  фамилия получателя
     * @param crossServices коды выбранных дополнительных услуг
     */
    public CardToCardTransferRequest(String from, String amount, String merchant, String params,
                                     String rnd, String payeeSurname, String templateId,
                                     String pfmCategory, List<String> crossServices) {
        super(URL, NetworkConnection.Method.POST, templateId, pfmCategory);
        appendParameter("from", from);
        appendParameter("amount", amount);
        appendParameter("merchant", merchant);
        appendParameter("params", params);
        appendParameter("rnd", rnd);
        appendParameter("payeeSurname", payeeSurname);
        if (crossServices != null) {
            for (String code : crossServices) {
                appendParameter("crossServices", code);
            }
        }
    }

    private CardToCardTransferRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CardToCardTransferRequest> CREATOR = new Parcelable.Creator<CardToCardTransferRequest>() {
        @Override
        public CardToCardTransferRequest createFromParcel(Parcel in) {
            return new CardToCardTransferRequest(in);
        }

        @Override
        public CardToCardTransferRequest[] newArray(int size) {
            return new CardToCardTransferRequest[size];
        }
    };
}
