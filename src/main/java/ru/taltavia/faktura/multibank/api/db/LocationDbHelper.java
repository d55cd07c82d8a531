/*
 * Keeps a local SQLite store of bank points ("objects" such as ATMs, departments and terminals)
 * and the banks they belong to. The store starts from a prebuilt asset file, and one shared helper
 * gives access to it. initialize copies the asset over the on-disk file whenever that file is
 * missing or its stored version differs from DB_VERSION. Callers share one connection through
 * openDatabase/closeDatabase, which count opens, so each open must be matched by a close. Rows are
 * written through putValuesInObject, actionWithObject and actionWithBanks on a database handle the
 * caller passes in. getPoints builds a filtered query for one bank and turns the matching rows
 * into map points, watching a shared request counter so it can abandon stale reads.
 */
package ru.taltavia.faktura.multibank.api.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import ru.taltavia.faktura.multibank.map.Filter;
import ru.taltavia.faktura.multibank.map.InputPoint;
import ru.taltavia.faktura.multibank.map.WorkTime;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.utils.FakturaLog;

public class LocationDbHelper extends SQLiteOpenHelper {

	private static final String LOG_TAG = LocationDbHelper.class.getName();
	private static final String DB_PATH = FakturaApp.getAppContext().getDatabasePath("locations.db").getAbsolutePath();
	/**
	 * Parent directory of the database file, keeping its trailing separator, made by cutting the
	 * file name off DB_PATH. copyInitialDbFromAssets creates it if it is absent.
	 */
	private static final String DB_FOLDER = DB_PATH.replace("locations.db", "");
	private static final String DB_NAME = "locations.db";
	private static final int DB_FILES_COPY_BUFFER_SIZE = 8192;

	public static final long SERVER_DB_VERSION = 22640;
	/**
	 * Schema version passed to SQLiteOpenHelper, and also the version the copied asset file must
	 * carry. isInitialized treats any other stored version as not initialised, which triggers a
	 * fresh copy.
	 */
	private static final int DB_VERSION = 17;

	private static LocationDbHelper mInstance = null;
	/**
	 * Shared counter of map queries. incrementRequestId bumps it, and getPoints stops reading rows
	 * once it no longer equals the id that query started with.
	 */
	private static int requestId = 0;

	/**
	 * A ATM, D - Department, T - Terminal
	 */
	public static final String DEPARTMENT = "D";
	public static final String TERMINAL = "T";
	public static final String ATM = "A";

	/**
	 * u - CASH_WITHDRAWAL, h - ADDING_FUNDS
	 */
	public static final String CASH_WITHDRAWAL = "u";
	public static final String ADDING_FUNDS = "h";

	private static final String TABLE_OBJECTS = "objects";
	private static final String TABLE_BANKS = "banks";

	/**
	 * Connection shared by all callers while mOpenCounter is above zero. openDatabase and
	 * closeDatabase change both under the helper's lock.
	 */
	private SQLiteDatabase mDatabase;
	private int mOpenCounter;

	/**
	 * Bank table keyed by BIC. is_main is 1 for a head bank and 0 for a branch, as set by
	 * actionWithBanks.
	 */
	private static final String CREATE_BANKS_STRING = "create table " + TABLE_BANKS + " ("
			+ BankFields.bank_bic.toString() + " char[10] primary key ,"
			+ BankFields.bank_name.toString() + " char[150], "
			+ BankFields.is_main.toString() + " smallint"
			+ ");";

	/**
	 * Object rows keyed by _id. Each row carries both its own bank BIC and its head bank BIC, so
	 * queries match a bank on either column.
	 */
	private static final String CREATE_OBJECT_STRING = "create table " + TABLE_OBJECTS + " ("
			+ ObjectFields._id.toString() + " char[20] primary key, "
			+ ObjectFields.head_bic.toString() + " char[10], "
			+ ObjectFields.bank_bic.toString() + " char[10], "
			+ ObjectFields.type.toString() + " char[2], "
			+ ObjectFields.services.toString() + " char[8], "
			+ ObjectFields.currencies.toString() + " char[16], "
			+ ObjectFields.name.toString() + " char[150], "
			+ ObjectFields.latitude.toString() + " double, "
			+ ObjectFields.longitude.toString() + " double, "
			+ ObjectFields.address.toString() + " char[150], "
			+ ObjectFields.work_time.toString() + " char[4000]"
			+ ");";

	/**
	 * Creates the single helper on first use; synchronized so that concurrent first calls cannot
	 * create two instances.
	 */
	public static synchronized LocationDbHelper getInstance() {
		if (mInstance == null) {
			mInstance = new LocationDbHelper();
		}
		return mInstance;
	}

