/*
 * Fetches each bank's categories, regions and main-screen services and stores them in the services
 * database, using a preference flag to record whether that data is current. checkNeedRequest is
 * the entry point: it wipes all service tables, then either marks the data as current or queues
 * this request. parse writes everything in one transaction and sets the flag only once the
 * transaction is marked successful. It may also save the user's region when the request asked for
 * it. needUserRegion is written to the parcel so a rebuilt request parses the same way.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.RequestManager;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.api.db.ServicesDbHelper;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetRegionsAndCategories extends Request {
    public static final String URL = "json/getRegionsAndCategories";
    private static final String UPDATED = "categories_updated";
    public static final Parcelable.Creator<GetRegionsAndCategories> CREATOR = new Parcelable.Creator<GetRegionsAndCategories>() {
        @Override
        public GetRegionsAndCategories createFromParcel(final Parcel parcel) {
            return new GetRegionsAndCategories(parcel);
        }

        @Override
        public GetRegionsAndCategories[] newArray(final int size) {
            return new GetRegionsAndCategories[size];
        }
    };

    public static boolean isUpdated() {
        return FakturaApp.getPrefs().getBoolean(UPDATED, false);
    }

    /**
     * The tables are cleared first on every call, so the database stays empty until parse refills
     * it. When enableHeadBanksFsg is false, the flag is set true and no request is sent, which
     * leaves the tables empty.
     */
    public static void checkNeedRequest(RequestManager requestManager) {
        ServicesDbHelper.clearAllTables();
        boolean updated = !BanksHelper.enableHeadBanksFsg();
        // When a request is about to run, the flag is reset to false first, so isUpdated reports
        // false until a successful parse sets it again.
        FakturaApp.getPrefs().edit().putBoolean(UPDATED, updated).apply();
        if (!updated) {
            requestManager.execute(new GetRegionsAndCategories());
        }
    }

    private boolean needUserRegion;

    public GetRegionsAndCategories() {
        super(URL, NetworkConnection.Method.POST);

        // The region is requested only when no chosen_city_id preference exists, so an earlier
        // choice by the user is not replaced.
        needUserRegion = !FakturaApp.getPrefs().contains("chosen_city_id");
        if (needUserRegion) {
            appendParameter("needUserRegion", true);
        }
    }

    @Override
    public Bundle parse(final String json) throws JSONException, CustomRequestException {
        final JSONObject jSon = ErrorHandler.processErrors(json);
        if (needUserRegion) {
            String regionId = JsonParser.getNullableString(jSon, "userRegion");
            if (!TextUtils.isEmpty(regionId)) {
                FakturaApp.getPrefs().edit().putString("chosen_city_id", regionId).apply();
            }
        }

        final JSONArray jBanks = jSon == null ? null : jSon.optJSONArray("banks");
        int rowsCount = jBanks == null ? 0 : jBanks.length();
        // With no banks, parse returns before opening the database, and the updated flag stays
        // false.
        if (rowsCount < 1) {
            return null;
        }

        SQLiteDatabase db = null;

        try {
            db = ServicesDbHelper.getInstance().openDatabase();
            db.beginTransaction();

            //Временные переменные для проверки данных
            Long bankId;
            JSONObject jBank, jObject;
            JSONArray jArray;
            StringBuilder categories = new StringBuilder();

            ContentValues values = new ContentValues();
            for (int i = 0; i < rowsCount; ++i) {
                //банки
                jBank = jBanks.optJSONObject(i);
                bankId = jBank == null ? null : JsonParser.getNullableLong(jBank, "bankId");
                if (bankId != null) {
                    // The builder is shared by all banks, so it is cleared for each bank after the
                    // first. A bank with no usable categories then writes no category or region
                    // rows.
                    if (i > 0) {
                        categories.setLength(0);
                    }
                    //категории
                    jArray = jBank.optJSONArray("categories");
                    if (jArray != null) {
                        for (int j = 0; j < jArray.length(); ++j) {
                            jObject = jArray.optJSONObject(j);
                            if (jObject != null) {
                                String orderFormType = JsonParser.getNullableString(jObject, "orderFormType");
                                if (!TextUtils.isEmpty(orderFormType)){
                                    categories.append(orderFormType);
                                    // Each code is followed by a comma, so two categories A and B
                                    // produce the string "A,B," with a trailing comma.
                                    categories.append(",");
                                }
                            }
                        }
                    }
                    // Regions are stored only for banks that have at least one category, while
                    // servicesOnMain below is stored for every bank that has an id.
                    if (categories.length() > 0) {
                        //запись категорий
                        values = ServicesDbHelper.putCategoryValues(values, bankId, categories.toString());
                        db.insert("banks_to_categories", null, values);

                        //регионы
                        jArray = jBank.optJSONArray("towns");
                        if (jArray != null) {
                            for (int j = 0; j < jArray.length(); ++j) {
                                jObject = jArray.optJSONObject(j);
                                if (jObject != null) {
                                    Long townId = JsonParser.getNotNullableLong(jObject, "id");
                                    String townName = JsonParser.getNullableString(jObject, "name");
                                    //запись регионов
                                    values = ServicesDbHelper.putRegionValues(values, bankId, townId, townName);
                                    db.insert("banks_to_regions", null, values);
                                }
                            }
                        }
                    }

                    //сервисы на главном экране
                    jArray = jBank.optJSONArray("servicesOnMain");
                    if (jArray != null) {
                        for (int j = 0; j < jArray.length(); ++j) {
                            jObject = jArray.optJSONObject(j);
                            if (jObject != null) {
                                long serviceId = JsonParser.getNotNullableLong(jObject, "id");
                                String serviceName = JsonParser.getNullableString(jObject, "name");
                                JSONObject jpfmIcon = jObject.optJSONObject("pfmIcon");
                                String pfmIcon = jpfmIcon == null ? null : jpfmIcon.toString();
                                //запись сервисов
                                values = ServicesDbHelper.putServiceOnMainValues(values, bankId, serviceId, serviceName, pfmIcon);
                                db.insert("banks_to_services_on_main", null, values);
                            }
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
            // The flag is set after setTransactionSuccessful but before endTransaction commits in
            // finally. If an exception stops the loop, the flag stays false and the transaction is
            // rolled back.
            FakturaApp.getPrefs().edit().putBoolean(UPDATED, true).apply();
        }
        finally {
            if (db != null) {
                // inTransaction guards endTransaction, so a failure in beginTransaction does not
                // end a transaction that never began. closeDatabase runs whenever a database was
                // opened.
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                ServicesDbHelper.getInstance().closeDatabase();
            }
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The flag is written as one byte after the base fields and read back in the same
        // position, so the write order and read order must match.
        dest.writeByte((byte) (needUserRegion ? 1 : 0));
    }

    private GetRegionsAndCategories(Parcel in) {
        super(in);
        needUserRegion = in.readByte() == 1;
    }
}
