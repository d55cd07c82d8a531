/*
 * Reads the device address book through the ContentResolver for three uses: looking up one number
 * through the phone-lookup filter, building payment items from contacts whose name or number
 * contains typed text, and listing every contact that has a phone number as a UserContact. Each
 * public entry point returns null when READ_CONTACTS is not granted, before any query runs.
 * Searches go through retrieveContactRecords, which builds the LIKE filter, and then through
 * query, which turns security and SQLite errors into a null cursor. Numbers are compared after
 * normalizeNumber keeps only digits and drops one leading 7 or 8.
 */
package ru.taltavia.faktura.multibank.datamanager;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.db.ServicesDbHelper;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.CategoryType;
import ru.taltavia.faktura.multibank.model.PaymentContact;
import ru.taltavia.faktura.multibank.model.PaymentItem;
import ru.taltavia.faktura.multibank.model.UserContact;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.utils.FakturaLog;

/**
 * Helper for contacts search
 */
public class ContactsHelper {

	/**
	 * Rows come ordered by the contact's sort key, and within one contact its primary number comes
	 * first.
	 */
	private static final String SORT_ORDER = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY +
			" ASC, " + ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC";
	/**
	 * Digit count after normalizeNumber; only numbers of exactly this length become payment items,
	 * e.g. "+7 912 345-67-89" gives "9123456789", which has 10 digits.
	 */
	private static final int NORMALIZED_NUMBER_LENGTH = 10;

	/**
	 * Get CONTENT_FILTER_URI and some projection for ContentProvider to search only first exact match
	 * @param context - application context
	 */
	public static Cursor retrieveContactRecord(Context context, String insertedNumber, String[] projection) {

		if (!PermissionUtils.permissionGranted(context, Manifest.permission.READ_CONTACTS))
			return null;

		// define the table to work with
		Uri CONTENT_FILTER_URI = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
		// define the DisplayNameContacts URI
		Uri DisplayNameContacts_URI = Uri.withAppendedPath(CONTENT_FILTER_URI, Uri.encode(insertedNumber));

		if (DisplayNameContacts_URI != null) {
			// The filter URI carries the encoded number, so the provider returns only matching
			// rows; the caller owns the cursor and must close it, and gets null if the query
			// failed.
			return query(context, DisplayNameContacts_URI,
					projection, null, null, null);
		} else {
			return null;
		}
	}

	/**
	 * Search contacts by part of number and name(with auto adding payment items)
	 */
	public static ArrayList<PaymentItem> getPaymentItemsFromContacts(String insertedNumber){
		Context context = FakturaApp.getAppContext();

		if (!PermissionUtils.permissionGranted(context, Manifest.permission.READ_CONTACTS))
			return null;

		BankSettings settings = BanksHelper.getSelectedBankSettings();
		String categories = ServicesDbHelper.getCategories();
		// Cellular payment needs selected bank settings with the flag on and a category list
		// containing BILLING_ITEM1; transfer by phone needs only the bank setting.
		boolean paySupport = settings != null && settings.isFsgEnabled() && categories != null;
		// fsg support
		boolean paymentCellular = paySupport && categories.contains(CategoryType.BILLING_ITEM1.name());
		// internal transfer support
		boolean internalTransfer = settings != null && settings.isShowTransfersByPhone();

		// With neither feature enabled there is nothing to offer, so the contacts are never
		// queried.
		if (!paymentCellular && !internalTransfer)
			return null;

		String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER};

		Cursor c = retrieveContactRecords(context, insertedNumber, projection);
		// Null means no cursor or no match; a returned list can still be empty when no matched
		// number normalizes to ten digits.
		if (c == null || c.getCount() == 0)
			return null;

