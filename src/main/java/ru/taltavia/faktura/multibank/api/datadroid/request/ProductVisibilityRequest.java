package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Скрывает продукт или снова показывает скрытый. Вместе с продуктом может поменяться видимость
 * родительского продукта (например, счета карты) - его id приходит в ответе.
 */
public class ProductVisibilityRequest extends Request {
    public static final String URL = "json/setProductVisibility";

    /**
     * @param hidden продукт сейчас скрыт (значит, его надо показать)
     */
    public ProductVisibilityRequest(String productId, boolean hidden) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("product", productId);
        appendParameter("show", hidden);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(response);
        Bundle bundle = new Bundle();
        bundle.putString("parent_pr_id", JsonParser.getNullableString(json, "parentProduct"));
        bundle.putString("pr_id", getParameterValue("product"));
        bundle.putBoolean("saved_bundle_data", Boolean.parseBoolean(getParameterValue("show")));
        return bundle;
    }

    private ProductVisibilityRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ProductVisibilityRequest> CREATOR = new Parcelable.Creator<ProductVisibilityRequest>() {
        @Override
        public ProductVisibilityRequest createFromParcel(Parcel in) {
            return new ProductVisibilityRequest(in);
        }

        @Override
        public ProductVisibilityRequest[] newArray(int size) {
            return new ProductVisibilityRequest[size];
        }
    };
}