	private LocationDbHelper() {
		super(FakturaApp.getAppContext(), DB_NAME, null, DB_VERSION);
	}

	/**
	 * When isInitialized reports false, the two preference keys for the location database are
	 * removed and the bundled asset is copied over DB_PATH. A failed copy surfaces as the
	 * SQLiteException thrown by copyInitialDbFromAssets.
	 */
	public static void initialize() {
		if (!isInitialized()) {
			FakturaApp.getPrefs().edit().remove("LAST_UPDATE_DATE_OF_LOCATION_DB").remove("MAX_DB_VERSION_OF_LOCATION_DB").apply();
			copyInitialDbFromAssets();
		}
	}

	/**
	 * Opens the file read-only just to read its user version. A missing or unreadable file raises
	 * SQLiteException, which is recorded and treated as not initialised. Example: a file at
	 * version 16 with DB_VERSION 17 returns false.
	 */
	private static boolean isInitialized() {
		boolean result = true;
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
			if (db != null) {
				if (db.getVersion() != DB_VERSION){
					result = false;
				}
			} else {
				result = false;
			}
		} catch (SQLiteException e){
			FakturaApp.crashlytics.recordException(e);
			FakturaLog.w(LOG_TAG, e.getMessage());
			result = false;
		} finally {
			if (db != null)
				db.close();
		}

