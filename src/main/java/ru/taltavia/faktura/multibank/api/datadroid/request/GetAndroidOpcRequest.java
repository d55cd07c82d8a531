/*
 * Starts adding a card to Google Pay. The constructor sends card and app parameters and captures
 * the card's display details. preprocess then resolves the active wallet id and a stable hardware
 * id, aborting with a DataException and a Crashlytics record when either is empty. After the
 * exchange, parse turns the answer into CardTokenizationData and hands it to
 * AndroidPayApi.pushTokenizeRequest along with the captured details. The details are parcelled so
 * that a restored request still has them.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.tapandpay.AndroidPayApi;
import ru.taltavia.faktura.multibank.api.tapandpay.CardTokenizationData;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetAndroidOpcRequest extends Request {

    /**
     * This code is passed to getActiveWalletId, and preprocess compares the result against it. A
     * result equal to this code takes a separate early-return branch.
     */
    private static final String CREATE_WALLET_CODE = "create_wallet_code_faktura";

    public static final String URL = "json/getAndroidOpc";

    /**
     * The card details here are captured at construction only for the pushTokenizeRequest call in
     * parse. They are not sent as request parameters.
     */
    private String name;
    private String lastDigits;
    private int cardNetwork;
    private int tsp;

    public GetAndroidOpcRequest(Card card) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("cardId", card.getProductId());
        appendParameter("appId", AndroidPayApi.CLIENT_APP_ID);
        appendParameter("walletProvider", AndroidPayApi.WALLET_PROVIDER);
        appendParameter("needAddress", true);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("payType", "Google Pay");
        addActions(1);
        name = card.getName();
        // Only a four-digit tail of the card number is kept, taken with StringUtils.getLastDigits.
        lastDigits = StringUtils.getLastDigits(card.getNumber(), 4);
        cardNetwork = AndroidPayApi.getCardNetwork(card);
        tsp = AndroidPayApi.getTsp(card);
    }

    @Override
    public Bundle preprocess() throws DataException {
        String walletKey = AndroidPayApi.getActiveWalletId(CREATE_WALLET_CODE);

        // TextUtils.isEmpty covers both null and "". In that case the wallet problem is recorded,
        // and the request stops with error 1 before any wallet parameters are added.
        if (TextUtils.isEmpty(walletKey)) {
            FakturaApp.crashlytics.recordException(new RuntimeException("Empty walletID"));
            throw new DataException(R.string.add_to_android_pay_error_1);
        } else if (CREATE_WALLET_CODE.equals(walletKey)) {
            // A wallet id equal to the creation code returns an empty Bundle at once. The
            // hardware-id check, the two parameters below and addActions(0) are then skipped.
            return new Bundle();
        }

        String hardwareId = AndroidPayApi.getStableHardwareId();

        // This check runs only once a real wallet id has been obtained, and an empty id stops the
        // request with error 2.
        if (TextUtils.isEmpty(hardwareId)) {
            FakturaApp.crashlytics.recordException(new RuntimeException("Empty stableHardwareId"));
            throw new DataException(R.string.add_to_android_pay_error_2);
        }

        // These parameters and addActions(0) are added only on the full path, after both ids are
        // known to be non-empty.
        appendParameter("walletAccountId", walletKey);
        appendParameter("deviceId", hardwareId);
        addActions(0);
        return null;
    }

    @Override
    public Bundle parse(String data) throws JSONException,
            CustomRequestException, DataException {
        JSONObject json = ErrorHandler.processErrors(data);
        CardTokenizationData requestData = CardTokenizationData.parse(json);
        // Short-circuit evaluation means pushTokenizeRequest is called only when parsing returned
        // data. Both a null parse and a false push result end in error 3.
        if (requestData == null || !AndroidPayApi.pushTokenizeRequest(name, lastDigits, cardNetwork,
                tsp, requestData)) {
            FakturaApp.crashlytics.recordException(new RuntimeException("Can't parse answer"));
            throw new DataException(R.string.add_to_android_pay_error_3);
        }

        // On success nothing is returned to the caller, since the result is handed to
        // pushTokenizeRequest.
        return null;
    }

    private GetAndroidOpcRequest(Parcel parcel) {
        super(parcel);
        // The reads must follow the exact order of writeToParcel: name, lastDigits, cardNetwork,
        // then tsp.
        name = parcel.readString();
        lastDigits = parcel.readString();
        cardNetwork = parcel.readInt();
        tsp = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(lastDigits);
        dest.writeInt(cardNetwork);
        dest.writeInt(tsp);
    }

    public static final Parcelable.Creator<GetAndroidOpcRequest> CREATOR =
            new Parcelable.Creator<GetAndroidOpcRequest>() {
                @Override
                public GetAndroidOpcRequest createFromParcel(Parcel in) {
                    return new GetAndroidOpcRequest(in);
                }

                @Override
                public GetAndroidOpcRequest[] newArray(int size) {
                    return new GetAndroidOpcRequest[size];
                }
            };
}
