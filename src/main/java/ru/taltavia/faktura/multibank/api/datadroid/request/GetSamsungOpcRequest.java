/*
 * Asks the server for tokenization data for a card of the selected bank and, when an OPC value
 * comes back, adds the card through SamsungPayApi.addCard. The constructor sends the card and
 * wallet identifiers. It also keeps the card type, tokenization provider and last four PAN digits
 * as fields, because addCard needs them after the response arrives. Those three fields are
 * parceled so a rebuilt request can still finish the add.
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
import ru.taltavia.faktura.multibank.api.tapandpay.SamsungPayApi;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetSamsungOpcRequest extends Request {
    private static final String URL = "json/getAndroidOpc";
    public static final Parcelable.Creator<GetSamsungOpcRequest> CREATOR = new Parcelable.Creator<GetSamsungOpcRequest>() {
        @Override
        public GetSamsungOpcRequest createFromParcel(final Parcel parcel) {
            return new GetSamsungOpcRequest(parcel);
        }

        @Override
        public GetSamsungOpcRequest[] newArray(final int size) {
            return new GetSamsungOpcRequest[size];
        }
    };

    private String cardType;
    private String tokenizationProvider;
    private String fPan;

    public GetSamsungOpcRequest(Card card, String walletAccountId, String deviceId) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("cardId", card.getProductId());
        appendParameter("appId", AndroidPayApi.CLIENT_APP_ID);
        appendParameter("walletProvider", SamsungPayApi.WALLET_PROVIDER);
        appendParameter("walletAccountId", walletAccountId);
        appendParameter("deviceId", deviceId);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("payType", "Samsung Pay");

        // These fields are not sent to the server; they only hold the data that parse passes to
        // addCard.
        cardType = "PAYMENT";
        tokenizationProvider = SamsungPayApi.getCardTokenizationProvider(card);
        fPan = card.getLast4Pan();
    }

    @Override
    public Bundle parse(final String json) throws JSONException, CustomRequestException, DataException {
        final JSONObject jSon = ErrorHandler.processErrors(json);
        final CardTokenizationData data = CardTokenizationData.parse(jSon);
        // An OPC that is null or empty is treated the same as a missing response.
        if (data != null && !TextUtils.isEmpty(data.getOpc())) {
            SamsungPayApi.addCard(cardType, tokenizationProvider, fPan, data.getOpc());
            return null;
        }
        // Every case without a usable OPC, including one where CardTokenizationData.parse returns
        // null, ends in a DataException carrying the add_to_samsung_pay_error string resource.
        throw new DataException(R.string.add_to_samsung_pay_error);
    }

    private GetSamsungOpcRequest(Parcel in) {
        super(in);
        // The fields are read in the same order writeToParcel writes them: card type, then
        // provider, then PAN digits.
        cardType = in.readString();
        tokenizationProvider = in.readString();
        fPan = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(cardType);
        dest.writeString(tokenizationProvider);
        dest.writeString(fPan);
    }


}
