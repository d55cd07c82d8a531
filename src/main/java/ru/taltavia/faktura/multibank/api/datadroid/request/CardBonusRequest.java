/*
 * Builds POST requests for two loyalty-bonus operations, validating a card and transferring an
 * amount between cards, and turns the server reply into a Bundle. Every request gets locale and
 * app version parameters at construction, and the factories add the operation's own parameters and
 * set isUrlValidator. parse reads that flag to pick the result: a BonusCardValidate under
 * URL_VALIDATOR, or a message under MESSAGE_TRANSFER. The flag is parceled after the superclass
 * state so it survives passing between components.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.BonusCardValidate;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.utils.CoreApp;

/**
 * Запрос по бонусам карт
 */
public class CardBonusRequest extends Request {
    public static final String MESSAGE_TRANSFER = "message";
    public static final String URL_VALIDATOR = "json/getLoyaltyBonusValidator";
    public static final String URL_VALID = "urlValid";

    private static final String URL_TRANSFER = "json/loyaltyBonusTransfer";
    /**
     * Selects parse's branch and is the only field this class adds to the Parcel.
     */
    private boolean isUrlValidator = false;

    protected CardBonusRequest(String url) {
        super(url, NetworkConnection.Method.POST);
        appendParameter("locale", getLocale());
        appendParameter("appver", CoreApp.getVersionName());
    }

    public static CardBonusRequest getValidator(String ownerId) {
        CardBonusRequest request = new CardBonusRequest(URL_VALIDATOR);
        request.isUrlValidator = true;
        request.appendParameter("cardId", ownerId);
        return request;
    }

    public static CardBonusRequest getTransferRequest(String amount, String toId, String fromId) {
        CardBonusRequest request = new CardBonusRequest(URL_TRANSFER);
        request.isUrlValidator = false;
        request.appendParameter("amount", amount);
        request.appendParameter("lastParamName", "amount");
        request.appendParameter("toCardId", toId);
        request.appendParameter("fromCardId", fromId);
        return request;
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        // Errors are processed before any Bundle is built; the transfer branch later re-reads the
        // raw response string rather than this JSON.
        JSONObject json = ErrorHandler.processErrors(response);
        Bundle data = new Bundle();
        // Tells the receiver which key holds the result without knowing which factory made the
        // request.
        data.putBoolean(URL_VALID, isUrlValidator);
        if (isUrlValidator) {
            data.putParcelable(URL_VALIDATOR, BonusCardValidate.parse(json));
        } else {
            data.putString(MESSAGE_TRANSFER, ErrorHandler.getMessage(response));
        }
        return data;
    }

    private CardBonusRequest(Parcel in) {
        super(in);
        // Read order must mirror writeToParcel: superclass fields first, then one byte where 1
        // means validator.
        isUrlValidator = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (isUrlValidator ? 1 : 0));
    }

    /**
     * Android rebuilds parceled requests through this CREATOR, which uses the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<CardBonusRequest> CREATOR = new Parcelable.Creator<CardBonusRequest>() {
        @Override
        public CardBonusRequest createFromParcel(Parcel source) {
            return new CardBonusRequest(source);
        }

        @Override
        public CardBonusRequest[] newArray(int size) {
            return new CardBonusRequest[size];
        }
    };

}
