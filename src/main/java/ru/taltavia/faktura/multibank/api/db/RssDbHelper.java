/*
 * Stores RSS items in one SQLite table keyed by each item's hash, with a read flag per item. A
 * singleton helper shares one connection through openDatabase/closeDatabase, which count opens.
 * Each query method opens and closes that connection around its own work. A schema version change
 * drops the table rather than migrating it. cleanTable empties the table and returns the hashes of
 * the items that had been read.
 */
package ru.taltavia.faktura.multibank.api.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ru.taltavia.faktura.multibank.model.RSSItem;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class RssDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "rss.db";
    /**
     * Raising this runs onUpgrade, which discards every stored item.
     */
    private static final int DB_VERSION = 2;

    /**
     * The constant names double as column names through toString.
     */
    public enum Fields{
        hash, title, link, description, pub_date, read
    };

    public static final String RSS_TABLE_NAME = "rss_table";

    private static RssDbHelper mInstance = null;

    private static String createRSSTableString = "create table " + RSS_TABLE_NAME
            + " (" + Fields.hash.toString() + " int8 primary key, "
            + Fields.link.toString() + " char[500], "
            + Fields.title.toString() + " char[1000], "
            + Fields.description.toString() + " char[10000], "
            + Fields.pub_date.toString() + " char[15], "
            + Fields.read.toString() + " integer"
            + ");";

    private SQLiteDatabase mDatabase;
    private int mOpenCounter;

    /**
     * Creates the single helper on first use; synchronized so that concurrent first calls cannot
     * make two.
     */
    public static synchronized RssDbHelper getInstance() {
        if (mInstance == null) {
            mInstance = new RssDbHelper();
        }
        return mInstance;
    }

    public RssDbHelper() {
        super(FakturaApp.getAppContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createRSSTableString);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + RSS_TABLE_NAME);
        onCreate(db);
    }

    /**
     * The first open gets the writable database and enables write-ahead logging; later calls reuse
     * it. Every call must be matched by closeDatabase.
     */
    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if (mOpenCounter == 1) {
            mDatabase = mInstance.getWritableDatabase();
            mDatabase.enableWriteAheadLogging();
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
     * Maps an item to a row, storing the read flag as 1 or 0 to match the integer column.
     */
    public static ContentValues convertToContentValues(RSSItem item){
        ContentValues contentValues = new ContentValues();
        contentValues.put(Fields.hash.toString(), item.getHash());
        contentValues.put(Fields.title.toString(), item.getTitle());
        contentValues.put(Fields.link.toString(), item.getLink());
        contentValues.put(Fields.description.toString(), item.getDescription());
        contentValues.put(Fields.pub_date.toString(), item.getPubDate());
        contentValues.put(Fields.read.toString(), item.isRead() ? 1 : 0);
        return contentValues;
    }

    /**
     * Collects the hashes of items with a non-zero read flag, then drops and recreates the table.
     * After that, the returned set is the only record of which items were read. An empty table
     * yields an empty set.
     */
    public Set<Integer> cleanTable(){
        SQLiteDatabase db = RssDbHelper.getInstance().openDatabase();

        Cursor cursor = db.rawQuery("select " + Fields.hash.toString() + " from " + RSS_TABLE_NAME
                + " where " + Fields.read.toString() + "!=0", null);
        Set<Integer> set = new HashSet<>(cursor.getCount());
        if (cursor.moveToFirst())
            do
                set.add(cursor.getInt(0));
            while (cursor.moveToNext());
        cursor.close();

        db.execSQL("DROP TABLE IF EXISTS " + RSS_TABLE_NAME);
        onCreate(db);
        RssDbHelper.getInstance().closeDatabase();
        return set;
    }

    /**
     * Counts unread items (read=0). A count query always yields one row, so moveToFirst needs no
     * check.
     */
    public int getCount() {
        Cursor cursor = RssDbHelper.getInstance().openDatabase()
                .rawQuery("select count(*) from " + RSS_TABLE_NAME +
                " where " + Fields.read.toString() + "=0" , null);
        cursor.moveToFirst();
        int k = cursor.getInt(0);
        cursor.close();
        RssDbHelper.getInstance().closeDatabase();
        return k;
    }

    /**
     * Sets read=1 on the row whose hash equals the item's hash; nothing changes if no such row
     * exists.
     */
    public void setRead(RSSItem rssItem) {

        SQLiteDatabase db = RssDbHelper.getInstance().openDatabase();

        ContentValues cv = new ContentValues();
        cv.put(Fields.read.toString(), 1);
        db.update(RSS_TABLE_NAME, cv, Fields.hash + " =?", new String[] {"" + rssItem.getHash()});
        RssDbHelper.getInstance().closeDatabase();
    }

    /**
     * Returns every stored item in the order SQLite yields them, with no sorting. An empty table
     * gives an empty list.
     */
    public ArrayList<RSSItem> getMessages() {
        RSSItem rssBasket;

        SQLiteDatabase db = RssDbHelper.getInstance().openDatabase();

        Cursor cursor = db.rawQuery("select * from " + RSS_TABLE_NAME, null);

        ArrayList<RSSItem> array = new ArrayList<>(cursor.getCount());

        int indexHash = cursor.getColumnIndex(Fields.hash.toString());
        int indexTitle = cursor.getColumnIndex(Fields.title.toString());
        int indexLink = cursor.getColumnIndex(Fields.link.toString());
        int indexDescription = cursor.getColumnIndex(Fields.description.toString());
        int indexPubDate = cursor.getColumnIndex(Fields.pub_date.toString());
        int indexRead = cursor.getColumnIndex(Fields.read.toString());

        if (cursor.moveToFirst()){
            do {
                rssBasket = new RSSItem(
                        cursor.getInt(indexHash),
                        cursor.getString(indexTitle),
                        cursor.getString(indexLink),
                        cursor.getString(indexDescription),
                        cursor.getString(indexPubDate),
                        cursor.getInt(indexRead) != 0);
                array.add(rssBasket);
            } while (cursor.moveToNext());
        }
        cursor.close();
        RssDbHelper.getInstance().closeDatabase();
        return array;
    }
}
