/*
 * Fetches location updates for bank objects from the server and merges the JSON reply into the
 * local location database. checkNeedRequest or forcedSendRequest builds a POST that carries the
 * stored database version and the BIC of the last selected bank. parseIs then streams the reply
 * through readInnerObject, processBanksArray and processObjectsArray, which pass each bank and
 * object to LocationDbHelper inside one transaction. The update time and the reply's max version
 * go to shared preferences, so the next request sends that version.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ru.taltavia.faktura.multibank.api.datadroid.RequestManager;
import ru.taltavia.faktura.multibank.api.db.LocationDbHelper;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.MapBankInfo;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.TimeUtils;
import ru.taltavia.faktura.network.Constants;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class ObjectsLocationUpdate extends Request {
    public static final String URL = "json/objectsLocationUpdate";
    /**
     * Preference key for the time of the last parsed reply, checked by the daily gate in
     * checkNeedRequest.
     */
    public static final String LAST_UPDATE_DATE = "LAST_UPDATE_DATE_OF_LOCATION_DB";
    /**
     * Preference key for the last max version from the server, sent back as versionOfBD;
     * LocationDbHelper.SERVER_DB_VERSION is the default while nothing is stored.
     */
    public static final String MAX_DB_VERSION = "MAX_DB_VERSION_OF_LOCATION_DB";

    /**
     * bankId is added only when a bank was selected before and its BIC is non-empty, while
     * versionOfBD is always sent, as the decimal string of dbVersion.
     */
    private ObjectsLocationUpdate(long dbVersion) {
        super(!Request.isTestingUrl(), URL, NetworkConnection.Method.POST);

        MapBankInfo mapBankInfo = BanksHelper.getLastSelectedBank();
        String bic = mapBankInfo == null ? null : mapBankInfo.getBic();
        if (!TextUtils.isEmpty(bic)) {
            appendParameter("bankId", bic);
        }
        appendParameter("versionOfBD", "" + dbVersion);
        setSure(true);
        setContentType(CONTENT_ZIP);
    }

    public static void checkNeedRequest(SharedPreferences sharedPref, RequestManager manager) {
        // at most once a day
        if (TimeUtils.checkNeedRequest(LAST_UPDATE_DATE, 86400000L)) {
            long dbVersion = sharedPref.getLong(MAX_DB_VERSION, LocationDbHelper.SERVER_DB_VERSION);
            ObjectsLocationUpdate request = new ObjectsLocationUpdate(dbVersion);
            manager.execute(request);
        }
    }

    public static void forcedSendRequest(RequestManager manager) {
        SharedPreferences prefs = FakturaApp.getPrefs();
        // Removes the stored timestamp before delegating, so the daily gate is evaluated without a
        // previous update time.
        prefs.edit().remove(LAST_UPDATE_DATE).apply();
        checkNeedRequest(prefs, manager);
    }

    @Override
    public boolean parseIs(InputStream is, Bundle bundle) {
        long maxDBVersion = 0;
        boolean haveChanges = false;
        SQLiteDatabase db = null;
        try {
            // The database stays open for the whole parse and is closed in finally; a transaction
            // still open there ends without being marked successful, which rolls back its changes.
            db = LocationDbHelper.getInstance().openDatabase();
            JsonReader reader = new JsonReader(new InputStreamReader(is, Constants.UTF_8));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Only a non-null "object" key, in any letter case, is parsed; with no such key
                // maxDBVersion stays 0 and haveChanges stays false.
                if ("object".equalsIgnoreCase(name) && reader.peek() != JsonToken.NULL) {
                    maxDBVersion = readInnerObject(reader, db);
                    // -1 is the error state and drops the changes found so far
                    haveChanges = maxDBVersion != -1;
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // Runs whenever the stream parsed without an IOException, so the update time is stored
            // even if no "object" key was present.
            saveTransactionSuccessful(maxDBVersion);
        } catch (IOException e) {
            // The finally block still runs after this return and rolls back any unfinished
            // transaction.
            FakturaApp.crashlytics.recordException(e);
            return false;
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                LocationDbHelper.getInstance().closeDatabase();
            }
        }
        return haveChanges;
    }

    /**
     * Opens a transaction and commits it only on success. For example,
     * {"fullUpdate":true,"maxBDVersion":42,"mainUpdates":[...]} clears the table, applies the
     * banks and returns 42. If "mainUpdates" came before "fullUpdate", that array is skipped and
     * -1 is returned with the transaction left open. Returns 0 when the reply carries no
     * maxBDVersion.
     */
    private static long readInnerObject(JsonReader reader, SQLiteDatabase db) throws IOException {
        long maxDBVersion = 0;
        db.beginTransactionNonExclusive();
        reader.beginObject();
        ContentValues banksValues = new ContentValues();
        ContentValues objectsValues = new ContentValues();

        // Stays true until a non-null fullUpdate key is read, whatever its value, so any update
        // array that arrives before that key is treated as an error.
        boolean wasFullUpdate = true;//default value its full update
        boolean wasError = false;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("fullUpdate") && reader.peek() != JsonToken.NULL) {
                wasFullUpdate = false;
                if (reader.nextBoolean()) {
                    // The table is cleared inside the same transaction, so a rollback on error
                    // also restores the cleared rows.
                    LocationDbHelper.clearTable(db);
                }
            } else if (name.equals("maxBDVersion") && reader.peek() != JsonToken.NULL) {
                maxDBVersion = reader.nextLong();
            } else if (name.equals("mainUpdates") && reader.peek() != JsonToken.NULL) {
                if (wasFullUpdate) {
                    reader.skipValue();
                    wasError = true;//error state
                } else {
                    processBanksArray(db, reader, banksValues, objectsValues);
                }
            } else if (name.equals("generalUpdates") && reader.peek() != JsonToken.NULL) {
                if (wasFullUpdate) {
                    reader.skipValue();
                    wasError = true;//error state
                } else {
                    processBanksArray(db, reader, banksValues, objectsValues);
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        if (wasError) {
            // Returns without ending the transaction; parseIs closes it in finally without marking
            // it successful, which discards every write made here.
            return -1;//error state
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        return maxDBVersion;
    }

    /**
     * Each array element describes one bank. Its values default to empty strings, and it is
     * written through actionWithBanks once the element is fully read. The two ContentValues are
     * reused for every row instead of being allocated per row.
     */
    private static void processBanksArray(SQLiteDatabase db, JsonReader reader,
            ContentValues banksValues, ContentValues objectsValues) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            String headBic = "";
            String headName = "";
            String bankBic = "";
            String bankName = "";
            while (reader.hasNext()) {
                String objectName = reader.nextName();
                if (objectName.equalsIgnoreCase("bankBic") && reader.peek() != JsonToken.NULL) {
                    bankBic = reader.nextString();
                } else if (objectName.equalsIgnoreCase("bankName") && reader.peek() != JsonToken.NULL) {
                    bankName = reader.nextString();
                } else if (objectName.equalsIgnoreCase("headBic") && reader.peek() != JsonToken.NULL) {
                    headBic = reader.nextString();
                } else if (objectName.equalsIgnoreCase("headName") && reader.peek() != JsonToken.NULL) {
                    headName = reader.nextString();
                } else if (objectName.equalsIgnoreCase("objects") && reader.peek() != JsonToken.NULL) {
                    // Uses the BICs read so far, so bankBic and headBic must come before "objects"
                    // in the element, or the objects are stored with empty strings.
                    processObjectsArray(db, reader, objectsValues, headBic, bankBic);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            LocationDbHelper.actionWithBanks(db, banksValues, bankBic, bankName, headBic, headName);
        }
        reader.endArray();
    }

    /**
     * Each element is converted into objectsValues and then applied at once with its own action,
     * so the shared ContentValues holds only one object at a time.
     */
    private static void processObjectsArray(SQLiteDatabase db, JsonReader reader,
            ContentValues objectsValues, String headBic, String bankBic)
            throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            LocationDbHelper.Actions action = convertToLocationUpdateObject(reader, objectsValues, headBic, bankBic);
            LocationDbHelper.actionWithObject(db, action, objectsValues);
        }
        reader.endArray();
    }

    /**
     * Fields that are missing or null keep their defaults: empty strings, and 0 for latitude and
     * longitude. The values go into cv before the action is resolved.
     */
    public static LocationDbHelper.Actions convertToLocationUpdateObject(JsonReader reader,
            ContentValues cv, String headBic, String bankBic) throws
            IOException {

        reader.beginObject();
        String uiid = "";
        String objectName = "";
        String address = "";
        double latitude = 0;
        double longitude = 0;
        String type = "";
        String services = "";
        String currencies = "";
        String actionStr = "";
        String workTime = "";
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("uiid") && reader.peek() != JsonToken.NULL) {
                uiid = reader.nextString();
            } else if (name.equals("name") && reader.peek() != JsonToken.NULL) {
                objectName = reader.nextString();
            } else if (name.equals("address") && reader.peek() != JsonToken.NULL) {
                address = reader.nextString();
            } else if (name.equals("latitude") && reader.peek() != JsonToken.NULL) {
                latitude = reader.nextDouble();
            } else if (name.equals("longitude") && reader.peek() != JsonToken.NULL) {
                longitude = reader.nextDouble();
            } else if (name.equals("type") && reader.peek() != JsonToken.NULL) {
                type = reader.nextString();
            } else if (name.equals("services") && reader.peek() != JsonToken.NULL) {
                services = reader.nextString();
            } else if (name.equals("currencies") && reader.peek() != JsonToken.NULL) {
                currencies = reader.nextString();
            } else if (name.equals("action") && reader.peek() != JsonToken.NULL) {
                actionStr = reader.nextString();
            } else if (name.equals("workTime") && reader.peek() != JsonToken.NULL) {
                workTime = reader.nextString();
            } else {
                reader.skipValue();
            }
        }

        LocationDbHelper.putValuesInObject(cv, headBic, bankBic, uiid, objectName, address,
                type, services, currencies, latitude, longitude, workTime);

        reader.endObject();

        LocationDbHelper.Actions action;
        try {
            // valueOf matches the constant name exactly, so a missing action (an empty string) or
            // an unknown one is recorded and falls back to CREATED.
            action = LocationDbHelper.Actions.valueOf(actionStr);
        } catch (IllegalArgumentException e) {
            FakturaApp.crashlytics.recordException(e);
            action = LocationDbHelper.Actions.CREATED;
        }
        return action;
    }

    private static void saveTransactionSuccessful(long maxDBVersion) {
        SharedPreferences.Editor editor = FakturaApp.getPrefs().edit();
        // The timestamp is always written, which restarts the daily gate.
        editor.putLong(LAST_UPDATE_DATE, System.currentTimeMillis());
        // A zero version, meaning the reply had no maxBDVersion or no object at all, leaves the
        // previously stored version in place.
        if (maxDBVersion != 0) {
            editor.putLong(MAX_DB_VERSION, maxDBVersion);
        }
        editor.apply();
    }

    /**
     * Creator for Request object
     */
    public static final Parcelable.Creator<ObjectsLocationUpdate> CREATOR
            = new Parcelable.Creator<ObjectsLocationUpdate>() {

        @Override
        public ObjectsLocationUpdate createFromParcel(Parcel source) {
            // Rebuilds the request through the parcel constructor below.
            return new ObjectsLocationUpdate(source);
        }

        @Override
        public ObjectsLocationUpdate[] newArray(int size) {
            return new ObjectsLocationUpdate[size];
        }
    };

    /**
     * Constructor
     *
     * @param source - parcel
     */
    private ObjectsLocationUpdate(Parcel source) {
        // Restores only what the base Request writes to the parcel; this class keeps no fields of
        // its own.
        super(source);
    }
}
