/*
 * Loads the services of one category in one region for the selected bank and caches them in the
 * services database as subcategories and their services. parse inserts a filtered_subcategories
 * row for each category that has services, then a subcategories_to_services row for each service,
 * linked by a locally assigned subcategory id. All inserts happen in one transaction. Afterwards
 * parse reads the stored subcategories for this category and region back through ServicesDbHelper
 * and returns them. bankId, categoryCode and regionId are kept as fields because parse writes them
 * into the rows, and they are parceled for that reason.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.api.db.ServicesDbHelper;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetServicesRequest extends Request {
    public static final String URL = "json/getServices";
    public static final Parcelable.Creator<GetServicesRequest> CREATOR = new Parcelable.Creator<GetServicesRequest>() {
        @Override
        public GetServicesRequest createFromParcel(final Parcel parcel) {
            return new GetServicesRequest(parcel);
        }

        @Override
        public GetServicesRequest[] newArray(final int size) {
            return new GetServicesRequest[size];
        }
    };
    private final long bankId;
    private final String categoryCode;
    private final long regionId;

    public GetServicesRequest(String categoryCode, long regionId) {
        super(URL, NetworkConnection.Method.POST);

        // The bank is fixed at construction, so the rows written by parse carry the bank that was
        // selected when the request was built.
        bankId = BanksHelper.getSelectedBankId();
        this.categoryCode = categoryCode;
        this.regionId = regionId;
        appendParameter("bankId", bankId);
        appendParameter("orderFormType", categoryCode);
        appendParameter("townId", regionId);
    }


    @Override
    public Bundle parse(final String json) throws JSONException, CustomRequestException {
        final JSONObject jSon = ErrorHandler.processErrors(json);
        // A null body, or one with no categories, returns null without touching the database.
        if (jSon == null) {
            return null;
        }

        final JSONArray jCategories = jSon.optJSONArray("categories");
        int rowsCount = jCategories == null ? 0 : jCategories.length();
        if (rowsCount < 1) {
            return null;
        }

        SQLiteDatabase db = null;
        try {
            db = ServicesDbHelper.getInstance().openDatabase();
            db.beginTransaction();

            //Временные переменные для проверки данных
            JSONObject jCategory, jService, jOnMain;
            JSONArray jServices;

            ContentValues values = new ContentValues();
            //filtered_subcategories
            ContentValues subcategoryValues = new ContentValues();
            // Subcategory ids are assigned here rather than by the server. Counting starts from
            // the current maximum in the table, and each new row takes the next value. For
            // example, with a maximum of 7, the first two categories that have services get 8 and
            // 9.
            long subcategoryId = ServicesDbHelper.getMaxSubCategoryId(db);
            for (int i = 0; i < rowsCount; ++i) {
                jCategory = jCategories.optJSONObject(i);
                if (jCategory != null) {
                    jServices = jCategory.optJSONArray("services");
                    int serviceCount = jServices == null ? 0 : jServices.length();
                    // Categories without services are skipped and use up no id.
                    if (serviceCount >= 1) {
                        String subcategoryName = JsonParser.getNullableString(jCategory, "name");
                        //запись подкатегории
                        subcategoryValues = ServicesDbHelper.putSubCategoryValues(subcategoryValues, bankId, categoryCode, regionId, ++subcategoryId, subcategoryName);
                        db.insert("filtered_subcategories", null, subcategoryValues);
                        for (int j = 0; j < serviceCount; ++j) {
                            //запись сервисов
                            jService = jServices.optJSONObject(j);
                            if (jService != null) {
                                jOnMain = jService.optJSONObject("pfmIcon");

                                long serviceId = JsonParser.getNotNullableLong(jService, "id");
                                String serviceName = JsonParser.getNullableString(jService, "name");
                                String outerId = JsonParser.getNullableString(jService, "provider");
                                String pfmIcon = jOnMain == null ? null : jOnMain.toString();
                                //запись сервисов
                                values = ServicesDbHelper.putServiceValues(values, subcategoryId, serviceId, serviceName, outerId, pfmIcon);
                                db.insert("subcategories_to_services", null, values);
                            }
                        }
                    }
                }
            }
            db.setTransactionSuccessful();

            Bundle result = new Bundle();
            // The returned list comes from ServicesDbHelper.getSubCategories for this category and
            // region. It is read while the transaction is still open, and endTransaction in
            // finally then commits it.
            result.putParcelableArrayList("saved_bundle_data", ServicesDbHelper.getSubCategories(categoryCode, regionId));
            return result;
        }
        finally {
            if (db != null) {
                // If an exception escapes before setTransactionSuccessful, endTransaction rolls
                // back every insert made by this parse. The database is closed whenever it was
                // opened.
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                ServicesDbHelper.getInstance().closeDatabase();
            }
        }
    }

    private GetServicesRequest(Parcel in) {
        super(in);
        // The fields are read in the same order writeToParcel writes them: bankId, categoryCode,
        // then regionId.
        bankId = in.readLong();
        categoryCode = in.readString();
        regionId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(bankId);
        dest.writeString(categoryCode);
        dest.writeLong(regionId);
    }
}
