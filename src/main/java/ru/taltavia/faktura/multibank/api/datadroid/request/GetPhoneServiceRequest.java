/*
 * Sends one of two POST calls about phone services for the selected bank. The list variant returns
 * every parseable CityService under LIST_URL, and the operator variant looks up the service for a
 * phone number and returns only its id. Both go through the private constructor, via getList or
 * getOperator. parse picks its branch from the request URL, so the choice survives parceling
 * without an extra field. GetOperatorListener passes the outcome to a child view of a
 * FormFragment, chosen by control id.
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
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverViewRequestListener;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.CityService;
import ru.taltavia.faktura.multibank.ui.fragment.FormFragment;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetPhoneServiceRequest extends Request {
    public static final String LIST_URL = "json/getPhoneServiceList";
    private static final String OPERATOR_URL = "json/getPhoneService";
    public static final Parcelable.Creator<GetPhoneServiceRequest> CREATOR = new Parcelable.Creator<GetPhoneServiceRequest>() {
        @Override
        public GetPhoneServiceRequest createFromParcel(final Parcel parcel) {
            return new GetPhoneServiceRequest(parcel);
        }

        @Override
        public GetPhoneServiceRequest[] newArray(final int size) {
            return new GetPhoneServiceRequest[size];
        }
    };

    public static GetPhoneServiceRequest getList() {
        return new GetPhoneServiceRequest(LIST_URL, null);
    }

    public static GetPhoneServiceRequest getOperator(String phoneNumber) {
        return new GetPhoneServiceRequest(OPERATOR_URL, phoneNumber);
    }

    private GetPhoneServiceRequest(String url, String phoneNumber) {
        super(url, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        // For getList the phone number is null; what appendParameter does with a null value is
        // decided in Request.
        appendParameter("phoneNumber", phoneNumber);
    }

    @Override
    public Bundle parse(final String response) throws JSONException, CustomRequestException {
        final JSONObject jSon = ErrorHandler.processErrors(response);

        final Bundle result = new Bundle();
        // The branch is chosen by a substring match on the URL: "json/getPhoneService" does not
        // contain "json/getPhoneServiceList", so operator requests reach the else branch while
        // list requests match.
        if (getUrl().contains(LIST_URL)) {
            final JSONArray jServices = jSon == null ? null : jSon.optJSONArray("serviceList");
            int count = jServices == null ? 0 : jServices.length();
            ArrayList<Parcelable> cityServiceList = new ArrayList<>(count);
            for (int i = 0; i < count; ++i) {
                JSONObject jService = jServices.optJSONObject(i);
                CityService cityService = CityService.parse(jService);
                // Entries that CityService.parse rejects are dropped, so the list may be shorter
                // than serviceList. A missing array gives an empty list, not null.
                if (cityService != null) {
                    cityServiceList.add(cityService);
                }
            }
            result.putParcelableArrayList(LIST_URL, cityServiceList);
        } else {
            final JSONObject jService = jSon == null ? null : jSon.optJSONObject("service");
            final CityService cityService = CityService.parse(jService);
            String serviceId = cityService != null ? cityService.getId() : null;
            // When the response has no parseable service, a null id is stored, so the caller finds
            // the key with a null value.
            result.putString("saved_bundle_data", serviceId);
        }
        return result;
    }


    private GetPhoneServiceRequest(Parcel in) {
        super(in);
    }

    public static class GetOperatorListener extends OverViewRequestListener<FormFragment> {
        int controlId;
        public GetOperatorListener(final FormFragment fragment, int controlId) {
            super(fragment);
            this.controlId = controlId;
        }


        @Override
        protected IView getView() {
            return (IView) fragment.getChildById(controlId);
        }

    }
}