		ArrayList<PaymentItem> items = new ArrayList<>(c.getCount());
		while(c.moveToNext()) {
			String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			// "8 (912) 345-67-89" becomes "9123456789" and is accepted; a short number such as
			// "112" becomes "112" and is skipped.
			if (normalizeNumber(number).length() == NORMALIZED_NUMBER_LENGTH){
				String name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				// One qualifying number yields up to two items, the transfer first and then the
				// cellular payment, both built from the raw number as stored.
				if (internalTransfer)
					items.add(PaymentContact.transferByPhone(name, number));
				if (paymentCellular)
					items.add(PaymentContact.paymentCellular(name, number));
			}
		}
		c.close();
		return items;
	}

	/**
	 * Get all contacts on device
	 */
	public static ArrayList<UserContact> getAllContacts() {
		Context context = FakturaApp.getAppContext();

		if (!PermissionUtils.permissionGranted(context, Manifest.permission.READ_CONTACTS))
			return null;

		ArrayList<UserContact> contactsArrayList = new ArrayList<>();

		Cursor phones = query(context, Contacts.CONTENT_URI, null, null, null, null);
		if (phones != null) {
			if (phones.getCount() > 0) {
				while (phones.moveToNext()) {

					// Contacts without any phone number are skipped entirely.
					if (Integer.parseInt(phones.getString(
							phones.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) {

						String id = phones.getString(phones.getColumnIndex(Contacts._ID));
						String displayName = phones.getString(phones.getColumnIndex(Contacts.DISPLAY_NAME));
						String name = null;
						String surname = null;
						String selectionStructured = ContactsContract.Data.MIMETYPE + " = ?";
						String[] selectionStructuredArgs = {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
						String sortOrderStructured = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
						// Loads every structured-name row on the device, sorted by given name; the
						// loop below takes the first row whose display name equals this contact's.
						Cursor structured = context.getContentResolver().query(Data.CONTENT_URI, null, selectionStructured, selectionStructuredArgs, sortOrderStructured);
						while (structured.moveToNext()) {
							String _name = structured.getString(structured.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
							// On a match, surname is the family name and name is the display name
							// with that family name replaced by the empty-string resource; without
							// a family name, name is the whole display name.
							if (_name != null && _name.equals(displayName)) {
								surname =
										structured.getString(structured.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));

								if (!_name.isEmpty() && surname != null && !surname.isEmpty()) {
									name = _name.replace(surname, context.getString(R.string.empty));
								}
								if (surname == null || surname.isEmpty()) {
									name = _name;
								}
								break;
							}
							// Rows that do not match set name to the contact's display name, so if
							// no row matches name falls back to it; if there are no rows at all,
							// name and surname stay null.
							name = displayName;
						}
						structured.close();

						Cursor emailQueery = context.getContentResolver()
								.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
										ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);

						String mail = null;
						// Only the first email row is kept.
						if (emailQueery.moveToFirst()) {
							mail = emailQueery.getString(emailQueery.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
						}
						emailQueery.close();

						// Only the first phone row is kept; a null cursor leaves the number empty
						// below.
						Cursor telephony = query(context,
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
								new String[]{id}, null);

						String telephoneNumber = null;
						if (telephony != null) {
							if (telephony.moveToFirst()) {
								telephoneNumber = telephony.getString(telephony.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							}
							telephony.close();
						}

						// UserContact always receives a non-null number, an empty string when none
						// was read.
						if (telephoneNumber == null) {
							telephoneNumber = "";
						}
						contactsArrayList.add(new UserContact(telephoneNumber, surname, name, mail));
					}
				}
			}
			phones.close();
		}
		return contactsArrayList;
	}

	// ================================ internal =================================================

	private static Cursor retrieveContactRecords(Context context, String insertedNumber, String[] projection) {

		if (!PermissionUtils.permissionGranted(context, Manifest.permission.READ_CONTACTS))
			return null;

		String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? OR " +
				ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?";

		String[] selectionArguments;
		String normalizedNumber = normalizeNumber(insertedNumber);
		// "+7 912" normalizes to "912", three digits, so a third clause matches "%912%" against
		// the normalized column; "89" normalizes to "9", so only name and raw number are searched.
		if (normalizedNumber.length() > 2) {
			selection += " OR " + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?";
			String wildcard = "%";
			selectionArguments = new String[]{
					wildcard + insertedNumber + wildcard,
					wildcard + insertedNumber + wildcard,
					wildcard + normalizedNumber + wildcard
			};
		} else {
			String wildcard = "%";
			selectionArguments = new String[]{
					wildcard + insertedNumber + wildcard,
					wildcard + insertedNumber + wildcard
			};
		}

		return query(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArguments, SORT_ORDER);
	}

	private static Cursor query(Context context, Uri uri,
								String[] projection, String selection,
								String[] selectionArgs, String sortOrder) {
		ContentResolver cr = context.getContentResolver();
		if (cr != null) {
			try {
				// Errors are logged and recorded, and the method falls through to return null; the
				// caller must close any returned cursor.
				return cr.query(uri, projection, selection, selectionArgs, sortOrder);
			} catch (SecurityException | SQLiteException e) {
				FakturaApp.crashlytics.recordException(e);
				FakturaLog.e(ContactsHelper.class.getSimpleName(), "error on search in contacts", e);
			}
		}

		return null;
	}

	private static String normalizeNumber(String number) {
		if (TextUtils.isEmpty(number))
			return "";

		StringBuilder sb = new StringBuilder();
		int len = number.length();
		for (int i = 0; i < len; i++) {
			char c = number.charAt(i);
			if (Character.isDigit(c)) sb.append(c);
		}

		// Drops only one leading 7 or 8: "89123456789" becomes "9123456789"; empty input, or input
		// with no digits, gives "".
		if (sb.length() > 0 && (sb.charAt(0) == '7' || sb.charAt(0) == '8')) {
			sb.deleteCharAt(0);
		}

		return sb.toString();
	}
}
