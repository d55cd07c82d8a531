/*
 * Fetches the advertising banner list for the selected bank and turns the response into a list of
 * Banner objects. The bank id is read once in the constructor, so a request built before the user
 * switches bank still asks for the earlier bank.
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
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Banner;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Список рекламных банеров
 */
public class BannerListRequest extends Request {
    public static final String URL = "json/bannerList";

    public BannerListRequest() {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(response);
        // A null JSON object and a missing "banners" array both give length 0, so the result is an
        // empty list, never null.
        JSONArray bannerJsonArray = (json == null ? null : json.optJSONArray("banners"));
        int length = (bannerJsonArray == null ? 0 : bannerJsonArray.length());
        ArrayList<Banner> list = new ArrayList<>(length);

        if (length > 0) {
            for (int i = 0; i < length; i++) {
                // Entries that Banner.parse returns as null are dropped, so the list can be
                // shorter than the array.
                Banner banner = Banner.parse(bannerJsonArray.optJSONObject(i));
                if (banner != null) {
                    list.add(banner);
                }
            }
        }
        Bundle bundle = new Bundle();
        // The endpoint string doubles as the bundle key that callers read.
        bundle.putParcelableArrayList(URL, list);
        return bundle;
    }

    private BannerListRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<BannerListRequest> CREATOR = new Parcelable.Creator<BannerListRequest>() {
        @Override
        public BannerListRequest createFromParcel(Parcel source) {
            return new BannerListRequest(source);
        }

        @Override
        public BannerListRequest[] newArray(int size) {
            return new BannerListRequest[size];
        }
    };
}
