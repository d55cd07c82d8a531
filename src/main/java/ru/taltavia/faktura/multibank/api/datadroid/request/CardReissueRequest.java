/*
 * Requests the card reissue form, with its reasons and offices, and submits a reissue application.
 * Both go through one constructor that adds the selected bankId and sends the card description as
 * "product". The form call yields a CardReissueForm under FORM_URL, and the submission yields an
 * empty bundle once errors are processed.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.CardReissueForm;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Заявка на перевыпуск пластиковой карты.
 */
public class CardReissueRequest extends Request {
    public static final String FORM_URL = "json/cardReissueForm";
    private static final String ACTION_URL = "json/sendCardReissueApplication";

    /**
     * Получение списка причин и офисов перевыпуска карты
     *
     * @param description из Account
     * @return Request
     */
    public static CardReissueRequest requestForm(String description) {
        return new CardReissueRequest(FORM_URL, description);
    }

    /**
     * Отправка заявления на выпуск (параметры из списка)
     *
     * @param description   описание карты из Account
     * @param reasonId      идентификатор причины
     * @param remarks       текст
     * @param office        идентификатор отделения
     * @param cardStateId   идентификатор действия блокировки карты
     * @return Request
     */
    public static CardReissueRequest action(String description, String reasonId, String remarks, String office, String cardStateId) {
        CardReissueRequest request = new CardReissueRequest(ACTION_URL, description);
        // Parameter names differ from the arguments. The free-text remarks go out as "description"
        // and cardStateId as "abilityBlockCard", while the card's own description has already been
        // sent as "product".
        request.appendParameter("reasonId", reasonId);
        request.appendParameter("description", remarks);
        request.appendParameter("officeId", office);
        request.appendParameter("abilityBlockCard", cardStateId);
        return request;
    }


    private CardReissueRequest(String url, String description) {
        super(url, NetworkConnection.Method.POST);
        // The bank id is read at construction, so it is the bank that was selected when the
        // request was built.
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("product", description);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(response);
        Bundle data = new Bundle();
        String url = getUrl();
        // Checked with contains on getUrl(). ACTION_URL responses skip this branch, so their
        // bundle stays empty.
        if (url.contains(FORM_URL)) {
            data.putParcelable(FORM_URL, CardReissueForm.parse(json));
        }
        return data;
    }

    /**
     * Restores state through the superclass only, because this class declares no fields of its
     * own.
     */
    private CardReissueRequest(Parcel in) {
        super(in);
    }

    /**
     * Required by Parcelable so the request can be rebuilt from a Parcel.
     */
    public static final Parcelable.Creator<CardReissueRequest> CREATOR = new Parcelable.Creator<CardReissueRequest>() {
        @Override
        public CardReissueRequest createFromParcel(Parcel source) {
            return new CardReissueRequest(source);
        }

        @Override
        public CardReissueRequest[] newArray(int size) {
            return new CardReissueRequest[size];
        }
    };
}
