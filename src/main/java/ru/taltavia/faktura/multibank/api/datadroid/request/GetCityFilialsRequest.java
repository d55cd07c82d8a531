/*
 * Fetches the bank branches in a city for one of three sections: card delivery, credit card
 * delivery or cash. A static factory picks the section string before the private constructor adds
 * bankId, city and section as POST parameters. parse turns the "fillials" array into a list of
 * FilialOffice stored under URL. The nested GetDepartmentsListener reads that same key and hands
 * the list to the SelectDepartmentControl with the given id in a FormFragment.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.model.FilialOffice;
import ru.taltavia.faktura.multibank.model.forms.SelectDepartmentControl;
import ru.taltavia.faktura.multibank.ui.fragment.FormFragment;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetCityFilialsRequest extends Request {
    public static final String URL = "json/getCityFilials";

    public static GetCityFilialsRequest forCardDelivery(long bankId, String city) {
        return new GetCityFilialsRequest(bankId, city, "CARD_ISSUE");
    }

    public static GetCityFilialsRequest forCreditCardDelivery(long bankId, String city) {
        return new GetCityFilialsRequest(bankId, city, "CREDIT_APPLICATION");
    }

    public static GetCityFilialsRequest forCash(long bankId, String city) {
        return new GetCityFilialsRequest(bankId, city, "FREE_DOC");
    }

    /**
     * The constructor is private, so callers must go through a factory and the section is always
     * one of "CARD_ISSUE", "CREDIT_APPLICATION" or "FREE_DOC".
     */
    private GetCityFilialsRequest(long bankId, String city, String section) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", bankId);
        appendParameter("city", city);
        appendParameter("section", section);
    }


    @Override
    public Bundle parse(String input) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(input);
        // The JSON key is "fillials" exactly as written; any other key in the reply leaves the
        // list empty.
        JSONArray filials = json == null ? null : json.optJSONArray("fillials");
        final int length = filials == null ? 0 : filials.length();
        ArrayList<FilialOffice> result = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            JSONObject filial = filials.optJSONObject(i);
            // A non-object element reaches FilialOffice.parse as null; any null result is dropped,
            // so the list may be shorter than the array.
            FilialOffice filialOffice = FilialOffice.parse(filial);
            if (filialOffice != null) {
                result.add(filialOffice);
            }
        }

        Bundle bundle = new Bundle();
        // The listener below reads the list with this same URL key.
        bundle.putParcelableArrayList(URL, result);
        return bundle;
    }

    public static final Parcelable.Creator<GetCityFilialsRequest> CREATOR = new Parcelable.Creator<GetCityFilialsRequest>() {
        public GetCityFilialsRequest createFromParcel(Parcel in) {
            return new GetCityFilialsRequest(in);
        }

        public GetCityFilialsRequest[] newArray(int size) {
            return new GetCityFilialsRequest[size];
        }
    };

    private GetCityFilialsRequest(Parcel in) {
        super(in);
    }

    /**
     * Result listener that fills a department selector on a form once the branch list arrives.
     */
    public static class GetDepartmentsListener extends OverContentRequestListener<FormFragment> {
        /**
         * Id of the form control that should receive the branch list, looked up again each time a
         * result arrives.
         */
        int controlId;

        public GetDepartmentsListener(FormFragment fragment, int controlId) {
            super(fragment);
            this.controlId = controlId;
        }

        @Override
        public void setBundle(Bundle bundle) {
            // The control is found through the fragment when the result arrives rather than kept
            // from construction.
            View control = fragment.getChildById(controlId);
            // instanceof is also false for null, so a missing control or a control of another type
            // leaves the form unchanged.
            if ((control instanceof SelectDepartmentControl)) {
                ArrayList<FilialOffice> departments = bundle.getParcelableArrayList(URL);
                ((SelectDepartmentControl) control).setDepartments(departments);
            }
        }
    }
}
