/*
 * Rows live in static fields shared by every instance and are kept until clear is called. Only
 * reads are answered, and any sort order, or any selection beyond one column equal to one
 * argument, is rejected, whereas the platform's Contacts provider takes SQL for both.
 */
package stubs.contacts;

/*
 * Stands in for the phone's contacts: the Contacts provider (authority com.android.contacts) that the app
 * reads through ContactsContract. A test registers it with
 * Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY) and fills it with
 * add(name, numbers...); every add makes one contact holding its phone numbers.
 * It answers the app's reads only:
 * - CommonDataKinds.Phone.CONTENT_URI: one row per phone number (_id, contact_id, display_name, data1),
 *   selection null or "<column>=?" (the app uses "contact_id=?"), in the order added;
 * - PhoneLookup.CONTENT_FILTER_URI/<number>: the contacts whose number is the same phone number
 *   (compared as the phone does, ignoring formatting and prefixes) with _id, display_name, number,
 *   photo_thumb_uri (no photos here, so null);
 * - Contacts.CONTENT_URI/<id>, the Uri the contact picker hands back: _id, display_name, has_phone_number;
 * - Data.CONTENT_URI/<id>, a phone data row as the contacts app opens it: also contact_id, mimetype, data1.
 */

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneContactsProvider extends ContentProvider {

	private static final String TAG = "PhoneContactsProvider";

	private static final int PHONES = 1;
	private static final int PHONE_LOOKUP = 2;
	private static final int CONTACT = 3;
	private static final int DATA = 4;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA);
	}

	private static final String[] PHONE_COLUMNS = { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER };
	private static final String[] LOOKUP_COLUMNS = { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER,
			PhoneLookup.PHOTO_THUMBNAIL_URI };
	private static final String[] CONTACT_COLUMNS = { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER };
	private static final String[] DATA_COLUMNS = { Data._ID, Data.CONTACT_ID, Data.DISPLAY_NAME, Data.HAS_PHONE_NUMBER,
			Data.MIMETYPE, Data.DATA1 };

	/** A selection the app passes: one column compared with one argument, e.g. "contact_id=?". */
	private static final Pattern COLUMN_EQUALS_ARG = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*");

	/** One entry per phone number: data id, contact id, name, number. */
	private static final List<Object[]> ENTRIES = new ArrayList<Object[]>();
	private static long nextId = 1;

	/** Adds a contact with its phone numbers (one data row each) and returns the contact's id. */
	public static synchronized long add(String name, String... numbers) {
		// Contact and data ids come from one counter, so they never coincide. A contact added with
		// no numbers gets an id but no row, so no query finds it, while the platform provider
		// keeps such a contact with has_phone_number 0.
		long contactId = nextId++;
		for (String number : numbers) {
			long dataId = nextId++;
			ENTRIES.add(new Object[] { dataId, contactId, name, number });
			Log.d(TAG, "added contact " + contactId + " " + name + " " + number);
		}
		return contactId;
	}

	/** Forgets every contact. */
	public static synchronized void clear() {
		ENTRIES.clear();
		nextId = 1;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Log.d(TAG, "query " + uri + " " + Arrays.toString(projection) + " " + selection + " "
				+ Arrays.toString(selectionArgs) + " " + sortOrder);
		if (sortOrder != null) {
			throw new IllegalArgumentException("Unsupported sort order " + sortOrder);
		}
		int match = MATCHER.match(uri);
		String[] columns;
		switch (match) {
		case PHONES:
			columns = PHONE_COLUMNS;
			break;
		case PHONE_LOOKUP:
			columns = LOOKUP_COLUMNS;
			break;
		case CONTACT:
			columns = CONTACT_COLUMNS;
			break;
		case DATA:
			columns = DATA_COLUMNS;
			break;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		if (projection == null) {
			projection = columns;
		}
		for (String column : projection) {
			if (!Arrays.asList(columns).contains(column)) {
				throw new IllegalArgumentException("Invalid column " + column);
			}
		}

		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		synchronized (PhoneContactsProvider.class) {
			for (Object[] entry : ENTRIES) {
				if (match == PHONES) {
					rows.add(row(columns, entry[0], entry[1], entry[2], entry[3]));
				} else if (match == PHONE_LOOKUP) {
					// The real provider adds the selection to its SQL; the app passes the number there,
					// which holds for every row, so only the number in the Uri narrows the answer.
					if (PhoneNumberUtils.compare(uri.getLastPathSegment(), (String) entry[3])) {
						rows.add(row(columns, entry[1], entry[2], entry[3], null));
					}
				} else if (match == CONTACT) {
					if (entry[1].equals(ContentUris.parseId(uri)) && rows.isEmpty()) {
						rows.add(row(columns, entry[1], entry[2], 1));
					}
				} else if (entry[0].equals(ContentUris.parseId(uri))) {
					rows.add(row(columns, entry[0], entry[1], entry[2], 1, Phone.CONTENT_ITEM_TYPE, entry[3]));
				}
			}
		}

		String filterColumn = null;
		if (selection != null && match != PHONE_LOOKUP) {
			Matcher m = COLUMN_EQUALS_ARG.matcher(selection);
			if (!m.matches() || !Arrays.asList(columns).contains(m.group(1)) || selectionArgs == null
					|| selectionArgs.length != 1) {
				throw new IllegalArgumentException("Unsupported selection " + selection);
			}
			filterColumn = m.group(1);
		}

		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map<String, Object> row : rows) {
			if (filterColumn != null && !String.valueOf(row.get(filterColumn)).equals(selectionArgs[0])) {
				continue;
			}
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		Log.d(TAG, "rows " + cursor.getCount());
		return cursor;
	}

	private static Map<String, Object> row(String[] columns, Object... values) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < columns.length; i++) {
			row.put(columns[i], values[i]);
		}
		return row;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("The app does not write contacts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not write contacts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not write contacts");
	}
}
