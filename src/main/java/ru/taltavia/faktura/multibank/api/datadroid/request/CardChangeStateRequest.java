/*
 * Covers card blocking and unblocking in four calls: listing lock reasons, listing unlock
 * conditions, locking and unlocking. Each factory picks an endpoint, which the request keeps in
 * addURL as well as passing it to the superclass. parse switches on that exact string to decide
 * whether to build a list of CardState objects or to return the server's message text.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.CardState;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * (Блокировка/разблокировка) запрос по картам.
 *
 */
public class CardChangeStateRequest extends Request {
    /**
     * Bundle key shared by every result, whether it is a CardState list or a message string.
     */
    public final static String BUNDLE = "data";
    private final static String URL_LOCK_STATES = "json/getCardStatesMap";
    private final static String URL_UNLOCK_STATES = "json/getUnlockCardStates";
    private final static String URL_LOCK = "json/lockCard";
    private final static String URL_UNLOCK = "json/unlockCard";

    /**
     * GET LOCK. Получение списка условий причины блокировки
     *
     * @param accountId   из Account
     * @param eventClass  из Account
     * @return Request
     */
    public static Request getLockStatesMap(long accountId, String eventClass) {
        Request request = new CardChangeStateRequest(URL_LOCK_STATES);
        request.appendParameter("accountId", accountId + "");
        request.appendParameter("auxInfoCode", eventClass);
        return request;
    }

    /**
     * GET UNLOCK. Получение списка условий разблокировки
     *
     * @param accountWithCard счета с картами
     * @return Request
     */
    public static Request getUnlockStatesMap(String accountWithCard) {
        Request request = new CardChangeStateRequest(URL_UNLOCK_STATES);
        request.appendParameter("accountWithCard", accountWithCard);
        return request;
    }

    /**
     * POST LOCK. Блокировка карт.
     *
     * @param accountId   из Account
     * @param eventClass  из Account
     * @param stateId     из списка условий причины блокировки
     * @return Request
     */
    public static Request lock(long accountId, String eventClass, String stateId) {
        Request request = new CardChangeStateRequest(URL_LOCK);
        request.appendParameter("accountId", accountId);
        request.appendParameter("auxInfoCode", eventClass);
        request.appendParameter("cardStateId", stateId);
        return request;
    }

    /**
     * POST UNLOCK. Разблокировка карты.
     *
     * @param accountWithCard счета с картами
     * @param stateId         из списка условий разблокировки
     * @return Request
     */
    public static Request unlock(String accountWithCard, String stateId) {
        Request request = new CardChangeStateRequest(URL_UNLOCK);
        request.appendParameter("accountWithCard", accountWithCard);
        request.appendParameter("cardStateId", stateId);
        return request;
    }

    /**
     * Exact endpoint string kept for parse. It is compared for equality, unlike the contains
     * checks on getUrl() used by the other requests here.
     */
    private String addURL;

    private CardChangeStateRequest(String addURL) {
        super(addURL, NetworkConnection.Method.POST);
        this.addURL = addURL;
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        boolean dataLoaded = false;
        // A null addURL has to be caught before the switch, because switching on a null String
        // throws NullPointerException.
        if (TextUtils.isEmpty(addURL)) {
            dataLoaded = false;
        } else {
            // Only the four known endpoints are handled. Anything else falls through to the plain
            // error check at the end.
            switch (addURL) {
                case URL_LOCK_STATES:
                case URL_UNLOCK_STATES:
                case URL_LOCK:
                case URL_UNLOCK:
                    dataLoaded = true;
                    break;
                default:
                    dataLoaded = false;
            }
        }
        if (dataLoaded) {
            switch (this.addURL) {
                case URL_LOCK_STATES:
                case URL_UNLOCK_STATES:
                    JSONObject json = ErrorHandler.processErrors(response);
                    // A missing response object or "cardStates" array yields an empty list, and
                    // null entries from CardState.parse are skipped.
                    JSONArray jsonArray = (json == null ? null : json.optJSONArray("cardStates"));
                    int jSize = (jsonArray == null ? 0 : jsonArray.length());
                    ArrayList<CardState> list = new ArrayList<>(jSize);
                    for (int i = 0; i < jSize; i++) {
                        CardState cardsData = CardState.parse(jsonArray.optJSONObject(i));
                        if (cardsData != null) {
                            list.add(cardsData);
                        }
                    }
                    Bundle data = new Bundle();
                    data.putParcelableArrayList(BUNDLE, list);
                    return data;
                case URL_LOCK:
                case URL_UNLOCK:
                    // Lock and unlock return only the server's message, read by
                    // ErrorHandler.getMessage; processErrors is not called on this path.
                    String res = ErrorHandler.getMessage(response);
                    data = new Bundle();
                    data.putString(BUNDLE, res);
                    return data;
            }
        }
        // For an unknown endpoint the response is still checked for errors, and null is returned
        // instead of a bundle.
        ErrorHandler.processErrors(response);
        return null;
    }

    private CardChangeStateRequest(Parcel in) {
        super(in);
        // Read after super(in) to match writeToParcel, which writes addURL after the superclass
        // data. Changing either order would misread the parcel.
        this.addURL = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.addURL);
    }

    public static final Parcelable.Creator<CardChangeStateRequest> CREATOR = new Parcelable.Creator<CardChangeStateRequest>() {
        @Override
        public CardChangeStateRequest createFromParcel(Parcel source) {
            return new CardChangeStateRequest(source);
        }

        @Override
        public CardChangeStateRequest[] newArray(int size) {
            return new CardChangeStateRequest[size];
        }
    };
}
