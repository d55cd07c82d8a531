/*
 * Downloads one bank's discount categories and the places that offer them, and loads the reply
 * into the local discounts database. The constructor sets up a POST with the bank id and a zipped
 * content type. parseIs streams the JSON reply, finds its "object" member and hands it to
 * readInnerObject, which wraps every insert in one transaction. The "discountCategories" array
 * fills the "discounts" table, and the "discounts" array fills the "objects" table. A successful
 * parse stores the current time under LAST_UPDATE_DATE, and checkNeedRequest reads that time with
 * a one-hour interval to decide whether to ask again.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ru.taltavia.faktura.multibank.api.db.DiscountsDbHelper;
import ru.taltavia.faktura.multibank.api.db.DiscountsDbHelper.DiscountFields;
import ru.taltavia.faktura.multibank.api.db.DiscountsDbHelper.ObjectFields;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.TimeUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.network.Constants;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Запрос фирм, у которых есть скидки
 */
public class GetDiscounts extends Request {

    public final static String URL = "json/getBankDiscounts";
    public final static String ID = "id";
    /**
     * Preferences key shared by checkNeedRequest, deleteLastDate and the end of parseIs.
     */
    public final static String LAST_UPDATE_DATE = "LAST_UPDATE_DATE_OF_DISCOUNTS_DB";
    private final static String BACKGROUND_COLOR = "backgroundColor";
    private static final String ICON = "icon";
    private static final String DISCOUNTS = "discounts";
    private static final String DISCOUNT_CATEGORIES = "discountCategories";
    private static final String NAME = "name";
    private static final String PFM_ICON_OBJECT = "pfmIconObject";
    private static final String OBJECT = "object";
    private static final String ADDRESS = "address";
    private static final String INFO = "info";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String DISCOUNT_VALUE = "discountValue";
    private static final String CATEGORY_ID = "categoryId";
    /**
     * Rebuilds the request from a Parcel through the private constructor, so all restored state
     * comes from Request's own parcel handling.
     */
    public static final Parcelable.Creator<GetDiscounts> CREATOR = new Parcelable.Creator<GetDiscounts>() {
        @Override
        public GetDiscounts createFromParcel(Parcel in) {
            return new GetDiscounts(in);
        }

        @Override
        public GetDiscounts[] newArray(int size) {
            return new GetDiscounts[size];
        }
    };

    public GetDiscounts() {
        super(URL, NetworkConnection.Method.POST);
        // The bank id is read once, at construction, so an existing request keeps the id it was
        // built with.
        super.appendParameter("bankId", String.valueOf(BanksHelper.getDiscountsBankId()));
        super.setContentType(CONTENT_ZIP);
    }

    private GetDiscounts(Parcel in) {
        super(in);
    }

    /**
     * Проверить нужен ли запрос
     *
     * @return да/нет
     */
    public static boolean checkNeedRequest() {
        // Passes the key and DateUtils.HOUR_IN_MILLIS (3,600,000 ms) to TimeUtils; the stored time
        // it uses is the one parseIs writes after a full parse.
        return TimeUtils.checkNeedRequest(LAST_UPDATE_DATE,
                DateUtils.HOUR_IN_MILLIS);
    }

    public static void deleteLastDate() {
        // Removes the timestamp parseIs stores, so the next checkNeedRequest call has no saved
        // time for this key.
        FakturaApp.getPrefs().edit().remove(LAST_UPDATE_DATE).apply();
    }


    @Override
    public boolean parseIs(InputStream is, Bundle bundle) {
        // Opened before the try, so the closeDatabase in finally pairs with this open on every
        // path, errors included.
        final SQLiteDatabase database = DiscountsDbHelper.getInstance().openDatabase();
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(is, Constants.UTF_8));
            reader.beginObject();
            while (reader.hasNext()) {
                // The name is read first and && stops before peek when it is not "object"; any
                // other member, or a null "object", is consumed by skipValue so the reader stays
                // aligned.
                if (reader.nextName().equals(OBJECT) && reader.peek() != JsonToken.NULL) {
                    readInnerObject(reader, database);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            FakturaApp.crashlytics.recordException(e);
            return false;
        } finally {
            DiscountsDbHelper.getInstance().closeDatabase();
        }
        // Reached only after the whole reply is parsed and the database is closed.
        FakturaApp.getPrefs().edit().putLong(LAST_UPDATE_DATE, System.currentTimeMillis()).apply();
        return true;
    }

