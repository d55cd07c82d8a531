/*
 * Fetches the form for automatic top-up of a phone number at the selected bank, and returns the
 * parsed form together with the agreement text.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.PhoneAutoPayForm;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class PhoneAutoPayFormRequest extends Request {
    public static final String URL = "json/getPhoneAutoPayForm";
    public static final String AGREEMENT_TEXT = "agreementText";

    public PhoneAutoPayFormRequest(String phoneNumber, String serviceCode, Long phoneAutoPayId) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("phoneNumber", phoneNumber);
        // The service code is sent under the key serviceId.
        appendParameter("serviceId", serviceCode);
        appendParameter("phoneAutoPayId", phoneAutoPayId);
    }

    @Override
    public Bundle parse(String content) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(content);
        PhoneAutoPayForm form = PhoneAutoPayForm.parse(json);
        Bundle b = new Bundle();
        // The form is stored under the URL constant itself, so callers read it back with
        // PhoneAutoPayFormRequest.URL as the key.
        b.putParcelable(URL, form);
        // The agreement is read through getNullableString, and the result is kept under
        // AGREEMENT_TEXT rather than the JSON key "agreement".
        b.putString(AGREEMENT_TEXT, JsonParser.getNullableString(json, "agreement"));
        return b;
    }

    private PhoneAutoPayFormRequest(Parcel in) {
        // Adds no fields of its own; all parameters live in the base request.
        super(in);
    }

    public static final Parcelable.Creator<PhoneAutoPayFormRequest> CREATOR
            = new Parcelable.Creator<PhoneAutoPayFormRequest>() {
        @Override
        public PhoneAutoPayFormRequest createFromParcel(Parcel in) {
            return new PhoneAutoPayFormRequest(in);
        }

        @Override
        public PhoneAutoPayFormRequest[] newArray(int size) {
            return new PhoneAutoPayFormRequest[size];
        }
    };
}
