/*
 * Stores, reads and removes profile entries in the app database table user_profile_info, where
 * each entry has an info_id, a text value and an optional phone number in contact_msisdn, and
 * looks up display names in the device contacts provider. Each database method gets the database
 * from the passed helper on every call, catches any exception, logs it and returns null, 0 or
 * false rather than throwing. Insert and update both stamp register_date with the current time and
 * then delete other rows that carry the same number. Readers order by register_date descending, so
 * the most recently written entry comes first.
 */
package com.elteren.npd.operations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.elteren.npd.DB.DataBaseInitializerNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ProfileOperationsNew {

	/**
	 * Log tag, set once in the constructor to the simple class name.
	 */
	private String TAG;

	public ProfileOperationsNew() {

		TAG = getClass().getSimpleName();
	}

	/**
	 * Returns one LinkedHashMap per row, newest first, with keys info_id, value and number;
	 * returns null when the table is empty or a query fails, so callers must check for null as
	 * well as for an empty list.
	 */
	public ArrayList<HashMap<String, String>> getAllUserProfileInfo(Context context, DataBaseInitializerNew myDbHelper) {

		Cursor user_table_cursor = null;
		String[] SELECT_INFO_PROJECTION = new String[] { "info_id", "profile_info", "contact_id", "contact_msisdn" };
		try {
			HashMap<String, String> each_info_detail_map = new HashMap<String, String>();
			ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>();
			user_table_cursor = myDbHelper.getMyDataBase().query("user_profile_info", SELECT_INFO_PROJECTION, null, null,
					null, null, "register_date desc");
			if (user_table_cursor.getCount() == 0) {
				Log.d(TAG, "getAllUserProfileInfo Empty");
				return null;
			}
			while (user_table_cursor.moveToNext()) {
				each_info_detail_map = new LinkedHashMap<String, String>();
				each_info_detail_map.put("info_id", user_table_cursor.getString(0));
				each_info_detail_map.put("value", user_table_cursor.getString(1));

				// A NULL or empty contact_msisdn both become a null "number", so callers see a
				// single marker for an entry that has no number.
				if (user_table_cursor.getString(3) != null && !"".equals(user_table_cursor.getString(3))) {
					each_info_detail_map.put("number", user_table_cursor.getString(3));

				} else {
					each_info_detail_map.put("number", null);
				}
				Log.d(TAG, "######## getAllUserProfileInfo each_info_detail_map " + each_info_detail_map);
				arr.add(each_info_detail_map);
			}

			return arr;
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		} finally {

			if (user_table_cursor != null) {
				if (!user_table_cursor.isClosed()) {
					user_table_cursor.close();
				}
			}
		}
		// Reached only when an exception was caught above.
		return null;
	}
	
	
	/**
	 * Returns a two-element list of info_id and profile_info for the newest entry without a
	 * number, or null when there is none or the query fails.
	 */
	public ArrayList<String> getGenericProfileInfo(Context context, DataBaseInitializerNew myDbHelper) {

		Cursor user_table_cursor = null;
		String[] SELECT_INFO_PROJECTION = new String[] { "info_id", "profile_info"};
		try {
			ArrayList<String> arr = new ArrayList<String>();
			user_table_cursor = myDbHelper.getMyDataBase().query("user_profile_info", SELECT_INFO_PROJECTION, "contact_msisdn is NULL or contact_msisdn=''", null,
					null, null, "register_date desc");
			if (user_table_cursor.getCount() == 0) {
				Log.d(TAG, "getAllUserProfileInfo Empty");
				return null;
			}
			// Only the first row is read; with the descending register_date order that is the
			// latest generic entry.
			if (!user_table_cursor.moveToNext()) {
				return null;
			}
			arr.add(user_table_cursor.getString(0));
			arr.add(user_table_cursor.getString(1));

			return arr;
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		} finally {

			if (user_table_cursor != null) {
				if (!user_table_cursor.isClosed()) {
					user_table_cursor.close();
				}
			}
		}
		return null;
	}


	/**
	 * Counts every row of the table; a failed query or a cursor without a row leaves the result at
	 * 0.
	 */
	public int getAllUserProfileInfoCount(DataBaseInitializerNew myDbHelper) {

		int count = 0;
		String countQuery = "select count(*) from user_profile_info";
		Cursor cur = null;
		try {
			cur = myDbHelper.getMyDataBase().rawQuery(countQuery, null);
			if (!cur.moveToNext()) {

				return count;
			}
			count = cur.getInt(0);
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		} finally {

			if (cur != null) {
				if (!cur.isClosed()) {
					cur.close();
				}
			}
		}
		return count;

	}

	/**
	 * Inserts a new row and then deletes older rows with the same number; returns false if the
	 * insert reports -1 or anything throws, even though the delete step still runs after a -1.
	 */
	public boolean insertUserProfileInfoIntoAppDB(final DataBaseInitializerNew myDbHelper,String info_id, String profile_info,
			String contact_msisdn) {
		ContentValues initialValues = new ContentValues();
		boolean result = true;
		try {
			initialValues.put("info_id", info_id);
			initialValues.put("profile_info", profile_info);
			initialValues.put("contact_msisdn", contact_msisdn);
			initialValues.put("register_date", System.currentTimeMillis());

			long doneInserting = myDbHelper.getMyDataBase().insert("user_profile_info", null, initialValues);
			Log.d(TAG, "insertUserProfileInfoIntoAppDB doneInserting " + doneInserting);
			result = doneInserting != -1;
			// Remove older rows belonging to the same number
			int doneDeleteing =0;
			StringBuilder where_query =  new StringBuilder();
			// Example: if the new row gets rowid 7 and the number is "555", rows with rowid below
			// 7 and contact_msisdn '555' are removed, leaving only the new row for that number.
			where_query.append("_rowid_< ").append(doneInserting);
			String[] delete_where_arguments=null;
			String delete_where_query =null;
			// A SQL "=" comparison never matches NULL, so a null number needs "is NULL"; rows
			// stored with an empty string are not matched by this branch.
			if(contact_msisdn == null){
				delete_where_query = " and contact_msisdn is NULL";
			}else{
				delete_where_query = " and contact_msisdn=?";
				delete_where_arguments = new String[] { contact_msisdn };
			}
			where_query.append(delete_where_query);
			doneDeleteing = myDbHelper.getMyDataBase()
					.delete("user_profile_info", where_query.toString(), delete_where_arguments);
			Log.d(TAG, "insertUserProfileInfoIntoAppDB doneDeleteing " + doneDeleteing);

		} catch (Exception e) {
			result = false;
			Log.d(TAG, "" + e);
		}
		return result;
	}

	/**
	 * Rewrites the value, number and timestamp of the row with this info_id, then removes every
	 * other row sharing the new number; returns false when no row matched or an exception occurs.
	 */
	public boolean updateUserProfileInfoIntoAppDB(final DataBaseInitializerNew myDbHelper,final String info_id, String profile_info,
			String contact_msisdn) {
		ContentValues initialValues = new ContentValues();
		boolean result = true;
		try {

			initialValues.put("profile_info", profile_info);
			initialValues.put("contact_msisdn", contact_msisdn);
			initialValues.put("register_date", System.currentTimeMillis());

			long doneUpdating = myDbHelper.getMyDataBase().update("user_profile_info",
					initialValues, "info_id=?", new String[] { info_id });
			Log.d(TAG, "updateUserProfileInfoIntoAppDB doneUpdating " + doneUpdating);
			// An info_id that is no longer stored updates nothing, and then no other row is removed.
			if (doneUpdating == 0) {
				return false;
			}

			// Remove other rows belonging to the same number
			int doneDeleteing = 0;
			StringBuilder where_query =  new StringBuilder();
			// The row just updated is excluded by info_id, so it survives its own cleanup.
			where_query.append("info_id != ?");
			String[] delete_where_arguments = new String[] { info_id };
			String delete_where_query=null;
			if(contact_msisdn == null){
				delete_where_query = " and contact_msisdn is NULL";
			}else{
				delete_where_query = " and contact_msisdn=?";
				// Arguments follow the placeholder order: info_id first, then the number.
				delete_where_arguments = new String[] { info_id, contact_msisdn };
			}
			where_query.append(delete_where_query);
			
			doneDeleteing = myDbHelper.getMyDataBase()
					.delete("user_profile_info", where_query.toString(), delete_where_arguments);
			Log.d(TAG, "updateUserProfileInfoIntoAppDB doneDeleteing " + doneDeleteing);

		} catch (Exception e) {
			result = false;
			Log.d(TAG, "" + e);
		}
		return result;
	}

	/**
	 * Returns true whenever no exception occurs, including when no row had this info_id.
	 */
	public boolean deleteUserInfo(final DataBaseInitializerNew myDbHelper,final String info_id) {

		boolean result = true;
		try {
			int doneDeleteing = 0;
			doneDeleteing = myDbHelper.getMyDataBase().delete("user_profile_info", "info_id=?",
					new String[] { info_id });
			Log.d(TAG, "deleteUserInfo doneDeleteing " + doneDeleteing);
			

		} catch (Exception e) {
			result = false;
			Log.d(TAG, "" + e);
		}
		return result;
	}

	/**
	 * Reads the display name of the first phone data row that belongs to the contact id, trimmed;
	 * returns null when none is found or the query fails.
	 */
	private String getContactNameFromPhoneBookViaContactId(Context context, String contact_id) {
		String contact_name = null;
		Cursor cursor = null;
		try {
			final String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
			final String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
			cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
					selection, new String[] { contact_id }, null);
			if (cursor.moveToFirst()) {
				contact_name = cursor.getString(0);
				if (contact_name != null)
					contact_name = contact_name.trim();
			}

		} catch (Exception e) {

			Log.d(TAG, "" + e);
			Log.d(TAG, "@@@@@@ EXception getContactNameFromPhoneBook " + null);
			return null;
		} finally {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();

				}
			}
		}
		return contact_name;

	}
	
	public String FetchDisplayNameViaPhoneNumber(String phoneNumber,
			Context context) {
		String Displayname = null;
		Cursor cursor = null;
		try {
			// Uri.encode escapes characters such as '+' or '#' so the number stays one path
			// segment of the filter URI.
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber));

			String[] columnsToReturn = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
			cursor = context.getContentResolver().query(uri, columnsToReturn,
					null, null, null);

			// Only the first match is used when several contacts share the number; null is
			// returned when there is no match or the lookup throws.
			if (cursor.moveToFirst()) {
				Displayname = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				if (Displayname != null)
					Displayname = Displayname.trim();
			}

		} catch (Exception e) {
			Log.d(TAG, "***FetchDisplayNameViaPhoneNumber " + e);
		} finally {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}

		}
		return Displayname;
	}

}
