/*
 * Fetches the closing-form data for one deposit. The deposit id is the only POST parameter, and no
 * bank id is sent. parse turns the object returned by ErrorHandler.processErrors into a
 * DepositCloseForm and stores it in a Bundle keyed by URL, the same constant that names the
 * endpoint. Only the base Request state crosses a Parcel, through CREATOR and the private
 * constructor.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.DepositCloseForm;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
*  <p/>
* Запрашивает с сервера информацию для формирования ответа при закрытии вклада.
*
*/
public class DepositCloseFormRequest extends Request {

    /**
     * Callers read the result with this key, so changing the endpoint also changes the bundle key.
     */
    public static final String URL = "json/depositCloseForm";
    public static final Parcelable.Creator<DepositCloseFormRequest> CREATOR = new Parcelable.Creator<DepositCloseFormRequest>() {

        @Override
        public DepositCloseFormRequest createFromParcel(Parcel source) {
            return new DepositCloseFormRequest(source);
        }

        @Override
        public DepositCloseFormRequest[] newArray(int size) {
            return new DepositCloseFormRequest[size];
        }
    };

    public DepositCloseFormRequest(long depositId) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("depositId", depositId);
    }

    @Override
    public Bundle parse(String responseAsString) throws JSONException, CustomRequestException {
        JSONObject response = ErrorHandler.processErrors(responseAsString);

        // If processErrors throws, no form is parsed or returned.
        DepositCloseForm depositCloseForm = DepositCloseForm.parse(response);

        Bundle bundle = new Bundle();
        bundle.putParcelable(URL, depositCloseForm);
        return bundle;
    }

    private DepositCloseFormRequest(Parcel source) {
        super(source);
    }

}
