/*
 * Builds and maintains the app's copy of the device phone book and stores the user's own number.
 * Contacts are read from the Android contacts provider, normalised to international form by
 * correctTheMsisdn, de-duplicated and keyed by a running count. That map can be written to the
 * phonebook table, read back, and compared with the stored copy by getNewContacts or
 * getNewContacts_bk to find additions and removals. updateAllContactsInDB replaces the table
 * wholesale, deleteExtraOldContacts removes listed numbers from contacts_metadata, and the user's
 * identity goes to SharedPreferences. The database and preference methods catch their exceptions,
 * log them and report failure through the return value instead of throwing.
 */
package com.elteren.npd.operations;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.npd.DB.DataBaseInitializerNew;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class RegisterOperationsNew {

	/**
	 * The log tag is the runtime simple class name, so a subclass would log under its own name.
	 */
	private String		 TAG	= this.getClass().getSimpleName();
	/**
	 * Both fields are set and cleared inside insertOrUpdateMobileNumberIntoAppDB only, so they are
	 * null outside that call.
	 */
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	/**
	 * Returns an array of two maps keyed by a running count: the first map
	 * contains the msisdn numbers of the phone contacts and the second map
	 * contains their names. On error both entries are null.
	 */
	@SuppressWarnings("unchecked")
	public LinkedHashMap<String, String>[] getAllPhoneContactsFromPhone(Context context,
	        String userEnteredCountryCode, String userFullMsisdn) {

		// Java does not allow generic array creation, so a raw array is made and the unchecked
		// warning is suppressed; slot 0 holds numbers and slot 1 names, and the two maps share
		// keys.
		LinkedHashMap<String, String>[] map_array = new LinkedHashMap[2];
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> contactNamesMap = new LinkedHashMap<String, String>();

		// count rises for every row that passes the filters, including duplicates that are then
		// dropped, so keys can have gaps: rows A, A, B give "1"->A and "3"->B.
		int count = 0;
		StringBuilder sb = new StringBuilder();

		// The query sits outside the try, so a failure here reaches the caller instead of
		// producing the null pair.
		Cursor phones = context.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

		String name = "";
		String phoneNumber_trimmed = "";
		// list mirrors the stored numbers for the duplicate check; indexOf is a linear scan, so
		// the check grows with the number of contacts kept.
		ArrayList<String> list = new ArrayList<String>();
		try {
			while (phones.moveToNext()) {
				// The display name may be null; it is trimmed only when present and stored as is,
				// so the names map can hold null values.
				name = phones.getString(phones.getColumnIndex(Contacts.DISPLAY_NAME));
				if (name != null) {
					name = name.trim();
				}

				// skip * and # type numbers and numbers that are too short
				if (phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.NUMBER)).startsWith("*")
				        || phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.NUMBER)).startsWith("#")
				        || (phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.NUMBER)))
				                .replaceAll("[^\\d+]", "").length() <= context.getResources().getInteger(
				                R.integer.mobileNumber_min_length)) {
					// The length test counts only digits and plus signs, and a length equal to
					// mobileNumber_min_length is also rejected.
					continue;
				}

				// sb is reused across rows and holds only the current number's digits and plus
				// signs; every path that continues to the next row resets it with setLength(0).
				sb.append(
				        (phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.NUMBER))).replaceAll("[^\\d+]", ""));
				phoneNumber_trimmed = sb.toString();

				// With no country code the stripped number is kept as typed; otherwise it is
				// normalised, e.g. "06 1234 5678" with "+31" becomes "+31612345678".
				if (userEnteredCountryCode != null) {
					phoneNumber_trimmed = correctTheMsisdn(phoneNumber_trimmed, userEnteredCountryCode);
					sb.setLength(0);
				}

				// skip msisdn of user who is using the app
				if (userFullMsisdn != null && userFullMsisdn.equals(phoneNumber_trimmed)) {
					sb.setLength(0);
					continue;
				}
				count++;

				// check if this msisdn is already present in hashmap, yes then
				// skip that msisdn
				if (list.indexOf(phoneNumber_trimmed) == -1) {
					list.add(phoneNumber_trimmed);
					map.put("" + count, phoneNumber_trimmed);
					contactNamesMap.put("" + count, name);
				}
				sb.setLength(0);
			}

			// The logged total counts duplicates too, so it can exceed the number of map entries.
			Log.d(TAG, "Total contacts : " + count);
			phones.close();

			map_array[0] = map;
			map_array[1] = contactNamesMap;
		} catch (Exception e) {
			Log.d(TAG, "" + e);
			if (phones != null) {
				phones.close();
			}
			map_array[0] = null;
			map_array[1] = null;
		}
		return map_array;
	}

	/**
	 * Returns false or true After the successful insertion all phone contacts
	 * into app database
	 */

	public boolean insertAllContactsIntoAppDB(Context context, LinkedHashMap<String, String> map,
	        DataBaseInitializerNew myDbHelper) {

		// One ContentValues is reused for every row; each iteration overwrites both keys, so no
		// value carries over between rows.
		ContentValues initialValues = new ContentValues();
		SQLiteDatabase db = null;

		try {
			db = myDbHelper.getMyDataBase();
			int doneDeleteing = 0;
			try {
				// The delete runs before and outside the transaction: a failure is only logged,
				// and a later rollback does not restore the deleted rows.
				doneDeleteing = db.delete("phonebook", null, null);
				Log.d(TAG, "@@@@@@ updateAllContactsInDB doneDeleteing " + doneDeleteing);
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
			db.beginTransaction();

			for (@SuppressWarnings("rawtypes")
			Map.Entry entry : map.entrySet()) {

				initialValues.put("contact_id", (String) entry.getKey());
				initialValues.put("contact_msisdns", (String) entry.getValue());
				// insert reports a rejected row by returning -1 instead of throwing, so such a row
				// does not reach the catch and the method can still return true.
				db.insert("phonebook", null, initialValues);
			}
			// Marking success before the return lets endTransaction in finally commit; on an
			// exception the inserts are rolled back.
			db.setTransactionSuccessful();
			return true;

		} catch (Exception e) {
			Log.d(TAG, "" + e);
			return false;
		} finally {

			try {
				// If getMyDataBase failed, db is still null and this call throws; the empty catch
				// absorbs it so the false from the catch above is returned.
				db.endTransaction();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns Hashmap with id, mobile numbers present in app database
	 **/
	public LinkedHashMap<String, String> getAllPhoneContactsFromAppDB(DataBaseInitializerNew myDbHelper) {

		// The order matters: getString(0) below is the id and getString(1) the number list.
		String[] columns = new String[] { "contact_id", "contact_msisdns" };

		Cursor cursor = null;
		LinkedHashMap<String, String> hashmapFromAppDB = new LinkedHashMap<String, String>();

		try {

			cursor = myDbHelper.getMyDataBase().query("phonebook", columns, null, null, null, null,
			        null);
			if (cursor.getCount() == 0) { // no entry in database
				Log.d(TAG, "getAllPhoneContactsFromAppDB empty");
				return hashmapFromAppDB;

			}
			// iterate over all rows
			while (cursor.moveToNext()) {
				// id and list of contacts is paired in table

				hashmapFromAppDB.put(cursor.getString(0), cursor.getString(1));

			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
			// A failed query also yields an empty map, so callers get the same result for an error
			// and for an empty table.
			return new LinkedHashMap<String, String>();
		} finally {
			// Runs on the early empty-table return as well, so the cursor is closed on every path.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return hashmapFromAppDB;
	}

	/**
	 * Compares phone and stored contacts key by key, each value being a list of numbers joined by
	 * "|". Returns a map with keys newContacts (only unmatched phone numbers),
	 * updatedOrNEWContacts (the full phone list for each key) and deleteContacts (stored numbers
	 * no longer on the phone); each holds null when its map would be empty.
	 */
	public LinkedHashMap<String, LinkedHashMap<String, String>> getNewContacts_bk(DataBaseInitializerNew myDbHelper,
	        LinkedHashMap<String, String> hashmapFromPhone, LinkedHashMap<String, String> hashmapFromAppDB) {

		LinkedHashMap<String, String> hashmap_new_contacts_only = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> hashmap_updatedOrNew_contact_ids = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> hashmap_contact_ids_2_delete = new LinkedHashMap<String, String>();
		// Maps for final result
		LinkedHashMap<String, LinkedHashMap<String, String>> final_map = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		// split takes a regex, so the separator is escaped as "\\|" because a bare | is
		// alternation; split also drops trailing empty segments.
		String contact_separator = "|";

		String[] array_contactsFromPhone, array_contactsFromApp;

		StringBuilder modifiedContactsListToBeAdded = new StringBuilder();
		StringBuilder OnlyNewContactsListToBeAdded = new StringBuilder();
		StringBuilder ContactsToBeDeleted = new StringBuilder();

		try {
			for (Map.Entry<String, String> contact_iterator : hashmapFromPhone.entrySet()) {

				// A key absent from the stored map counts in full as both new and updated.
				if (hashmapFromAppDB == null || hashmapFromAppDB.get(contact_iterator.getKey()) == null) {
					// new id
					hashmap_updatedOrNew_contact_ids.put(contact_iterator.getKey(), contact_iterator.getValue());
					hashmap_new_contacts_only.put(contact_iterator.getKey(), contact_iterator.getValue());
					continue;
				}

				// old id
				array_contactsFromPhone = contact_iterator.getValue().split("\\" + contact_separator);
				array_contactsFromApp = hashmapFromAppDB.get(contact_iterator.getKey()).split(
				        "\\" + contact_separator);

				// to check if contact exists in Phone and not in PhoneDB then
				// add
				boolean contact_found = false;
				// The inner loop resets contact_found before each comparison, so afterwards it is
				// true only if a match was found; the initial true survives only when the stored
				// array has no elements.
				for (int i = 0; i < array_contactsFromPhone.length; i++) {
					contact_found = true;

					for (int j = 0; j < array_contactsFromApp.length; j++) {
						contact_found = false;
						if (array_contactsFromPhone[i].equals(array_contactsFromApp[j])) {
							contact_found = true;
							// contact present in both phone and app DB
							if (modifiedContactsListToBeAdded.length() == 0) {
								modifiedContactsListToBeAdded.append(array_contactsFromPhone[i]);
							} else {
								modifiedContactsListToBeAdded.append(contact_separator).append(
								        array_contactsFromPhone[i]);
							}
							break;
						}
					}

					// contact present in phone but not in app DB

					if (!contact_found) {
						// Matched and unmatched numbers are both appended, so the updated value
						// becomes every phone number in order, while only unmatched ones go to the
						// new list: phone "111|222" against stored "111" gives updated "111|222"
						// and new "222".
						if (modifiedContactsListToBeAdded.length() == 0) {
							// no contact_separator before the first contact
							modifiedContactsListToBeAdded.append(array_contactsFromPhone[i]);
						} else {
							modifiedContactsListToBeAdded.append(contact_separator).append(
							        array_contactsFromPhone[i]);
						}
						// keep track of contact only present in phone
						if (OnlyNewContactsListToBeAdded.length() == 0) {
							// no contact_separator before the first contact
							OnlyNewContactsListToBeAdded.append(array_contactsFromPhone[i]);
						} else {
							OnlyNewContactsListToBeAdded.append(contact_separator).append(
							        array_contactsFromPhone[i]);
						}
					}

				}

				// Stored for every shared key, even when nothing changed.
				hashmap_updatedOrNew_contact_ids.put(contact_iterator.getKey(),
				        modifiedContactsListToBeAdded.toString());
				if (OnlyNewContactsListToBeAdded.length() > 0) {
					hashmap_new_contacts_only
					        .put(contact_iterator.getKey(), OnlyNewContactsListToBeAdded.toString());
				}

				// Both builders are per key and must be cleared before the next entry.
				modifiedContactsListToBeAdded.setLength(0);
				OnlyNewContactsListToBeAdded.setLength(0);

			}

			// An empty map is stored as null, so callers must null-check each key of the result.
			if (hashmap_new_contacts_only != null && hashmap_new_contacts_only.size() != 0) {
				final_map.put("newContacts", hashmap_new_contacts_only);
			} else {
				final_map.put("newContacts", null);
			}

			if (hashmap_updatedOrNew_contact_ids != null && hashmap_updatedOrNew_contact_ids.size() != 0) {
				final_map.put("updatedOrNEWContacts", hashmap_updatedOrNew_contact_ids);
			} else {
				final_map.put("updatedOrNEWContacts", null);
			}

			/*
			 * to find the ids whose contact IDs present in app but not in phone
			 * contacts
			 */
			for (Map.Entry<String, String> contact_iterator : hashmapFromAppDB.entrySet()) {

				// A key gone from the phone deletes its whole stored value; otherwise only missing
				// numbers are listed, e.g. stored "111|333" against phone "111|222" gives "333".
				if (hashmapFromPhone == null || hashmapFromPhone.get(contact_iterator.getKey()) == null) {
					hashmap_contact_ids_2_delete.put(contact_iterator.getKey(), contact_iterator.getValue());
					continue;
				}

				// old id
				array_contactsFromApp = contact_iterator.getValue().split("\\" + contact_separator);
				array_contactsFromPhone = hashmapFromPhone.get(contact_iterator.getKey()).split(
				        "\\" + contact_separator);

				boolean contact_found = false;
				for (int i = 0; i < array_contactsFromApp.length; i++) {
					contact_found = true;

					for (int j = 0; j < array_contactsFromPhone.length; j++) {
						contact_found = false;
						if (array_contactsFromApp[i].equals(array_contactsFromPhone[j])) {
							contact_found = true;
							break;
						}
					}

					if (!contact_found) {
						if (ContactsToBeDeleted.length() == 0) {
							ContactsToBeDeleted.append(array_contactsFromApp[i]);
						} else {
							ContactsToBeDeleted.append(contact_separator).append(array_contactsFromApp[i]);
						}
					}

				}
				if (ContactsToBeDeleted.length() > 0)
					hashmap_contact_ids_2_delete.put(contact_iterator.getKey(), ContactsToBeDeleted.toString());

				ContactsToBeDeleted.setLength(0);

			}

			if (hashmap_contact_ids_2_delete != null && hashmap_contact_ids_2_delete.size() != 0) {
				final_map.put("deleteContacts", hashmap_contact_ids_2_delete);
			} else {
				final_map.put("deleteContacts", null);
			}

			return final_map;

		} catch (Exception e) {
			Log.d(TAG, "" + e);
			// On any exception all three keys are set to null, so partial results are dropped.
			final_map.put("newContacts", null);
			final_map.put("updatedOrNEWContacts", null);
			final_map.put("deleteContacts", null);
		}
		return final_map;
	}

	/**
	 * Compares by whole value only and ignores keys: phone {1:A, 2:B} against stored {1:B, 2:C}
	 * gives newContacts {1:A} and deleteContacts {2:C}. New entries keep phone keys and deletions
	 * keep stored keys; an empty result is null, and there is no updatedOrNEWContacts key.
	 */
	public LinkedHashMap<String, LinkedHashMap<String, String>> getNewContacts(DataBaseInitializerNew myDbHelper,
	        LinkedHashMap<String, String> hashmapFromPhone, LinkedHashMap<String, String> hashmapFromAppDB) {

		LinkedHashMap<String, String> hashmap_new_contacts_only = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> hashmap_contact_ids_2_delete = new LinkedHashMap<String, String>();
		// Maps for final result
		LinkedHashMap<String, LinkedHashMap<String, String>> final_map = new LinkedHashMap<String, LinkedHashMap<String, String>>();

		ArrayList<String> list_from_app_db = new ArrayList<String>();
		ArrayList<String> list_from_phone = new ArrayList<String>();

		try {
			// get all msisdn from phone
			for (Map.Entry<String, String> contact_iterator : hashmapFromPhone.entrySet()) {

				list_from_phone.add(contact_iterator.getValue());
			}

			// get all msisdn from app database
			for (Map.Entry<String, String> contact_iterator : hashmapFromAppDB.entrySet()) {
				list_from_app_db.add(contact_iterator.getValue());
			}

			// get only new contcts
			for (Map.Entry<String, String> contact_iterator : hashmapFromPhone.entrySet()) {
				// With no stored values, every phone entry counts as new.
				if (list_from_app_db.size() > 0) {
					if (list_from_app_db.indexOf(contact_iterator.getValue()) != -1) {
						// already there in db, then skip it
						continue;
					}
				}

				hashmap_new_contacts_only.put(contact_iterator.getKey(), contact_iterator.getValue());

			}

			if (hashmap_new_contacts_only != null && hashmap_new_contacts_only.size() != 0) {
				final_map.put("newContacts", hashmap_new_contacts_only);
			} else {
				final_map.put("newContacts", null);
			}

			/*
			 * to find the ids whose contact IDs present in app but not in phone
			 * contacts
			 */
			for (Map.Entry<String, String> contact_iterator : hashmapFromAppDB.entrySet()) {
				// With no phone values, every stored entry is marked for deletion.
				if (list_from_phone.size() > 0) {
					if (list_from_phone.indexOf(contact_iterator.getValue()) != -1) {
						// still present in phone, then skip it
						continue;
					}
				}

				// delete contacts
				hashmap_contact_ids_2_delete.put(contact_iterator.getKey(), contact_iterator.getValue());
			}

			if (hashmap_contact_ids_2_delete != null && hashmap_contact_ids_2_delete.size() != 0) {
				final_map.put("deleteContacts", hashmap_contact_ids_2_delete);
			} else {
				final_map.put("deleteContacts", null);
			}

			return final_map;

		} catch (Exception e) {
			// A null input map ends here, with both keys set to null.
			Log.d(TAG, "" + e);
			final_map.put("newContacts", null);
			final_map.put("deleteContacts", null);
		}
		return final_map;
	}

	/**
	 * Replaces the phone contacts stored in app DB with the given contacts
	 */
	public boolean updateAllContactsInDB(Context context, DataBaseInitializerNew myDbHelper,
	        LinkedHashMap<String, String> insertContactMap, LinkedHashMap<String, String> deletionMap) {

		// Clears phonebook here, and insertAllContactsIntoAppDB clears it again before inserting;
		// with a null insertContactMap the table is left empty and true is returned.
		try {

			// Deleting old phone contacts from app DB
			int doneDeleteing = myDbHelper.getMyDataBase().delete("phonebook", null, null);
			Log.d(TAG, "@@@@@@ updateAllContactsInDB doneDeleteing " + doneDeleteing);

			// Inserting new phone contacts from phone to app DB
			boolean doneInserting = true;
			if (insertContactMap != null) {
				doneInserting = insertAllContactsIntoAppDB(context, insertContactMap, myDbHelper);
			}

			if (doneInserting) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
		return false;
	}

	/**
	 * Returns true after deleting phone contacts explicitly deleted from phone
	 */
	public boolean deleteExtraOldContacts(Context context, DataBaseInitializerNew myDbHelper,
	        LinkedHashMap<String, String> deletionMap) {

		String contact_separator = "|";

		try {

			String[] each_id_contacts_array;

			// Each number is deleted with its own call and no transaction, so a failure midway
			// leaves earlier deletions applied and returns false; key and number are bound as
			// arguments.
			for (Map.Entry<String, String> contact_iterator : deletionMap.entrySet()) {

				each_id_contacts_array = contact_iterator.getValue().split("\\" + contact_separator);

				for (int i = 0; i < each_id_contacts_array.length; i++) {
					myDbHelper.getMyDataBase().delete(
					        "contacts_metadata",
					        "contact_id=? and msisdn=?",
					        new String[] { contact_iterator.getKey(), each_id_contacts_array[i] });
				}

			}

			// Returned whether or not any row matched.
			return true;

		} catch (Exception e) {

			Log.d(TAG, "" + e);
		}
		return false;
	}

	/**
	 * Normalises a number to the form country code plus local part. newCountyCode must be
	 * non-empty and start with one leading character such as +, because substring(1) drops that
	 * character before comparing. A number already starting with + passes every branch and is
	 * returned with only the stripping applied.
	 */
	public String correctTheMsisdn(String userEnteredMobileNumber, String newCountyCode) {
		// removes all non numeric characters except +
		userEnteredMobileNumber = userEnteredMobileNumber.replaceAll("[^\\d+]", "");

		if (userEnteredMobileNumber.startsWith("00")) {
			// replaceFirst treats "00" as a regex, which matches literally, and its first match is
			// the prefix: "0031612345678" becomes "+31612345678".
			userEnteredMobileNumber = userEnteredMobileNumber.replaceFirst("00", "+");

		} else if (userEnteredMobileNumber.startsWith("0")) {
			// Here the country code is a regex replacement string, where $ or \ would be treated
			// specially; with "+31", "0612345678" becomes "+31612345678".
			userEnteredMobileNumber = userEnteredMobileNumber.replaceFirst("0", newCountyCode);

		} else if (!userEnteredMobileNumber.startsWith("+")
		        && userEnteredMobileNumber.startsWith(newCountyCode.substring(1))) {
			// The number already carries the code digits without +: with "+31", "31612345678"
			// becomes "+31612345678".
			userEnteredMobileNumber = "+".concat(userEnteredMobileNumber);
		} else if (!userEnteredMobileNumber.startsWith("+")
		        && !userEnteredMobileNumber.startsWith(newCountyCode.substring(1))) {
			// No known prefix, so the whole code is prepended: "612345678" becomes "+31612345678";
			// a local part that begins with the code's digits is taken by the branch above
			// instead.
			userEnteredMobileNumber = newCountyCode.concat(userEnteredMobileNumber);
		}
		return userEnteredMobileNumber;
	}

	/**
	 * Returns false or true after inserting the mobile number into
	 * shared_prefrences
	 * 
	 * @param context
	 * @param name
	 * @param countryCode
	 * @param msisdn
	 * @param imei
	 * @return return_result
	 */

	public boolean insertOrUpdateMobileNumberIntoAppDB(Context context, String name,
	        String countryCode, String msisdn, String imei) {

		// Stays false unless every put and the commit finish without an exception.
		boolean return_result = false;

		try {
			// commit() writes synchronously before returning.
			settings = context.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
			editor = settings.edit();
			// Plain concatenation with no normalisation, e.g. "+31" + "612345678" gives
			// "+31612345678"; a msisdn with a leading 0 keeps it.
			editor.putString("pref_user_msisdn_full",
			        countryCode + msisdn);
			editor.putString("pref_user_msisdn_value", msisdn);
			editor.putString("pref_user_country_code", countryCode);
			editor.putString("pref_user_name", name);
			editor.putString("pref_user_imei", imei);
			// commit's boolean result is not used; reaching this line is enough for true.
			editor.commit();

			return_result = true;

		} catch (Exception e) {
			Log.d(TAG, "" + e);

		} finally {
			// Clearing both fields on every path means no editor is kept between calls.
			settings=null;
			editor=null;
		}
		return return_result;
	}

}
