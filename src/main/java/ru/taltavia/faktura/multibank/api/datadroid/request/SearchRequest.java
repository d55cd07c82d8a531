package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Поиск на сервере значений для полей форм по введенной строке: банков, КБК, ОКТМО, адресов,
 * стран и городов, реквизитов банков для валютных платежей.
 * Ответ - список {@link SelectItem} (вид элементов задается типом, см. SelectItem.parseArray).
 */
public class SearchRequest extends Request {
    private static final String RESULT = "extra.result";
    private static final String SEARCH_STRING = "searchString";
    private static final String FIND_BANK = "json/findBank";

    private String itemsType;

    public static SearchRequest getBanksLikeString(String search) {
        return new SearchRequest("json/getBanksLikeString", search, RESULT);
    }

    public static SearchRequest findKbk104(String search) {
        return new SearchRequest("json/findKbk104", search, null);
    }

    public static SearchRequest findOktmo105(String search) {
        return new SearchRequest("json/findOktmo105", search, null);
    }

    public static SearchRequest getAvailableAddressValues(String city, String search) {
        SearchRequest request = new SearchRequest("json/getAvailableAddressValues", search, null);
        request.appendParameter("city", city);
        return request;
    }

    public static SearchRequest getAvailableAddressXMBValues(String city, String street, String house, String search) {
        SearchRequest request = new SearchRequest("json/getAvailableAddressXMBValues", search, null);
        request.appendParameter("city", city);
        request.appendParameter("street", street);
        request.appendParameter("house", house);
        return request;
    }

    public static SearchRequest getDpCountryAndCity(String countryCode, String search) {
        SearchRequest request = new SearchRequest("json/getDpCountryAndCity", search, "json/getDpCountryAndCity");
        request.appendParameter("countryCode", countryCode);
        return request;
    }

    public static SearchRequest findCurrencyCountry(String search) {
        return new SearchRequest("json/findCountry", search, null);
    }

    public static SearchRequest findCurrencyBank(String search) {
        return new SearchRequest(FIND_BANK, search, FIND_BANK);
    }

    public static SearchRequest findCurrencyBicOrSwift(String search) {
        SearchRequest request = new SearchRequest(FIND_BANK, search, "bicOrSwift");
        request.appendParameter("byBicOrSwift", true);
        return request;
    }

    private SearchRequest(String url, String search, String itemsType) {
        super(url, NetworkConnection.Method.POST);
        this.itemsType = itemsType;
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter(SEARCH_STRING, search);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(RESULT,
                SelectItem.parseArray(ErrorHandler.processErrors(response), "items", itemsType));
        bundle.putString("extra.resultString", getParameterValue(SEARCH_STRING));
        return bundle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(itemsType);
    }

    private SearchRequest(Parcel in) {
        super(in);
        itemsType = in.readString();
    }

    public static final Parcelable.Creator<SearchRequest> CREATOR = new Parcelable.Creator<SearchRequest>() {
        @Override
        public SearchRequest createFromParcel(Parcel in) {
            return new SearchRequest(in);
        }

        @Override
        public SearchRequest[] newArray(int size) {
            return new SearchRequest[size];
        }
    };
}