		return result;
	}

	/**
	 * Streams the asset named DB_NAME into DB_PATH in 8192-byte chunks, overwriting any existing
	 * file. If the folder neither exists nor can be created, nothing is written and no error is
	 * raised. Any IOException is logged and rethrown as SQLiteException.
	 */
	private static void copyInitialDbFromAssets() {
		try {
			InputStream inputStream = new BufferedInputStream(FakturaApp.getAppContext().getAssets().open(DB_NAME), DB_FILES_COPY_BUFFER_SIZE);

			OutputStream outputStream = null;
			File dbFolder = new File(DB_FOLDER);
			if (dbFolder.exists() || dbFolder.mkdir()) {
				outputStream = new BufferedOutputStream(new FileOutputStream(DB_PATH), DB_FILES_COPY_BUFFER_SIZE);

				byte[] buffer = new byte[DB_FILES_COPY_BUFFER_SIZE];
				int length;
				while ((length = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}

				outputStream.flush();
			}
			if (outputStream != null)
				outputStream.close();
			inputStream.close();

		} catch (IOException e) {
			FakturaApp.crashlytics.recordException(e);
			FakturaLog.w(LOG_TAG, e.getMessage());
			throw new SQLiteException("Fail to copy initial db from assets");
		}
	}

	/**
	 * Creates both tables empty when SQLiteOpenHelper opens a database that reports version 0,
	 * that is, one it has just created.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_BANKS_STRING);
		db.execSQL(CREATE_OBJECT_STRING);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	/**
	 * The first open (counter going from 0 to 1) fetches the writable database and enables
	 * write-ahead logging; later opens return the same object. mInstance is the singleton made by
	 * getInstance.
	 */
	public synchronized SQLiteDatabase openDatabase() {
		mOpenCounter++;
		if (mOpenCounter == 1) {
			mDatabase = mInstance.getWritableDatabase();
			mDatabase.enableWriteAheadLogging();
		}
		return mDatabase;
	}

	/**
	 * Closes the shared connection only when the last open has been matched. Each call must pair
	 * with an earlier openDatabase.
	 */
	public synchronized void closeDatabase() {
		mOpenCounter--;
		if (mOpenCounter == 0) {
			mDatabase.close();
		}
	}

	/**
	 * Drops and recreates both tables on the given handle, leaving them empty with the current
	 * schema.
	 */
	public static void clearTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BANKS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_OBJECTS);
		db.execSQL(CREATE_BANKS_STRING);
		db.execSQL(CREATE_OBJECT_STRING);
	}

	/**
	 * Returns SQL text without running it. The query counts objects whose own or head BIC equals
	 * bicBank, with the value placed directly inside quotes in the string.
	 */
	public static String getCountByBank(String bicBank) {
		return  "select count(*) FROM " + TABLE_OBJECTS + " WHERE "
				+ ObjectFields.bank_bic.toString() + " = '" + bicBank + "'"
				+ " OR " + ObjectFields.head_bic.toString() + " = '" + bicBank + "'";
	}

	/**
	 * Returns SQL text that lists head banks (is_main=1) ordered by name. whereClause is appended
	 * right after the closing parenthesis, so it must be empty or start with its own connector.
	 * For example, " AND bank_name LIKE 'A%'" gives "WHERE (is_main=1 ) AND bank_name LIKE 'A%'
	 * order by bank_name".
	 */
	public static String getHeadBanks(String whereClause) {
		return "select DISTINCT " +
				BankFields.bank_bic.toString() + ", " +
				BankFields.bank_bic.toString() + ", " +
				BankFields.bank_name.toString() +
				" FROM " + TABLE_BANKS +
				" WHERE (" + BankFields.is_main.toString() + "=1 )" +
				whereClause +
				" order by " + BankFields.bank_name.toString();
	}

	/**
	 * A count query always returns exactly one row, so reading it after moveToFirst needs no
	 * check.
	 */
	private static boolean containsBank(SQLiteDatabase db, String bicBank){
		Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_BANKS + " where " +
				BankFields.bank_bic.toString() +	" = ?" + " LIMIT 1"
				, new String[]{String.valueOf(bicBank)});
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count > 0;
	}

	/**
	 * Opens and closes the shared connection itself. Returns true when at least one object of the
	 * bank, matched on its own or head BIC, has a work_time that is neither NULL nor empty.
	 */
	public static boolean bankHasWorkTime(String bankBic) {

		Cursor cursor = LocationDbHelper.getInstance().openDatabase().rawQuery(
				"select count(*) FROM " + TABLE_OBJECTS +
						" WHERE (" + ObjectFields.bank_bic.toString() + " = ?" +
						" OR " + ObjectFields.head_bic.toString() + " = ?) AND "+
						ObjectFields.work_time.toString() +" IS NOT NULL AND " +
						ObjectFields.work_time.toString() +" != \"\"" ,
				new String[]{String.valueOf(bankBic), String.valueOf(bankBic)});
		cursor.moveToFirst();
		int k=cursor.getInt(0);
		cursor.close();
		LocationDbHelper.getInstance().closeDatabase();
		return k > 0;
	}

	/**
	 * Returns the raw work_time text of the object with this _id, or null when no row matches or
	 * the column is NULL.
	 */
	public static String getWorkTime(String id) {

		String time = null;

		Cursor cursor = LocationDbHelper.getInstance().openDatabase().rawQuery(
				"select " + ObjectFields.work_time.toString()+
						" FROM " + TABLE_OBJECTS +
						" WHERE (" +
						ObjectFields._id.toString() + " = ?" + ")" , new String[]{String.valueOf(id)});

		if (cursor.moveToFirst()){
			time = cursor.getString(0);
		}

		cursor.close();
		LocationDbHelper.getInstance().closeDatabase();

		return time;
	}

	/**
	 * CREATED inserts cv as a new row. UPDATED and DELETED find the row by the _id value inside
	 * cv, so cv must carry it. cv is cleared afterwards in every case, so the same instance can be
	 * refilled by putValuesInObject.
	 */
	public static void actionWithObject(SQLiteDatabase db, Actions action, ContentValues cv) {
		String _id = ObjectFields._id.toString();
		switch (action) {
			case CREATED:
				db.insert(TABLE_OBJECTS, null, cv);
				break;
			case UPDATED:
				db.update(TABLE_OBJECTS, cv, _id + " = ?", new String[]{String.valueOf(cv.get(_id))});
				break;
			case DELETED:
				db.delete(TABLE_OBJECTS, _id + " = ?", new String[]{String.valueOf(cv.get(_id))});
				break;
		}
		cv.clear();
	}

	/**
	 * Writes every object column into cv and returns the same instance, so it can be passed
	 * straight to actionWithObject.
	 */
	public static ContentValues putValuesInObject(ContentValues cv, String head_bic, String bank_bic,
                                                  String _id, String name, String address,
                                                  String type, String services, String currencies,
                                                  double latitude, double longitude, String worktime) {
		cv.put(ObjectFields.bank_bic.toString(), bank_bic);
		cv.put(ObjectFields.head_bic.toString(), head_bic);

		cv.put(ObjectFields._id.toString(), _id);
		cv.put(ObjectFields.name.toString(), name);
		cv.put(ObjectFields.address.toString(), address);
		cv.put(ObjectFields.type.toString(), type);
		cv.put(ObjectFields.services.toString(), services);
		cv.put(ObjectFields.currencies.toString(), currencies);
		cv.put(ObjectFields.latitude.toString(), latitude);
		cv.put(ObjectFields.longitude.toString(), longitude);
		cv.put(ObjectFields.work_time.toString(), worktime);

		return cv;
	}

	/**
	 * Inserts the bank if its BIC is new, marked as main when its BIC equals the head BIC
	 * (ignoring case). For a branch, it also inserts the head bank as main if that bank is absent.
	 * Example: bic "0002" with head "0001", neither stored, gives two rows: 0002 with is_main 0
	 * and 0001 with is_main 1. Rows that already exist are never updated.
	 */
	public static void actionWithBanks(SQLiteDatabase db, ContentValues cv, String bank_bic, String bank_name, String bank_bic_head, String bank_head_name) {
		boolean is_main = bank_bic.equalsIgnoreCase(bank_bic_head);
		if (!containsBank(db, bank_bic)){
			cv.put(BankFields.bank_bic.toString(), bank_bic);
			cv.put(BankFields.bank_name.toString(), bank_name);
			cv.put(BankFields.is_main.toString(), is_main ? 1 : 0);
			db.insert(TABLE_BANKS, null, cv);
			cv.clear();
		}
		if (!is_main && !containsBank(db, bank_bic_head)) {
			cv.put(BankFields.bank_bic.toString(), bank_bic_head);
			cv.put(BankFields.bank_name.toString(), bank_head_name);
			cv.put(BankFields.is_main.toString(), 1);
			db.insert(TABLE_BANKS, null, cv);
			cv.clear();
		}
	}

	/**
	 * Returns the new value, which a query passes to getPoints as currentRequestId; any later
	 * increment makes that query stop early.
	 */
	public static int incrementRequestId() {
		return ++requestId;
	}

	/**
	 * Returns null when the filter or its BIC is missing, or when the query finds no rows.
	 * Otherwise it returns a list, which may be empty after work-time filtering or cut short by a
	 * newer request. The bank is matched on own or head BIC through bound parameters, while the
	 * type, services and currencies conditions are built as literal SQL.
	 */
	public static ArrayList<InputPoint> getPoints(boolean toSort, Filter filter, int currentRequestId) {

		if (filter == null || TextUtils.isEmpty(filter.getBic()))
			return null;

		String bicBank = filter.getBic();
		String type = filter.getType();
		String services = filter.getServices();
		String currencies = filter.getCurrencies();

		StringBuilder select = new StringBuilder("select * FROM " + TABLE_OBJECTS +
				" WHERE (" + ObjectFields.bank_bic.toString() + " = ?" +
				" OR " + ObjectFields.head_bic.toString() + " = ?)");

		// The type letters choose the clauses. ATM rows can be narrowed further by services and
		// currencies, while department and terminal rows match on type alone. Example: type "AD"
		// with services "u" yields " AND ((type ='A' AND (services LIKE '%u%' )) OR type ='D' )".
		if (!TextUtils.isEmpty(type)) {
			boolean filterATM = type.contains(ATM);
			boolean filterDepartment = type.contains(DEPARTMENT);
			boolean filterTerminal = type.contains(TERMINAL);

			boolean hasServices = !TextUtils.isEmpty(services) &&
					(services.contains(CASH_WITHDRAWAL) || services.contains(ADDING_FUNDS));
			boolean hasCurrencies = !TextUtils.isEmpty(currencies) &&
					(currencies.contains("R") || currencies.contains("U") || currencies.contains("E"));

			if (filterATM) {
				boolean atmFilteredByParams = hasServices || hasCurrencies;
				// The extra parentheses keep the ATM-only service and currency conditions from
				// binding to the department/terminal OR that follows.
				boolean needToParentBraces = (filterDepartment || filterTerminal) && atmFilteredByParams;
				select.append(" AND (");

				if (needToParentBraces)
					select.append("(");
				select.append(ObjectFields.type.toString()).append(" ='").append(ATM).append("'");

				if (hasServices) {
					select.append(" AND (").append(ObjectFields.services.toString()).append(" LIKE '%")
							.append(services.contains(CASH_WITHDRAWAL) ? CASH_WITHDRAWAL + "%' OR services LIKE '%" : "")
							.append(services.contains(ADDING_FUNDS) ? ADDING_FUNDS + "%' OR services LIKE '%" : "");
					// Each chosen code appends a trailing "%' OR services LIKE '%". Cutting 19
					// characters removes "OR services LIKE '%" from the last one, leaving "%' "
					// before the closing parenthesis. Example: "uh" gives "(services LIKE '%u%' OR
					// services LIKE '%h%' )".
					select.delete(select.length() - 19, select.length()).append(")");
				}

				if (hasCurrencies) {
					select.append(" AND (").append(ObjectFields.currencies.toString()).append(" LIKE '%")
							.append(currencies.contains("R") ? "R%' OR currencies LIKE '%" : "")
							.append(currencies.contains("U") ? "U%' OR currencies LIKE '%" : "")
							.append(currencies.contains("E") ? "E%' OR currencies LIKE '%" : "");
					// Same trimming for currencies: the 21 characters removed are "OR currencies
					// LIKE '%", so the last pattern ends in "%' ".
					select.delete(select.length() - 21, select.length()).append(")");
				}
				if (needToParentBraces)
					select.append(")");
			}

			if (filterDepartment || filterTerminal) {
				if (filterATM)
					select.append(" OR ");
				else
					select.append(" AND (");
				select.append(ObjectFields.type.toString()).append(" ='")
						.append(filterDepartment ? DEPARTMENT + "' OR type='" : "")
						.append(filterTerminal ? TERMINAL + "' OR type='" : "");
				// Removes the trailing "OR type='" (9 characters), giving for example "type ='D'
				// OR type='T' " when both are chosen.
				select.delete(select.length() - 9, select.length());
			}
			// Closes the parenthesis opened either by the ATM block or by the AND just above.
			select.append(")");
		}

		if (toSort) {
			select.append(" order by ").append(ObjectFields.name.toString());
		}

		Cursor cursor = LocationDbHelper.getInstance()
				.openDatabase()
				.rawQuery(select.toString(), new String[]{bicBank, bicBank});

		if (!cursor.moveToFirst()){
			cursor.close();
			LocationDbHelper.getInstance().closeDatabase();
			return null;
		}

		int indexId = cursor.getColumnIndex(ObjectFields._id.toString());
		int indexType = cursor.getColumnIndex(ObjectFields.type.toString());
		int indexServices = cursor.getColumnIndex(ObjectFields.services.toString());
		int indexCurrencies = cursor.getColumnIndex(ObjectFields.currencies.toString());
		int indexName = cursor.getColumnIndex(ObjectFields.name.toString());
		int indexAddress = cursor.getColumnIndex(ObjectFields.address.toString());
		int indexLatitude = cursor.getColumnIndex(ObjectFields.latitude.toString());
		int indexLongitude = cursor.getColumnIndex(ObjectFields.longitude.toString());
		int indexWorkTime = cursor.getColumnIndex(ObjectFields.work_time.toString());

		// NOW checks against the current time and CUSTOM_DATE against the filter's custom millis.
		// WEEKEND and ROUND_THE_CLOCK leave this null and use their own checks.
		Calendar filteredDate = null;
		if (filter.getWorkTime() == Filter.WorkTime.NOW || filter.getWorkTime() == Filter.WorkTime.CUSTOM_DATE) {
			filteredDate = Calendar.getInstance();
			if (filter.getWorkTime() == Filter.WorkTime.CUSTOM_DATE)
				filteredDate.setTimeInMillis(filter.getCustomTime());
		}

		WorkTime workTime = null;

		// The initial capacity is the row count, the most points that can be kept.
		ArrayList<InputPoint> markers = new ArrayList<>(cursor.getCount());
		// Reading stops early once a newer request has been started
		do {
			boolean containWorkTime = true;
			// With any work-time filter set, rows whose work_time fails to parse are dropped.
			// Without one, every row is kept and no WorkTime is attached.
			if (filter.getWorkTime() != null) {
				workTime = WorkTime.parse(cursor.getString(indexWorkTime));
				containWorkTime = workTime != null &&
						((filteredDate != null && workTime.isWork(filteredDate))
								|| (filter.getWorkTime() == Filter.WorkTime.WEEKEND && workTime.isWorkOnWeekend())
								|| (filter.getWorkTime() == Filter.WorkTime.ROUND_THE_CLOCK && workTime.isWorkAroundTheClock()));
			}
			if (containWorkTime) {
				InputPoint point = new InputPoint(
						cursor.getString(indexId),
						new LatLng(cursor.getDouble(indexLatitude), cursor.getDouble(indexLongitude)),
						cursor.getString(indexName),
						cursor.getString(indexAddress),
						cursor.getString(indexType),
						cursor.getString(indexServices),
						cursor.getString(indexCurrencies)
				);
				if (filter.getWorkTime() != null) {
					point.setWorkTime(workTime);
				}
				markers.add(point);
			}
		} while (cursor.moveToNext() && requestId == currentRequestId);

		cursor.close();
		LocationDbHelper.getInstance().closeDatabase();
		return markers;
	}

	private enum ObjectFields {
		_id, head_bic, bank_bic,
		type, services, currencies, name, latitude, longitude,
		address, work_time
	}

	public enum BankFields { bank_bic, bank_name, is_main }

	public enum Actions { CREATED, UPDATED, DELETED }

}
