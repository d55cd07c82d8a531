/*
 * Loads a form for the selected bank that holds a phone number, a default account and a list of
 * accounts. parse copies these into a Bundle and reuses the JSON field names as Bundle keys.
 * Callers read the values back with the PHONE_NUMBER, ACC_DEFAULT and LIST_ACC constants.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetFpsSettingsFormRequest extends Request {
    public static final String URL = "json/fpsSetDefBankForm";
    /**
     * Each of these three names is both the JSON field read from the response and the Bundle key
     * written in parse. Renaming one changes both sides.
     */
    public static final String PHONE_NUMBER = "phoneNumber";
    public static final String ACC_DEFAULT = "accDefault";
    public static final String LIST_ACC = "listAcc";

    public static final Parcelable.Creator<GetFpsSettingsFormRequest> CREATOR = new Parcelable.Creator<GetFpsSettingsFormRequest>() {
        @Override
        public GetFpsSettingsFormRequest createFromParcel(Parcel in) {
            return new GetFpsSettingsFormRequest(in);
        }

        @Override
        public GetFpsSettingsFormRequest[] newArray(int size) {
            return new GetFpsSettingsFormRequest[size];
        }
    };

    /**
     * Only the bank id is sent, taken from the selection at construction time. The form contents
     * come entirely from the response.
     */
    public GetFpsSettingsFormRequest() {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
    }

    private GetFpsSettingsFormRequest(Parcel in) {
        super(in);
    }

    @Override
    public Bundle parse(String jsonString) throws JSONException, CustomRequestException {

        JSONObject root = ErrorHandler.processErrors(jsonString);
        Bundle b = new Bundle();
        b.putString(PHONE_NUMBER, JsonParser.getNullableString(root, PHONE_NUMBER));
        b.putString(ACC_DEFAULT, JsonParser.getNullableString(root, ACC_DEFAULT));
        // A null root or a missing listAcc array yields an empty list, so LIST_ACC is always
        // present in the Bundle and never null.
        JSONArray array = root == null ? null : root.optJSONArray(LIST_ACC);
        final int length = array == null ? 0 : array.length();
        ArrayList<String> list = new ArrayList<>(length);
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                // Entries are read by position, so the list keeps the server's order and length,
                // one string per array element.
                list.add(array.optString(i));
            }
        }
        b.putStringArrayList(LIST_ACC, list);
        return b;
    }
}
