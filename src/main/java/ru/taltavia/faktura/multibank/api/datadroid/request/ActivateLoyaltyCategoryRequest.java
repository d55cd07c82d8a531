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
 * Выбор категории повышенного кэшбэка; в ответе - обновленный список категорий.
 */
public class ActivateLoyaltyCategoryRequest extends Request {
    public static final String URL = "json/activateLoyaltyCategory";

    public ActivateLoyaltyCategoryRequest(long loyaltyId, String cardId, String categoryId) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("loyaltyId", loyaltyId);
        appendParameter("cardId", cardId);
        appendParameter("categoryId", categoryId);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        Bundle bundle = new Bundle();
        bundle.putParcelable(URL, LoyaltyCategories.parse(ErrorHandler.processErrors(response)));
        return bundle;
    }

    private ActivateLoyaltyCategoryRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ActivateLoyaltyCategoryRequest> CREATOR = new Parcelable.Creator<ActivateLoyaltyCategoryRequest>() {
        @Override
        public ActivateLoyaltyCategoryRequest createFromParcel(Parcel in) {
            return new ActivateLoyaltyCategoryRequest(in);
        }

        @Override
        public ActivateLoyaltyCategoryRequest[] newArray(int size) {
            return new ActivateLoyaltyCategoryRequest[size];
        }
    };
}
