/*
 * Requests the form for a free document type by its numeric id. The JSON answer is parsed into a
 * FreeDocForm and returned in a Bundle.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.forms.FreeDocForm;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class FreeDocFormRequest extends Request {

    private static final String URL = "json/getFreeDocForm";

    public FreeDocFormRequest(long freeDocId) {
        super(URL, NetworkConnection.Method.POST);
        // The id is sent under the name "typeId", not under a free-doc name.
        appendParameter("typeId", freeDocId);
    }

    @Override
    public Bundle parse(String data) throws JSONException, CustomRequestException {
        JSONObject jsonObject = ErrorHandler.processErrors(data);
        FreeDocForm order = FreeDocForm.parse(jsonObject);
        Bundle bundle = new Bundle();
        // This uses the same "saved_bundle_data" key as FormParamsRequest, so callers read both
        // results the same way.
        bundle.putParcelable("saved_bundle_data", order);
        return bundle;
    }

    /**
     * No own fields, so only the base state is restored.
     */
    private FreeDocFormRequest(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<FreeDocFormRequest> CREATOR =
            new Parcelable.Creator<FreeDocFormRequest>() {
                public FreeDocFormRequest createFromParcel(Parcel in) {
                    return new FreeDocFormRequest(in);
                }

                public FreeDocFormRequest[] newArray(int size) {
                    return new FreeDocFormRequest[size];
                }
            };
}
