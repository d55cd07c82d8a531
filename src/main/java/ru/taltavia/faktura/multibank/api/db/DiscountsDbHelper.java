/*
 * Keeps a local SQLite cache of discount categories and discount objects with coordinates, and
 * reads them back as model lists. A single shared instance comes from getInstance. openDatabase
 * and closeDatabase keep a reference count, so every user shares one writable handle, and each
 * reader opens the database, queries it and closes it again. A schema version change drops and
 * recreates both tables, and clearTables does the same on demand, so all cached rows are lost in
 * either case.
 */
package ru.taltavia.faktura.multibank.api.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.map.Filter;
import ru.taltavia.faktura.multibank.map.InputPoint;
import ru.taltavia.faktura.multibank.model.Discount;
import ru.taltavia.faktura.multibank.model.PfmIcon;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class DiscountsDbHelper extends SQLiteOpenHelper {
    public static final String TABLE_DISCOUNTS = "discounts";
    public static final String TABLE_OBJECTS = "objects";
    private static final String DB_NAME = "discounts.db";
    /**
     * Raising this value makes onUpgrade run on existing installs, which discards every cached
     * row.
     */
    private static final int DB_VERSION = 2;
    //CHECKSTYLE:OFF

    private static DiscountsDbHelper mInstance = null;
    /**
     * Under SQLite type affinity, char[n] gives TEXT with no length enforced, int8 gives INTEGER,
     * and double gives REAL. Column names come from the enum constants.
     */
    private static String createDiscountsString = "create table " + TABLE_DISCOUNTS + " ("
            + DiscountFields._id.toString() + " int8 primary key ,"
            + DiscountFields.name.toString() + " char[150], "
            + DiscountFields.icon.toString() + " char[150], "
            + DiscountFields.color.toString() + " int8);";
    private static String createObjectString = "create table " + TABLE_OBJECTS + " ("
            + ObjectFields._id.toString() + " int8 primary key, "
            + ObjectFields.categoryId.toString() + " int8, "
            + ObjectFields.discountValue.toString() + " double, "
            + ObjectFields.info.toString() + " char[210], "
            + ObjectFields.name.toString() + " char[160], "
            + ObjectFields.latitude.toString() + " double, "
            + ObjectFields.longitude.toString() + " double, "
            + ObjectFields.address.toString() + " char[210]);";
    //CHECKSTYLE:ON
    private SQLiteDatabase mDatabase;
    /**
     * Counts openDatabase calls not yet matched by closeDatabase; each open must be paired with
     * exactly one close.
     */
    private int mOpenCounter;

    private DiscountsDbHelper() {
        super(FakturaApp.getAppContext(), DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized DiscountsDbHelper getInstance() {
        if (mInstance == null) {
            mInstance = new DiscountsDbHelper();
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(createDiscountsString);
        sqLiteDatabase.execSQL(createObjectString);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_DISCOUNTS);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_OBJECTS);

        onCreate(sqLiteDatabase);
    }

    /**
     * Example: two callers open, and the counter goes to 2 while both share one handle; the first
     * close drops it to 1 and the handle stays open; the second close drops it to 0 and closes it.
     */
    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if (mOpenCounter == 1) {
            // mInstance is the only instance ever built, so this is the same object as this.
            mDatabase = mInstance.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        mOpenCounter--;
        if (mOpenCounter == 0) {
            mDatabase.close();
        }
    }

    /**
     * Uses the same create statements as onCreate, so the tables end up empty but keep the current
     * schema.
     */
    public void clearTables() {
        SQLiteDatabase database = openDatabase();
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_DISCOUNTS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_OBJECTS);
        database.execSQL(createDiscountsString);
        database.execSQL(createObjectString);
        closeDatabase();
    }

    public static List<Discount> getDiscounts() {
        Cursor cursor = getInstance().openDatabase().rawQuery("select * FROM " + TABLE_DISCOUNTS, null);
        // An empty table yields null rather than an empty list, so callers must check for null.
        if (!cursor.moveToFirst()) {
            cursor.close();
            getInstance().closeDatabase();
            return null;
        }
        int cId = cursor.getColumnIndex(DiscountFields._id.toString());
        int cName = cursor.getColumnIndex(DiscountFields.name.toString());
        int cIcon = cursor.getColumnIndex(DiscountFields.icon.toString());
        int cColor = cursor.getColumnIndex(DiscountFields.color.toString());
        List<Discount> result = new ArrayList<>(cursor.getCount());
        // The first element is always the ALL entry, so n rows give n+1 elements.
        result.add(Discount.ALL);

        do {
            Discount discount = new Discount(
                    cursor.getLong(cId),
                    cursor.getString(cName),
                    new PfmIcon(cursor.getString(cIcon),
                            cursor.getInt(cColor))
            );
            result.add(discount);
        } while (cursor.moveToNext());
        cursor.close();
        getInstance().closeDatabase();
        return result;
    }

    public static ArrayList<InputPoint> getPoints(boolean sort, Filter filter) {
        // A null filter, or a null or empty category id, selects every row; otherwise the id is
        // bound as a query argument.
        String where = filter == null ? null : filter.getCategoryId();
        // Example: category "5" with sort set gives "select * FROM objects where categoryId = ?
        // order by name" with the argument "5".
        String query = "select * FROM " + TABLE_OBJECTS
                + (TextUtils.isEmpty(where) ? "" : " where " + ObjectFields.categoryId.toString() + " = ?")
                + (sort ? " order by " + ObjectFields.name.toString() : "");
        String[] args = TextUtils.isEmpty(where) ? null : new String[]{where};
        Cursor cursor = getInstance().openDatabase().rawQuery(query, args);
        // As with getDiscounts, no matching rows yields null, not an empty list.
        if (!cursor.moveToFirst()) {
            cursor.close();
            getInstance().closeDatabase();
            return null;
        }
        int cId = cursor.getColumnIndex(ObjectFields._id.toString());
        int cEco = cursor.getColumnIndex(ObjectFields.discountValue.toString());
        int cInfo = cursor.getColumnIndex(ObjectFields.info.toString());
        int cName = cursor.getColumnIndex(ObjectFields.name.toString());
        int cAddress = cursor.getColumnIndex(ObjectFields.address.toString());
        int cLat = cursor.getColumnIndex(ObjectFields.latitude.toString());
        int cLng = cursor.getColumnIndex(ObjectFields.longitude.toString());
        ArrayList<InputPoint> result = new ArrayList<>(cursor.getCount());
        do {
            InputPoint point = new InputPoint(
                    String.valueOf(cursor.getLong(cId)),
                    new LatLng(cursor.getDouble(cLat), cursor.getDouble(cLng)),
                    cursor.getString(cName),
                    cursor.getString(cAddress),
                    cursor.getString(cInfo),
                    cursor.getDouble(cEco)
            );
            result.add(point);
        } while (cursor.moveToNext());
        cursor.close();
        getInstance().closeDatabase();
        return result;
    }

    /**
     * Constant names are used as column names through toString, so renaming a constant changes
     * both the schema and every query. Existing databases keep the old column names until the
     * tables are recreated.
     */
    public enum DiscountFields {
        _id,
        name,
        icon,
        color
    }

    //CHECKSTYLE:OFF
    public enum ObjectFields {
        _id,
        categoryId,
        discountValue,
        info,
        name,
        latitude,
        longitude,
        address
    }
    //CHECKSTYLE:ON
}
