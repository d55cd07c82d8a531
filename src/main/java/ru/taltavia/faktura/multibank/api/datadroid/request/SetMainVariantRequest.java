/*
 * Tells the server which variant is the main one for an item of the selected bank, and returns no
 * data. The constructor always sends bankId and leaves out empty arguments; parse only runs
 * ErrorHandler.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class SetMainVariantRequest extends Request {

    public static final String URL = "json/setMainVariant";

    public SetMainVariantRequest(Long id, Long variantId) {
        super(URL, NetworkConnection.Method.POST);

        appendParameter("bankId", BanksHelper.getSelectedBankId());

        // An id of null or 0 counts as absent and is not sent; for example, new
        // SetMainVariantRequest(0L, 5L) sends only bankId and variantId=5.
        if (id != null && id.longValue() != 0) {
            appendParameter("id", id);
        }

        // Unlike id, a variantId of 0 is still sent; only null is left out.
        if (variantId != null && variantId != null) {
            appendParameter("variantId", variantId);
        }
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(response);
        // Returns null, so callers get no Bundle to read.
        return null;
    }

    private SetMainVariantRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SetMainVariantRequest> CREATOR = new Parcelable.Creator<SetMainVariantRequest>() {

        @Override
        public SetMainVariantRequest createFromParcel(Parcel in) {
            return new SetMainVariantRequest(in);
        }

        @Override
        public SetMainVariantRequest[] newArray(int size) {
            return new SetMainVariantRequest[size];
        }
    };
}
