/*
 * Fetches cache version numbers for this application code and clears the matching local image
 * caches when the server reports a newer version. Each version is kept in SharedPreferences. If
 * the server value is higher, the old cache is deleted and the new number is stored, so the same
 * version never clears twice. Nothing is returned.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.datamanager.PfmCategoriesHelper;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.image.DiskCache;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetCacheSettingsRequest extends Request {

    public static final String URL = "json/getCacheSettings";
    /**
     * These two constants are used only as SharedPreferences keys for the stored versions, not as
     * request paths.
     */
    private static final String PFM_VERSION = "json/getPFMVersion";
    private static final String LOGO_VERSION = "getLogoVersion";

    public GetCacheSettingsRequest() {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("applicationCode", FakturaApp.getApplicationCode());
    }

    /**
     * Пирложение полуичло версии кэшируемых данных, но делать это нужно лишь в случае, когда версия
     * данных обновлялась
     *
     * @param data строка ответа
     * @return null
     * @throws JSONException          ошибка разбора ответа
     * @throws CustomRequestException ответ сервера содержит ошибку
     */
    @Override
    public Bundle parse(String data) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(data);
        final SharedPreferences prefs = FakturaApp.getPrefs();

        int pfmIconVersion = JsonParser.getNotNullableInt(json, "pfmIconVersion");
        // A missing preference counts as version 1, so a server value of 1 clears nothing on first
        // run. A server value of 2 against stored 1 deletes the "img/pfm/" disk cache, calls
        // PfmCategoriesHelper.clearCache and stores 2.
        if (pfmIconVersion > prefs.getInt(PFM_VERSION, 1)) {
            DiskCache pfmCache = DiskCache.open("img/pfm/");
            pfmCache.delete();
            PfmCategoriesHelper.clearCache();
            // The new version is saved only after clearing, with apply, which writes in the
            // background.
            prefs.edit().putInt(PFM_VERSION, pfmIconVersion).apply();
        }

        int bankCardLogoVersion = JsonParser.getNotNullableInt(json, "bankCardLogoVersion");
        // The same rule applies to bank logos, also starting from 1: only a strictly higher server
        // value deletes "img/bankLogo/" and records the new number.
        if (bankCardLogoVersion > prefs.getInt(LOGO_VERSION, 1)) {
            DiskCache.open("img/bankLogo/").delete();
            prefs.edit().putInt(LOGO_VERSION, bankCardLogoVersion).apply();
        }
        return null;
    }

    private GetCacheSettingsRequest(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<GetCacheSettingsRequest> CREATOR =
            new Parcelable.Creator<GetCacheSettingsRequest>() {
                public GetCacheSettingsRequest createFromParcel(Parcel in) {
                    return new GetCacheSettingsRequest(in);
                }

                public GetCacheSettingsRequest[] newArray(int size) {
                    return new GetCacheSettingsRequest[size];
                }
            };
}
