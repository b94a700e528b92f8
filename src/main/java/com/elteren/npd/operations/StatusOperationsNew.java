package com.elteren.npd.operations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.elteren.npd.DB.DataBaseInitializerNew;

import java.util.ArrayList;

/**
 * Keeps at most one status row in user_profile_status_msg, because each insert deletes all older
 * rows.
 */
public class StatusOperationsNew {

	private String	TAG	= this.getClass().getSimpleName();

	/**
	 * Returns status message, status id from app DB from the latest time added
	 * entity of status
	 **/
	public ArrayList<String> getUserStatus(DataBaseInitializerNew myDbHelper) {
		String[] columns = new String[] { "status_id", "status_msg",
		        "status_duration", "durationPlusCurrentTime" };

		Cursor cursor = null;
		ArrayList<String> arr = new ArrayList<String>();

		try {

			// Only statuses whose expiry time in epoch ms is still in the future are read, newest
			// register_date first, and only the first row is used. Returns null when none match or
			// on error; otherwise four strings in column order.
			cursor = myDbHelper.getMyDataBase().query("user_profile_status_msg", columns,
			        "durationPlusCurrentTime > ?",
			        new String[] { String.valueOf(System.currentTimeMillis()) }, null,
			        null, "register_date desc");
			if (cursor.getCount() == 0) { // no entry in database
				Log.d(TAG, "getUserStatus Empty");

				return null;
			}

			if (cursor.moveToNext()) {
				// moves the cursor to first entry
				arr.add(cursor.getString(0));
				arr.add(cursor.getString(1));
				arr.add(cursor.getString(2));
				arr.add(cursor.getString(3));

			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return arr;
	}

	/**
	 * Returns false or true after inserting status message into app DB with the
	 * last inserted status message
	 */
	public boolean insertUserStatusIntoAppDB(DataBaseInitializerNew myDbHelper, String status_id, String status_msg,
	        long status_duration) {

		ContentValues initialValues = new ContentValues();

		try {

			initialValues.put("status_id", status_id);
			initialValues.put("status_msg", status_msg);
			initialValues.put("status_duration", status_duration);
			initialValues.put("durationPlusCurrentTime",
			        ((System.currentTimeMillis() + (status_duration * 1000 * 60 * 60))));
			initialValues.put("register_date", System.currentTimeMillis());

			long doneInserting = myDbHelper.getMyDataBase().insert("user_profile_status_msg",
			        null, initialValues);
			Log.d(TAG, "insertUserStatusIntoAppDB doneInserting " + doneInserting);

			// keep only the newly inserted status
			int doneDeleteing = myDbHelper.getMyDataBase().delete("user_profile_status_msg",
			        "_rowid_< " + doneInserting, null);
			Log.d(TAG, "insertUserStatusIntoAppDB doneDeleteing " + doneDeleteing);

			return true;

		} catch (Exception e) {
			Log.d(TAG, "" + e);
			return false;
		}
	}

	/**
	 * Returns false or true after inserting status message into app DB with the
	 * remaining duration
	 */
	public boolean insertUserStatusIntoAppDB1(DataBaseInitializerNew myDbHelper, String status_id, String status_msg,
	        long status_duration, long durationLeft) {

		ContentValues initialValues = new ContentValues();

		try {

			initialValues.put("status_id", status_id);
			initialValues.put("status_msg", status_msg);
			initialValues.put("status_duration", status_duration);
			// durationLeft is already in milliseconds and is added as is. status_duration is
			// stored unchanged.
			initialValues.put("durationPlusCurrentTime",
			        ((System.currentTimeMillis() + durationLeft)));
			initialValues.put("register_date", System.currentTimeMillis());

			long doneInserting = myDbHelper.getMyDataBase().insert("user_profile_status_msg",
			        null, initialValues);
			Log.d(TAG, "insertUserStatusIntoAppDB doneInserting " + doneInserting);

			// keep only the newly inserted status
			int doneDeleteing = myDbHelper.getMyDataBase().delete("user_profile_status_msg",
			        "_rowid_< " + doneInserting, null);
			Log.d(TAG, "insertUserStatusIntoAppDB doneDeleteing " + doneDeleteing);

			return true;

		} catch (Exception e) {
			Log.d(TAG, "" + e);
			return false;
		}
	}

	/**
	 * Returns false or true after deleting status messages from app DB
	 */
	public boolean deleteUserStatus(DataBaseInitializerNew myDbHelper) {
		try {

			int doneDeleteing = myDbHelper.getMyDataBase().delete("user_profile_status_msg",
			        null, null);
			Log.d(TAG, "deleteUserStatus doneDeleteing " + doneDeleteing);

			return true;

		} catch (Exception e) {
			Log.d(TAG, "" + e);
			return false;
		}
	}

	/**
	 * Returns true or false after enabling or disabling status message
	 */
	public boolean EnableOrDisableStatusInAppDB(Context applicationContext, GeneralOperationsNew gen_ops, boolean value) {

		boolean doneEnabling = false;

		try {
			// The flag lives in shared preferences, not the database. An exception gives false.
			doneEnabling = gen_ops.setBooleanSharedPreferenceValue(applicationContext,
			        "pref_is_status_on",
			        value);
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}

		return doneEnabling;
	}

}
