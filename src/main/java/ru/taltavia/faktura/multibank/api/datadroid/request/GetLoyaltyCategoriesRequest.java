package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.LoyaltyCategories;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Категории повышенного кэшбэка по карте в программе лояльности.
 */
public class GetLoyaltyCategoriesRequest extends Request {
    public static final String URL = "json/getLoyaltyCategories";

    public GetLoyaltyCategoriesRequest(long loyaltyId, String cardId) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("loyaltyId", loyaltyId);
        appendParameter("cardId", cardId);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        Bundle bundle = new Bundle();
        bundle.putParcelable(URL, LoyaltyCategories.parse(ErrorHandler.processErrors(response)));
        return bundle;
    }

    private GetLoyaltyCategoriesRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<GetLoyaltyCategoriesRequest> CREATOR = new Parcelable.Creator<GetLoyaltyCategoriesRequest>() {
        @Override
        public GetLoyaltyCategoriesRequest createFromParcel(Parcel in) {
            return new GetLoyaltyCategoriesRequest(in);
        }

        @Override
        public GetLoyaltyCategoriesRequest[] newArray(int size) {
            return new GetLoyaltyCategoriesRequest[size];
        }
    };
}
