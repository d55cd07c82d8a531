/*
 * Sends add, edit and delete actions for a phone auto-payment. The action is chosen by the factory
 * used and by whether an id is present.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.forms.FieldToServer;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class PhoneAutoPayRequest extends Request {
    public static final String URL = "json/phoneAutoPay";

    public static PhoneAutoPayRequest delete(long id) {
        // Delete sends only the id and the action name.
        return new PhoneAutoPayRequest(id, "DELETE");
    }

    public static PhoneAutoPayRequest edit(String phoneNumber, String serviceCode,
                                           Long phoneAutoPayId, List<FieldToServer> fields) {
        PhoneAutoPayRequest request = new PhoneAutoPayRequest(phoneAutoPayId,
                phoneAutoPayId == null ? "ADD" : "EDIT");
        request.appendParameter("phoneNumber", phoneNumber);
        request.appendParameter("serviceId", serviceCode);
        // Each form field is sent under its own request key. fields must not be null, or the loop
        // throws NullPointerException.
        for (FieldToServer field : fields) {
            request.appendParameter(field.getReqKey(), field.getValue());
        }
        return request;
    }

    private PhoneAutoPayRequest(Long phoneAutoPayId, String action) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("phoneAutoPayId", phoneAutoPayId);
        appendParameter("action", action);
    }

    @Override
    public Bundle parse(String content) throws JSONException, CustomRequestException {
        // The call is made only for its error checking. The returned Bundle is null, so callers
        // cannot read data from it.
        ErrorHandler.processErrors(content);
        return null;
    }

    private PhoneAutoPayRequest(Parcel in) {
        // No fields of its own to restore.
        super(in);
    }

    public static final Parcelable.Creator<PhoneAutoPayRequest> CREATOR
            = new Parcelable.Creator<PhoneAutoPayRequest>() {
        @Override
        public PhoneAutoPayRequest createFromParcel(Parcel in) {
            return new PhoneAutoPayRequest(in);
        }

        @Override
        public PhoneAutoPayRequest[] newArray(int size) {
            return new PhoneAutoPayRequest[size];
        }
    };
}