    private static void readInnerObject(JsonReader reader, SQLiteDatabase database) throws IOException {
        // Inserts from both arrays share this transaction; if anything throws before
        // setTransactionSuccessful, endTransaction rolls back and neither table keeps part of the
        // reply.
        database.beginTransactionNonExclusive();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                if (name.equals(DISCOUNT_CATEGORIES) && reader.peek() != JsonToken.NULL) {
                    processDiscountsArray(database, reader);
                } else if (name.equals(DISCOUNTS) && reader.peek() != JsonToken.NULL) {
                    processObjectsArray(database, reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // Marked only after endObject, so an object cut off mid-stream is not committed.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private static void processDiscountsArray(SQLiteDatabase database, JsonReader reader) throws IOException {
        // One ContentValues is reused for every array element and cleared after each insert.
        ContentValues cv = new ContentValues();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            while (reader.hasNext()) {
                String discountFieldName = reader.nextName();
                // Keys match case-insensitively; a null value falls through to skipValue, so that
                // column is simply absent from the row.
                if (discountFieldName.equalsIgnoreCase(NAME) && reader.peek() != JsonToken.NULL) {
                    cv.put(DiscountFields.name.name(), reader.nextString());
                } else if (discountFieldName.equalsIgnoreCase(ID) && reader.peek() != JsonToken.NULL) {
                    cv.put(DiscountFields._id.name(), reader.nextLong());
                } else if (discountFieldName.equalsIgnoreCase(PFM_ICON_OBJECT) && reader.peek() != JsonToken.NULL) {
                    readPfmIconObject(reader, cv);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // SQLiteDatabase.insert reports a rejected row by returning -1 rather than throwing;
            // the result is ignored, so later elements are still inserted.
            database.insert("discounts", null, cv);
            // Without clearing, a field missing from the next element would carry the previous
            // element's value into its row.
            cv.clear();
        }
        reader.endArray();
    }

    /**
     * Writes into the caller's ContentValues so icon and color land in the same "discounts" row as
     * name and id; keys here match case-sensitively, unlike the outer loop.
     */
    private static void readPfmIconObject(JsonReader reader, ContentValues cv) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            if (name.equals(ICON) && reader.peek() != JsonToken.NULL) {
                cv.put(DiscountFields.icon.name(), reader.nextString());
            } else if (name.equals(BACKGROUND_COLOR) && reader.peek() != JsonToken.NULL) {
                final String color = reader.nextString();
                // The stored color is the value UiUtils.getColor returns for the text, with
                // UiUtils.TRANSPARENT given as the fallback, not the raw string.
                cv.put(DiscountFields.color.name(), UiUtils.getColor(color, UiUtils.TRANSPARENT));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Same read-one-object, insert, clear cycle as processDiscountsArray, writing "objects" rows
     * with latitude, longitude and discountValue as doubles and id and categoryId as longs.
     */
    private static void processObjectsArray(SQLiteDatabase database, JsonReader reader) throws IOException {
        ContentValues cv = new ContentValues();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            while (reader.hasNext()) {
                String Field = reader.nextName();
                if (Field.equalsIgnoreCase(NAME) && reader.peek() != JsonToken.NULL) {
                    cv.put(ObjectFields.name.name(), reader.nextString());
                } else if (Field.equalsIgnoreCase(ID) && reader.peek() != JsonToken.NULL) {
                    cv.put(ObjectFields._id.name(), reader.nextLong());
                } else if (Field.equalsIgnoreCase(ADDRESS) && reader.peek() != JsonToken.NULL) {
                    cv.put(ObjectFields.address.name(), reader.nextString());
                } else if (Field.equalsIgnoreCase(INFO) && reader.peek() != JsonToken.NULL) {
                    cv.put(ObjectFields.info.name(), reader.nextString());
                } else if (Field.equalsIgnoreCase(LATITUDE) && reader.peek() != JsonToken.NULL) {
                    cv.put(ObjectFields.latitude.name(), reader.nextDouble());
                } else if (Field.equalsIgnoreCase(LONGITUDE) && reader.peek() != JsonToken.NULL) {
                    cv.put(ObjectFields.longitude.name(), reader.nextDouble());
                } else if (Field.equalsIgnoreCase(DISCOUNT_VALUE) && reader.peek() != JsonToken.NULL) {
                    cv.put(ObjectFields.discountValue.name(), reader.nextDouble());
                } else if (Field.equalsIgnoreCase(CATEGORY_ID) && reader.peek() != JsonToken.NULL) {
                    cv.put(ObjectFields.categoryId.name(), reader.nextLong());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // As with categories, a rejected row returns -1 and is ignored, and the cleared values
            // keep one place's fields out of the next.
            database.insert("objects", null, cv);
            cv.clear();
        }
        reader.endArray();
    }
}
