/*
 * Searches for services at a postal address by sending city, street, house and flat to
 * json/getServicesByAddress. It returns the parsed FoundServiceList in a Bundle keyed by the URL
 * constant. No fields beyond the base Request state are parceled.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.FoundServiceList;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetServicesByAddressRequest extends Request {
    public static final String URL = "json/getServicesByAddress";
    public static final Parcelable.Creator<GetServicesByAddressRequest> CREATOR = new Parcelable.Creator<GetServicesByAddressRequest>() {
        @Override
        public GetServicesByAddressRequest createFromParcel(final Parcel parcel) {
            return new GetServicesByAddressRequest(parcel);
        }

        @Override
        public GetServicesByAddressRequest[] newArray(final int size) {
            return new GetServicesByAddressRequest[size];
        }
    };

    public GetServicesByAddressRequest(String city,
                                       String street,
                                       String house,
                                       String apartment) {
        super(URL, NetworkConnection.Method.POST);

        appendParameter("city", city);
        appendParameter("street", street);
        appendParameter("house", house);
        // The apartment argument is sent under the parameter name flat.
        appendParameter("flat", apartment);
        // The bank id is added only when the selected bank's settings enable getSearchAddressXmb.
        // Otherwise the search is sent without a bank.
        if(BanksHelper.getSelectedBankSettings().getSearchAddressXmb()) {
            appendParameter("bankId", BanksHelper.getSelectedBankId());
        }
    }

    @Override
    public Bundle parse(final String json) throws JSONException, CustomRequestException {
        final JSONObject jSon = ErrorHandler.processErrors(json);

        final Bundle result = new Bundle();
        // The Bundle holds whatever FoundServiceList.parse returns, so if it returns null, callers
        // reading the URL key get null.
        FoundServiceList list = FoundServiceList.parse(jSon);
        result.putParcelable(URL, list);
        return result;
    }


    private GetServicesByAddressRequest(Parcel in) {
        super(in);
    }
}
