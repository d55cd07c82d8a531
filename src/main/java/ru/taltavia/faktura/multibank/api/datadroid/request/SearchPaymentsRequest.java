package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.SearchPaymentsResult;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Поиск платежей (шаблонов и услуг) по строке; к результату добавляются подходящие контакты.
 */
public class SearchPaymentsRequest extends Request {
    public static final String URL = "json/searchPayments";
    private static final String SEARCH_STRING = "searchString";

    public SearchPaymentsRequest(String searchString) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter(SEARCH_STRING, searchString);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        SearchPaymentsResult result = new SearchPaymentsResult(getParameterValue(SEARCH_STRING));
        result.parse(ErrorHandler.processErrors(response));
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.ftc.faktura.extra.PaymentsResponse", result);
        return bundle;
    }

    private SearchPaymentsRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SearchPaymentsRequest> CREATOR = new Parcelable.Creator<SearchPaymentsRequest>() {
        @Override
        public SearchPaymentsRequest createFromParcel(Parcel in) {
            return new SearchPaymentsRequest(in);
        }

        @Override
        public SearchPaymentsRequest[] newArray(int size) {
            return new SearchPaymentsRequest[size];
        }
    };
}
