/*
 * Keeps a local SQLite cache of per-bank categories, regions, subcategories and services, and
 * reads it back for the bank chosen in BanksHelper. One shared helper hands out one writable
 * connection, counted by openDatabase and closeDatabase. Each public reader opens, queries and
 * closes in that order, so the connection really closes only when its last user releases it.
 * Writers fill a reusable ContentValues through the put*Values builders. The readers return null
 * rather than an empty list when no row matches, and getSubCategories runs a nested services query
 * per subcategory on the same connection.
 */
package ru.taltavia.faktura.multibank.api.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.model.Item;
import ru.taltavia.faktura.multibank.model.Service;
import ru.taltavia.faktura.multibank.model.SubCategory;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class ServicesDbHelper extends SQLiteOpenHelper {

    /**
     * Only set by getInstance, since the constructor is private; openDatabase reaches the database
     * through it.
     */
    private static ServicesDbHelper instance;

    private SQLiteDatabase database;
    /**
     * Number of callers currently holding the connection: the database is opened on the step from
     * 0 to 1 and closed on the step from 1 to 0. Every openDatabase needs exactly one matching
     * closeDatabase, or the count drifts and the connection stays open or closes under another
     * user.
     */
    private int openCounter;

    /**
     * Raising this runs onUpgrade, which drops and recreates every table, so cached rows are
     * discarded rather than migrated.
     */
    private static final int DB_VERSION = 7;
    private static final String DB_NAME = "services.db";

    public static final String CATEGORIES_TABLE_NAME  = "banks_to_categories";
    public static final String REGIONS_TABLE_NAME     = "banks_to_regions";
    public static final String SUBCATEGORIES_TABLE_NAME = "filtered_subcategories";
    public static final String SERVICES_TABLE_NAME    = "subcategories_to_services";
    public static final String SERVICES_ON_MAIN_TABLE_NAME    = "banks_to_services_on_main";

    public static synchronized ServicesDbHelper getInstance() {
        if (instance == null) {
            instance = new ServicesDbHelper();
        }
        return instance;
    }

    /**
     * Calls getWritableDatabase only for the first concurrent user, and later callers get the same
     * object; for example, two nested opens leave the counter at 2 after a single
     * getWritableDatabase call.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (++openCounter == 1) {
            database = instance.getWritableDatabase();
        }
        return database;
    }

    /**
     * Closes only when the count returns to exactly zero; a call with no prior open takes the
     * count below zero and skips the close.
     */
    public synchronized void closeDatabase() {
        if (--openCounter == 0) {
            database.close();
        }
    }

    private ServicesDbHelper() {
        super(FakturaApp.getAppContext(), DB_NAME, null, DB_VERSION);
    }

    /**
     * The constant names double as column names through toString, so renaming a constant changes
     * the schema and every query built from it.
     */
    private enum Fields {
        _id, category_code, category_codes, bank_id, region_id, name, provider, subcategory_id,
        pfm_icon
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CATEGORIES_TABLE);
        db.execSQL(CREATE_SERVICES_ON_MAIN_TABLE);
        db.execSQL(CREATE_REGIONS_TABLE);
        db.execSQL(CREATE_SUBCATEGORIES_TABLE);
        db.execSQL(CREATE_SERVICES_TABLE);
    }

    /**
     * Treats the tables as a rebuildable cache: all five are dropped whatever oldVersion is, then
     * recreated by onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + CATEGORIES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SERVICES_ON_MAIN_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + REGIONS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SUBCATEGORIES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SERVICES_TABLE_NAME);
        onCreate(db);
    }

    /**
     * bank_id is the primary key here, so each bank holds one row of category codes. The other
     * tables have no key and accept duplicate rows, which several readers filter out with
     * DISTINCT.
     */
    private final static String CREATE_CATEGORIES_TABLE = "create table "
            + CATEGORIES_TABLE_NAME + " ("
            + Fields.bank_id + " int8 primary key, "
            + Fields.category_codes + " char[512]);";

    private final static String CREATE_SERVICES_ON_MAIN_TABLE = "create table "
            + SERVICES_ON_MAIN_TABLE_NAME + " ("
            + Fields.bank_id + " int8, "
            + Fields._id + " int8, "
            + Fields.name + " char[256], "
            + Fields.pfm_icon + " char[512]"
            + ");";

    private final static String CREATE_REGIONS_TABLE = "create table "
            + REGIONS_TABLE_NAME + " ("
            + Fields.bank_id + " int8, "
            + Fields.region_id + " int8, "
            + Fields.name + " char[256]);";

    private final static String CREATE_SUBCATEGORIES_TABLE = "create table "
            + SUBCATEGORIES_TABLE_NAME + " ("
            + Fields.bank_id + " int8, "
            + Fields.category_code + " char[32], "
            + Fields.region_id + " int8, "
            + Fields._id + " int8, "
            + Fields.name + " char[256]"
            + ");";

    private final static String CREATE_SERVICES_TABLE = "create table "
            + SERVICES_TABLE_NAME + " ("
            + Fields.subcategory_id + " int8, "
            + Fields._id + " int8, "
            + Fields.name + " char[256], "
            + Fields.provider + " char[256], "
            + Fields.pfm_icon + " char[512]"
            + ");";

    /**
     * Same drop-and-recreate as onUpgrade, but through the counted connection, so the cache can be
     * wiped at runtime without a version change.
     */
    public static void clearAllTables() {
        ServicesDbHelper dbHelper = getInstance();
        SQLiteDatabase db = dbHelper.openDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + CATEGORIES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SERVICES_ON_MAIN_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + REGIONS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SUBCATEGORIES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SERVICES_TABLE_NAME);
        dbHelper.onCreate(db);
        dbHelper.closeDatabase();
    }

    /**
     * The put*Values builders clear and refill a ContentValues supplied by the caller, so one
     * instance can be reused across many inserts; the same object is returned.
     */
    public static ContentValues putCategoryValues(ContentValues out, long bankId, String categoryCodes) {
        out.clear();
        out.put(Fields.bank_id.toString(), bankId);
        out.put(Fields.category_codes.toString(), categoryCodes);
        return out;
    }

    public static ContentValues putRegionValues(ContentValues out, long bankId, long id, String name) {
        out.clear();
        out.put(Fields.bank_id.toString(), bankId);
        out.put(Fields.region_id.toString(), id);
        out.put(Fields.name.toString(), name);
        return out;
    }

    public static ContentValues putSubCategoryValues(ContentValues out, long bankId, String categoryCode,
            long regionId, long id, String name) {
        out.clear();
        out.put(Fields.bank_id.toString(), bankId);
        out.put(Fields.category_code.toString(), categoryCode);
        out.put(Fields.region_id.toString(), regionId);
        out.put(Fields._id.toString(), id);
        out.put(Fields.name.toString(), name);
        return out;
    }

    /**
     * A null bankId leaves bank_id out entirely; putServiceValues relies on this because the
     * services table has no bank_id column.
     */
    public static ContentValues putServiceOnMainValues(ContentValues out, Long bankId,
            long id, String name, String pfmIcon) {
        out.clear();
        if (bankId != null) {
            out.put(Fields.bank_id.toString(), bankId);
        }
        out.put(Fields._id.toString(), id);
        out.put(Fields.name.toString(), name);
        out.put(Fields.pfm_icon.toString(), pfmIcon);
        return out;
    }

    /**
     * Fills the shared _id, name and pfm_icon keys through putServiceOnMainValues with no bank,
     * then adds the subcategory and provider columns; out2 is the same object as out.
     */
    public static ContentValues putServiceValues(ContentValues out,
            long subcategoryId, long id, String name, String provider, String pfmIcon) {
        ContentValues out2 = putServiceOnMainValues(out, null, id, name, pfmIcon);
        out2.put(Fields.subcategory_id.toString(), subcategoryId);
        out2.put(Fields.provider.toString(), provider);
        return out2;
    }

    /**
     * Takes a database that is already open and does not touch the open counter. On an empty table
     * max() still yields one row holding NULL, which getLong reads as 0, so -1 comes back only if
     * the query yields no row at all.
     */
    public static long getMaxSubCategoryId(SQLiteDatabase db) {
        String str = "select max(" + Fields._id + ") from " + SUBCATEGORIES_TABLE_NAME;

        Cursor cursor = db.rawQuery(str, null);
        long maxId = -1;
        if (cursor.moveToFirst()) {
            maxId = cursor.getLong(0);
        }
        cursor.close();
        return maxId;
    }

    /**
     * Returns the stored category-code string for the selected bank, or null when that bank has no
     * row.
     */
    public static String getCategories() {
        SQLiteDatabase db =  getInstance().openDatabase();
        String str = "select " + Fields.category_codes + " from " + CATEGORIES_TABLE_NAME
                + " where " + Fields.bank_id + "=" + BanksHelper.getSelectedBankId();

        Cursor cursor = db.rawQuery(str, null);
        String s = null;
        if (cursor.moveToFirst()) {
            s = cursor.getString(0);
        }
        cursor.close();
        getInstance().closeDatabase();
        return s;
    }

    /**
     * DISTINCT collapses rows repeated for the same bank. Ids are stored as int8 and turned back
     * into strings by concatenating them with an empty string. Provider is passed as null because
     * this table has no provider column.
     */
    public static ArrayList<Service> getServicesOnMain() {
        SQLiteDatabase db =  getInstance().openDatabase();
        String str = "select DISTINCT " + Fields._id + "," + Fields.name + "," + Fields.pfm_icon
                + " from " + SERVICES_ON_MAIN_TABLE_NAME
                + " where " + Fields.bank_id + "=" + BanksHelper.getSelectedBankId();

        Cursor cursor = db.rawQuery(str, null);
        ArrayList<Service> result = null;
        if (cursor.moveToFirst()) {
            result = new ArrayList<>(cursor.getCount());
            do {
                Service s = new Service("" + cursor.getLong(0),
                        cursor.getString(1), null, cursor.getString(2));
                result.add(s);
            } while (cursor.moveToNext());
        }
        cursor.close();
        getInstance().closeDatabase();
        return result;
    }

    /**
     * Returns the selected bank's regions as id-name items, or null when none are stored. There is
     * no DISTINCT here, so duplicate rows are returned as separate items.
     */
    public static ArrayList<Item> getRegions() {
        SQLiteDatabase db =  getInstance().openDatabase();
        String str = "select " + Fields.region_id + "," + Fields.name
                + " from " + REGIONS_TABLE_NAME + " where "
                + Fields.bank_id + "=" + BanksHelper.getSelectedBankId();

        Cursor cursor = db.rawQuery(str, null);
        ArrayList<Item> result = null;
        if (cursor.moveToFirst()) {
            result = new ArrayList<>(cursor.getCount());
            do {
                Item i = new Item(cursor.getLong(0), cursor.getString(1));
                result.add(i);
            } while (cursor.moveToNext());
        }
        cursor.close();
        getInstance().closeDatabase();
        return result;
    }

    /**
     * Ids are compared as strings against Service.getId in getPopularSubcategory.
     */
    private static final String[] POPULARS = {"16138404496", "12598227473", "37276976278",
            "37276976278", "13948158367", "13846687602", "14048242259", "13948153992"};

    /**
     * Lists the subcategories of one category code and region for the selected bank, each filled
     * with its services. The code is bound as a query argument, while the bank and region ids are
     * written into the SQL. Subcategories without services are skipped, so the result can be
     * non-null yet empty.
     */
    public static ArrayList<SubCategory> getSubCategories(String code, long regionId) {
        SQLiteDatabase db =  getInstance().openDatabase();
        String str = "select DISTINCT " + Fields._id + "," + Fields.name
                + " from " + SUBCATEGORIES_TABLE_NAME
                + " where " + Fields.bank_id + "=" + BanksHelper.getSelectedBankId()
                + " and " + Fields.category_code + "= ?"
                + " and " +Fields.region_id + "=" + regionId;

        Cursor cursor = db.rawQuery(str, new String[]{String.valueOf(code)});
        SubCategory popularSubcategory = null;
        ArrayList<SubCategory> result = null;
        if (cursor.moveToFirst()) {
            result = new ArrayList<>(cursor.getCount());
            do {
                // Runs a second query on the same connection while the outer cursor is still open;
                // getServices leaves the counter alone, so the connection stays valid for the
                // outer loop.
                ArrayList<Service> services  = getServices(db, cursor.getLong(0));
                if (services != null && !services.isEmpty()) {
                    SubCategory subCategory = new SubCategory(cursor.getString(1), services);
                    result.add(subCategory);

                    // When isMW is true, matching services from every subcategory accumulate into
                    // one shared group; otherwise the group is set to null.
                    if (Session.getInstance().isMW()) {
                        popularSubcategory = getPopularSubcategory(popularSubcategory, services);
                    } else {
                        popularSubcategory = null;
                    }
                }
            } while (cursor.moveToNext());
        }

        // The popular group goes to index 0 so it comes ahead of the real subcategories; its
        // services also stay in their own subcategories.
        if (result != null && popularSubcategory != null) {
            result.add(0, popularSubcategory); //add first position
        }

        cursor.close();
        getInstance().closeDatabase();
        return result;
    }

    /**
     * Used only by getSubCategories, on the caller's open database. Rows are ordered by name, and
     * the result is null when the subcategory has no services.
     */
    private static ArrayList<Service> getServices(SQLiteDatabase db, long id) {
        String str = "select DISTINCT " + Fields._id + "," + Fields.name + ","
                + Fields.provider + "," + Fields.pfm_icon
                + " from " + SERVICES_TABLE_NAME
                + " where " + Fields.subcategory_id + "=" + id
                + " order by " + Fields.name;

        Cursor cursor = db.rawQuery(str, null);
        ArrayList<Service> result = null;
        if (cursor.moveToFirst()) {
            result = new ArrayList<>(cursor.getCount());
            do {
                Service s = new Service("" + cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
                result.add(s);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Checks each service against POPULARS and appends matches to the running group, creating it
     * with a localized title on the first match. The break stops at the first matching entry, so
     * each service in the list is added once. Passing the group back in lets successive calls add
     * to the same object.
     */
    private static SubCategory getPopularSubcategory(SubCategory popularSubcategory, ArrayList<Service> services) {
        for (Service service : services) {
            for (String POPULAR : POPULARS) {
                if (POPULAR.equals(service.getId())) {
                    if (popularSubcategory == null) {
                        popularSubcategory = new SubCategory(FakturaApp.getContext().getString(R.string.popular_in_your_region), null);
                    }
                    popularSubcategory.addService(service);
                    break;
                }
            }
        }
        return popularSubcategory;
    }
}
