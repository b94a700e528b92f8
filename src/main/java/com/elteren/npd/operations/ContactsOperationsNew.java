/*
 * Reads and updates rows of the "contacts_metadata" SQLite table, which hold per-number video,
 * thumbnail, full-image and status data, and joins them with phone-book display names looked up
 * through ContactsContract. Query methods walk a cursor row by row, filter it and turn each kept
 * row into a LinkedHashMap of column name to string, either for download work or for display.
 * Update methods write a finished download against the server-side id it belongs to, and
 * deleteVideoSyncDetail clears a stored video and removes its file. Some methods open and close
 * their own DataBaseInitializerNew, while others use one passed in by the caller and leave it
 * open. Failures are logged and returned as 0, null or false rather than thrown.
 */
package com.elteren.npd.operations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.elteren.npd.DB.DataBaseInitializerNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ContactsOperationsNew {
	/**
	 * Log tag for every Log.d call here; it is taken from the runtime class, so a subclass logs
	 * under its own name.
	 */
	private String TAG=this.getClass().getSimpleName();


	/************************** Phone book contacts related operations **************************/
	public int getCountOfContactsNewVideoToneAvailability(Context context, SQLiteDatabase database){
		// Counts distinct newer server-side video ids across phone-book contacts other than the
		// logged-in user. Columns are read by position, so this array's order must match the
		// indexes used below: 1 is msisdn, 2 is the local video_id and 3 is the latest server id.
		String []columns={
				"contact_id","msisdn",
				"video_id","video_id_latest_server_side","video_path",
		};
		Cursor cursor = null;
		int count = 0;
		String msisdn;
		String video_id, video_id_latest_server_side;
        // Makes sure several contacts sharing one latest video id count once; contains is a linear
        // scan, so cost grows with the number of distinct ids.
        ArrayList<String> unique_video_id_list = new ArrayList<String>();
		GeneralOperationsNew generalOperationsNew=new GeneralOperationsNew();
		try {
			String current_logged_in_msisdn=generalOperationsNew.getStringSharedPreferenceValue(context, "pref_user_msisdn_full");
			// Uses the caller's open database, which is not closed here; only the cursor is closed
			// in finally.
			cursor = database.query("contacts_metadata", columns, "video_id_latest_server_side is NOT NULL", null, null, null,null);
			// An empty result returns 0, the same value the catch returns on failure, so callers
			// cannot tell the two apart.
			if (cursor.getCount() == 0) {
				Log.d(TAG, "getCountOfContactsNewVideoToneAvailability Empty");
				return 0;
			}
			while (cursor.moveToNext()) {
				msisdn = cursor.getString(1);
				// The logged-in user's own row is never counted.
				if (current_logged_in_msisdn.equals(msisdn)) {
					continue;
				}
				video_id = cursor.getString(2);
				video_id_latest_server_side = cursor.getString(3);
				// A null name means the number is not in the phone book or the lookup failed, so
				// such rows are ignored; this runs one content-provider query per row.
				if (FetchDisplayName(cursor.getString(1), context) == null) {
					continue;
				}

				// Duplicate check comes before the staleness check. Example: row A has video_id
				// null and latest "v1", row B has "v0" and "v1"; A adds "v1" and count becomes 1,
				// B is skipped, result 1.
				if (unique_video_id_list.contains(video_id_latest_server_side)) {
					continue;
				}

				// Counts a row as new when no local id is stored or it differs from the latest. A
				// row whose local id equals the latest is not counted, whether or not its file is
				// still on disk.
				if (video_id == null || (video_id != null && !video_id.equals(video_id_latest_server_side))) {
	                unique_video_id_list.add(video_id_latest_server_side);
					count++;
				}
			}
			Log.d(TAG, "######## getCountOfContactsNewVideoToneAvailability arrayList " + count);
			return count;
		}catch (Exception e) {
			Log.d(TAG, "getCountOfContactsNewVideoToneAvailability " + e);
			return 0;
		}finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * This method fetches the array list of contacts for whom video tone already available but yet to be downloded
	 *
	 * @return the method returns an array list
	 */
	public ArrayList<LinkedHashMap<String, String>> getContactsForVideoToneDownloads(Context context){
		// Returns null when no row has a latest id or on any exception, but returns an empty list
		// when rows exist and all are filtered out.
		ArrayList<LinkedHashMap<String, String>> arr = new ArrayList<LinkedHashMap<String, String>>();
		String []columns={
				"contact_id","msisdn",
				"video_id","video_id_latest_server_side","video_path"
		};
		Cursor cursor = null;
		String msisdn;
		String video_id, video_id_latest_server_side;
		String video_path;
		// Replaced with a fresh map for each kept row, so list entries never share one map.
		LinkedHashMap<String, String> each_contactsSync_detail_map=new LinkedHashMap<String, String>();
		ArrayList<String> unique_video_id_list = new ArrayList<String>();
		DataBaseInitializerNew myDbHelper=null;
		GeneralOperationsNew generalOperationsNew=new GeneralOperationsNew();

		try {
			String current_logged_in_msisdn=generalOperationsNew.getStringSharedPreferenceValue(context, "pref_user_msisdn_full");
			// Opens its own helper from the application context and closes it in finally, unlike
			// the methods that take a helper from the caller.
			myDbHelper=new DataBaseInitializerNew(context.getApplicationContext());
			myDbHelper.openDataBase();
			cursor = myDbHelper.getMyDataBase().query("contacts_metadata", columns, "video_id_latest_server_side is NOT NULL", null, null, null,null);
			if (cursor.getCount() == 0) {
				Log.d(TAG, "getContactsForVideoToneDownloads Empty");
				return null;
			}
			while (cursor.moveToNext()) {
				msisdn = cursor.getString(1);
				if (current_logged_in_msisdn.equals(msisdn)) {
					continue;
				}
				each_contactsSync_detail_map=new LinkedHashMap<String, String>();
				video_id = cursor.getString(2);
				video_id_latest_server_side = cursor.getString(3);
				video_path = cursor.getString(4);
				if (FetchDisplayName(cursor.getString(1), context) == null) {
					continue;
				}

				if (unique_video_id_list.contains(video_id_latest_server_side)) {
					continue;
				}

				// Same selection rule as the count method. Each map holds only the latest id and
				// the row's stored path. Example: local "v0", path "/x/v0.mp4", latest "v1" gives
				// {video_id: v1, video_path: /x/v0.mp4}.
				if (video_id == null || (video_id != null && !video_id.equals(video_id_latest_server_side))){
					unique_video_id_list.add(video_id_latest_server_side);
					each_contactsSync_detail_map.put("video_id", video_id_latest_server_side);
					each_contactsSync_detail_map.put("video_path", video_path);
					arr.add(each_contactsSync_detail_map);
				}
			}
			Log.d(TAG, "######## getContactsForVideoToneDownloads arrayList " + arr);
			return arr;
		}catch (Exception e) {
			Log.d(TAG, "getContactsForVideoToneDownloads " + e);
			return null;
		}finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			// Close failures are caught and logged so they cannot replace the value already being
			// returned.
			if (myDbHelper != null) {
				try {
					myDbHelper.close();
				} catch (Exception e) {
					Log.d(TAG, "getContactsForVideoToneDownloads " + e);
				}
			}
		}
	}


	/**
	 * Lists every non-self row with a latest video id that still needs a video on disk, one map
	 * per row, using the caller's helper, which stays open. There is no de-duplication and no
	 * phone-book filter, so contact_name may be null.
	 */
	public ArrayList<LinkedHashMap<String, String>> getContactsPresentsInSync(Context context,DataBaseInitializerNew myDbHelper){
		ArrayList<LinkedHashMap<String, String>> arr = new ArrayList<LinkedHashMap<String, String>>();
		String []columns={"contact_id","msisdn",
				"video_id","video_id_latest_server_side",
				"video_file_name","video_path"
		};
		Cursor cursor = null;
		String msisdn;
		LinkedHashMap<String, String> each_contactsSync_detail_map=new LinkedHashMap<String, String>();
		GeneralOperationsNew generalOperationsNew=new GeneralOperationsNew();
		try {
			String current_logged_in_msisdn=generalOperationsNew.getStringSharedPreferenceValue(context, "pref_user_msisdn_full");
			// Index 4 is video_file_name and index 5 is video_path in this column array.
			cursor = myDbHelper.getMyDataBase().query("contacts_metadata", columns, "video_id_latest_server_side is NOT NULL", null, null, null,null);
			if (cursor.getCount() == 0) {
				Log.d(TAG, "getContactsPresentsInSync Empty");
				return null;
			}
			while (cursor.moveToNext()) {
				msisdn=cursor.getString(1);
				if (current_logged_in_msisdn.equals(msisdn)) {
					continue;
				} else {
					Log.d(TAG, "getContactsPresentsInSync NON_EMPTY");
					// skip contacts whose latest video is already downloaded and present on disk
					if (cursor.getString(2) != null && cursor.getString(2).equals(cursor.getString(3))
							&& cursor.getString(5) != null && !"".equals(cursor.getString(5))) {
						// A row is skipped only when its local id equals the latest and the file
						// really exists. Example: both ids "v3" with "/a/v3" absent from disk, so
						// the row is returned with video_path null and can be fetched again.
						if (new File(cursor.getString(5)).exists()) {
							continue;
						}
					}
					each_contactsSync_detail_map=new LinkedHashMap<String, String>();
					each_contactsSync_detail_map.put("contact_id", cursor.getString(0));
					each_contactsSync_detail_map.put("msisdn", cursor.getString(1));
					each_contactsSync_detail_map.put("contact_name", FetchDisplayName(cursor.getString(1),context));
					// Empty strings are turned into null for video_id, video_file_name and
					// video_path, so callers need only a null check.
					if (cursor.getString(2) != null && !"".equals(cursor.getString(2))) {
						each_contactsSync_detail_map.put("video_id", cursor.getString(2));
					} else {
						each_contactsSync_detail_map.put("video_id", null);
					}
					each_contactsSync_detail_map.put("video_id_latest_server_side", cursor.getString(3));
					if (cursor.getString(4) != null && !"".equals(cursor.getString(4))) {
						each_contactsSync_detail_map.put("video_file_name", cursor.getString(4));
					} else {
						each_contactsSync_detail_map.put("video_file_name", null);
					}
					if (cursor.getString(5) != null && !"".equals(cursor.getString(5))) {
						// The path is reported only if the file exists; otherwise the map says
						// null even though the table still holds the path.
						if (new File(cursor.getString(5)).exists()) {
							each_contactsSync_detail_map.put("video_path", cursor.getString(5));
						} else {
							each_contactsSync_detail_map.put("video_path", null);
						}
					} else {
						each_contactsSync_detail_map.put("video_path", null);
					}
					arr.add(each_contactsSync_detail_map);
				}
			}
			Log.d(TAG, "######## getContactsPresentsInSync arrayList " + arr);
			return arr;
		}catch (Exception e) {
			// Any exception, including one thrown by a name lookup, discards the whole list and
			// returns null.
			Log.d(TAG, ""+e);
			return null;
		}finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Records a finished download by setting video_id to the latest id and storing the file name
	 * and path on every row whose latest id matches. Contacts sharing one video are therefore
	 * updated together, in step with the de-duplication in the download list.
	 */
	public boolean insertVideoSyncDetail(Context context, DataBaseInitializerNew myDbHelper,
										 String msisdn, String video_id_latest_server_side,
										 String video_file_name, String video_path){
		ContentValues initialValues = new ContentValues();
		try {
			initialValues.put("video_file_name", video_file_name);
			initialValues.put("video_path",video_path);
			initialValues.put("video_id", video_id_latest_server_side);
			// update returns the number of rows changed; the method returns true even when no row
			// matched and false only when an exception is thrown.
			int doneUpdating=myDbHelper.getMyDataBase().update("contacts_metadata", initialValues, "video_id_latest_server_side=?", new String[]{video_id_latest_server_side});
			Log.d(TAG, "insertVideoSyncDetail doneUpdating "+doneUpdating);
			return true;
		}catch (Exception e) {
			Log.d(TAG, "insertVideoSyncDetail " + e);
			return false;
		}
	}

	/**
	 * Opens its own helper from the given context and closes it in finally. Rows are matched on
	 * latest_thumbnail_id, so a row whose latest id has moved on since the download started is
	 * left unchanged.
	 */
	public boolean insertThumbnailImageSyncDetail(Context context, String msisdn, String image_id, String image_path){
		ContentValues initialValues = new ContentValues();
		DataBaseInitializerNew myDbHelper=null;

		try {
			myDbHelper = new DataBaseInitializerNew(context);
			myDbHelper.openDataBase();
			initialValues.put("thumbnail_image_id", image_id);
			initialValues.put("thumbnail_image_path",image_path);
      // a new thumbnail invalidates the stored full image
      initialValues.putNull("full_image_id");
      initialValues.putNull("full_image_path");
			// Only rows matching this id have their full-image columns cleared; rows for other
			// contacts keep theirs.
			int doneUpdating=myDbHelper.getMyDataBase().update("contacts_metadata", initialValues, "latest_thumbnail_id=?", new String[]{image_id});
			Log.d(TAG, "insertThumbnailImageSyncDetail doneUpdating "+doneUpdating);
			return true;
		}catch (Exception e) {
			Log.d(TAG, "insertThumbnailImageSyncDetail " + e);
			return false;
		}finally{
			if(myDbHelper!=null){
				try {
					myDbHelper.close();
				}catch (Exception e){
					Log.d(TAG, ""+e);
				}
			}
		}
	}

	/**
	 * Stores the full image on rows whose latest_full_image_id equals image_id, using the caller's
	 * open helper. As with the other updates, zero matched rows still returns true.
	 */
	public boolean insertFullImageSyncDetail(Context context, String msisdn, String image_id, String image_path, DataBaseInitializerNew myDbHelper){
		ContentValues initialValues = new ContentValues();
		try {
			initialValues.put("full_image_id", image_id);
			initialValues.put("full_image_path",image_path);
			int doneUpdating=myDbHelper.getMyDataBase().update("contacts_metadata", initialValues, "latest_full_image_id=?", new String[]{image_id});
			Log.d(TAG, "insertFullImageSyncDetail doneUpdating "+doneUpdating);
			return true;
		}catch (Exception e) {
			Log.d(TAG, "insertFullImageSyncDetail " + e);
			return false;
		}
	}

	/**
	 * Clears the video columns on every row holding this local video id, then deletes the file.
	 * video_id_latest_server_side is kept, so those rows later report download_possible "1"
	 * because play_possible becomes "0" while the latest id is non-null.
	 */
	public boolean deleteVideoSyncDetail(DataBaseInitializerNew myDbHelper, String video_id, String video_path){
		ContentValues initialValues = new ContentValues();
		try {
			initialValues.putNull("video_file_name");
			initialValues.putNull("video_path");
			initialValues.putNull("video_id");
			int doneDeleting=myDbHelper.getMyDataBase().update("contacts_metadata", initialValues, "video_id=?", new String[]{video_id});
			Log.d(TAG, "insertVideoSyncDetail doneUpdating " + doneDeleting);
			// Separate try so a failed file removal, for example new File throwing on a null path,
			// does not make the method return false after the table update has already been
			// applied; the result of delete is ignored.
			try {
				File file=new File(video_path);
				if(file.exists()){
					file.delete();
				}
			}catch (Exception  e){
				Log.d(TAG, ""+e);
			}
			return true;
		}catch (Exception e) {
			Log.d(TAG, ""+e);
			return false;
		}
	}

	/**
	 * Looks up a display name by phone-book contact id through the Phone data table, trimming it.
	 * Returns null when nothing matches or on error.
	 */
	private String getContactNameFromPhoneBookViaContactId1(Context context, String contactId) {
		Cursor cursor = null;
		String name = null;
		try {
			String where = "contact_id=?";
			String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
			cursor = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
					where, new String[] { contactId }, null);

			// The provider can return one row per phone number of the contact; only the first
			// row's name is taken.
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
				if(name!=null){
					name=name.trim();
				}
			}
		}
		catch (Exception e) {
			Log.d(TAG, "" + e);
			Log.d(TAG, "@@@@@@ EXception getContactNameFromPhoneBook " + name);
			return null;
		}finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return name;
	}

	/*this method fetches the contacts having a status feature, sorted by display name*/
	public ArrayList<LinkedHashMap<String, String>> getSortedByNameContactsPresentsInSync(Context context,DataBaseInitializerNew myDbHelper){
		// Builds display maps for non-self phone-book contacts whose status_feature is set,
		// ordered by upper-cased name. Details go into one map keyed by msisdn and names into a
		// parallel map with the same keys; the name map is then sorted and its order used to read
		// the details out. If two rows share an msisdn, the later one overwrites the earlier in
		// both maps.
		ArrayList<LinkedHashMap<String, String>> arr = new ArrayList<LinkedHashMap<String, String>>();
		String []columns={"contact_id","msisdn",
				"video_id","video_id_latest_server_side",
				"video_file_name","video_path",
				"profile_info_value","status_value","status_duration_left","status_feature",
				"thumbnail_image_path",
				"full_image_id","full_image_path",
				"latest_full_image_id"
		};
		Cursor cursor = null;
		String msisdn, contact_id;
		LinkedHashMap<String, String> each_contactsSync_detail_map=new LinkedHashMap<String, String>();
		LinkedHashMap<String, LinkedHashMap<String, String>> UnsortedContactsSync_detail_map=new LinkedHashMap<String, LinkedHashMap<String, String>>();
		LinkedHashMap<String, String> UnSortedContactNames = new LinkedHashMap<String, String>();
		GeneralOperationsNew generalOperationsNew=new GeneralOperationsNew();
		try {
			String current_logged_in_msisdn=generalOperationsNew.getStringSharedPreferenceValue(context, "pref_user_msisdn_full");
			cursor = myDbHelper.getMyDataBase().query("contacts_metadata", columns, "status_feature is NOT NULL", null, null, null,null);
			if (cursor.getCount() == 0) {
				Log.d(TAG, "getSortedByNameContactsPresentsInSync Empty");
				return null;
			}
			while (cursor.moveToNext()) {
				msisdn = cursor.getString(1);
				if (current_logged_in_msisdn.equals(msisdn)) {
					continue;
				}
				each_contactsSync_detail_map = new LinkedHashMap<String, String>();
				contact_id = cursor.getString(0);
				String contact_name = FetchDisplayName(cursor.getString(1),context);
				// Rows with no phone-book name are dropped, which also keeps every name passed to
				// the sort non-null.
				if (contact_name == null) {
					continue;
				}
				each_contactsSync_detail_map.put("contact_id", contact_id);
				each_contactsSync_detail_map.put("msisdn", cursor.getString(1));
				each_contactsSync_detail_map.put("contact_name", contact_name);
				// The key is just the msisdn from column 1.
				String contact_idPlusMsisdn=cursor.getString(1);
				// delete_possible is "1" exactly when a non-empty local video id is stored.
				if (cursor.getString(2) != null && !"".equals(cursor.getString(2))) {
					each_contactsSync_detail_map.put("video_id", cursor.getString(2));
					each_contactsSync_detail_map.put("delete_possible","1");
				} else {
					each_contactsSync_detail_map.put("video_id", null);
					each_contactsSync_detail_map.put("delete_possible","0");
				}
				each_contactsSync_detail_map.put("video_id_latest_server_side", cursor.getString(3));
				if (cursor.getString(4) != null && !"".equals(cursor.getString(4))) {
					each_contactsSync_detail_map.put("video_file_name", cursor.getString(4));
				} else {
					each_contactsSync_detail_map.put("video_file_name", null);
				}
				String play_possible="0";
				if (cursor.getString(5) != null && !"".equals(cursor.getString(5))) {
					if (new File(cursor.getString(5)).exists()) {
						each_contactsSync_detail_map.put("video_path", cursor.getString(5));
						play_possible="1";
						each_contactsSync_detail_map.put("play_possible", play_possible);
					} else {
						each_contactsSync_detail_map.put("video_path", null);
						play_possible="0";
						each_contactsSync_detail_map.put("play_possible", play_possible);
					}
				} else {
					each_contactsSync_detail_map.put("video_path", null);
					play_possible="0";
					each_contactsSync_detail_map.put("play_possible", play_possible);
				}
				// download_possible is "1" when the local id differs from the latest, or when
				// nothing is playable and a latest id exists. Examples: "v1" vs "v2" gives 1; null
				// id, no file, latest "v2" gives 1; "v2" equal to "v2" with the file present gives
				// 0; "v2" equal to "v2" with the file missing gives 1.
				if ((cursor.getString(2) != null && !cursor.getString(2).equals(cursor.getString(3)))||("0".equals(play_possible) && cursor.getString(3)!=null)) {
					each_contactsSync_detail_map.put("download_possible",  "1");
				} else {
					each_contactsSync_detail_map.put("download_possible",  "0");
				}
				if (cursor.getString(6) != null) {
					each_contactsSync_detail_map.put("profile_info_value", cursor.getString(6));
				} else {
					each_contactsSync_detail_map.put("profile_info_value", null);
				}
				// status_duration_left is compared with the current epoch milliseconds as an
				// expiry time; once it is earlier than now, status_value is hidden and the
				// duration is reported as "0". A null duration always keeps the stored status.
				if (cursor.getString(8) != null && cursor.getLong(8) < System.currentTimeMillis()) {
					each_contactsSync_detail_map.put("status_value", null);
					each_contactsSync_detail_map.put("status_duration_left", "0");
				} else {
					each_contactsSync_detail_map.put("status_value", cursor.getString(7));
					each_contactsSync_detail_map.put("status_duration_left", cursor.getString(8));
				}
				each_contactsSync_detail_map.put("status_feature", cursor.getString(9));

				each_contactsSync_detail_map.put("thumbnail_image_path", cursor.getString(10));

				each_contactsSync_detail_map.put("full_image_id", cursor.getString(11));
				each_contactsSync_detail_map.put("full_image_path", cursor.getString(12));
				each_contactsSync_detail_map.put("latest_full_image_id", cursor.getString(13));

				UnsortedContactsSync_detail_map.put(contact_idPlusMsisdn, each_contactsSync_detail_map);
				// Upper-casing makes the order ignore letter case; String.compareTo then orders by
				// character code, not by locale collation.
				UnSortedContactNames.put(contact_idPlusMsisdn, contact_name.toUpperCase());
			}
			// The sort is stable, so contacts with equal names keep the order in which their rows
			// were read.
			LinkedHashMap<String, String> sortedUnSortedContactNames=sortByValue(UnSortedContactNames);
			for(Map.Entry<String,String> entry:sortedUnSortedContactNames.entrySet()){
				arr.add(UnsortedContactsSync_detail_map.get(entry.getKey()));

			}
			Log.d(TAG, "######## getSortedByNameContactsPresentsInSync arrayList " + arr);
			return arr;
		}catch (Exception e) {
			Log.d(TAG, "getSortedByNameContactsPresentsInSync "+e);
			return null;
		}finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	/*Generic method to sort the map based on name*/
	private <K, V extends Comparable<? super V>> LinkedHashMap<K, V> sortByValue(LinkedHashMap<K, V> map) {

		// Copies the entries to a list, sorts them by value with Collections.sort, which is
		// stable, and rebuilds a LinkedHashMap whose insertion order is the sorted order. A null
		// value would throw in compareTo.
		List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
			@Override
			public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
				return (o1.getValue()).compareTo(o2.getValue());
			}
		});
		LinkedHashMap<K, V> result = new LinkedHashMap<K, V>();
		for (Map.Entry<K, V> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/*This method fetches the list containing the contacts and respective image ids of them present in application database*/
	public ArrayList<LinkedHashMap<String, String>> getContactsImageIdsPresentInApp(Context context, DataBaseInitializerNew myDbHelper){
		// Lists rows whose thumbnail needs downloading. Unlike the video methods, this one neither
		// skips the logged-in user nor checks the phone book.
		ArrayList<LinkedHashMap<String, String>> arr = new ArrayList<LinkedHashMap<String, String>>();
		String []columns={"contact_id","msisdn",
				"thumbnail_image_id","latest_thumbnail_id",
				"thumbnail_image_path", "full_image_path"
		};
		Cursor cursor = null;
		LinkedHashMap<String, String> each_contactsThumbnailDownloadSync_detail_map=new LinkedHashMap<String, String>();
		try {
			// Grouping by msisdn yields one row per number; when several rows share a number, this
			// query does not fix which row's values SQLite returns.
			cursor = myDbHelper.getMyDataBase().query("contacts_metadata", columns, "latest_thumbnail_id is NOT NULL", null, "msisdn", null,null);
			if (cursor.getCount() == 0) {
				Log.d(TAG, "getContactsImageIdsPresentInApp Empty");
				return null;
			}
			while (cursor.moveToNext()) {
				// Included when no local thumbnail id is stored, it differs from the latest, no
				// path is stored, or the file is gone. Example: ids "t1" and "t1" with the file
				// present are skipped, while "t1" and "t2" are included.
				if (cursor.getString(2) == null || !cursor.getString(2).equals(cursor.getString(3)) || cursor.getString(4) == null || !(new File(cursor.getString(4)).exists())) {
					Log.d(TAG, "getContactsImageIdsPresentInApp NON_EMPTY");
					each_contactsThumbnailDownloadSync_detail_map=new LinkedHashMap<String, String>();
					each_contactsThumbnailDownloadSync_detail_map.put("contact_id", cursor.getString(0));
					each_contactsThumbnailDownloadSync_detail_map.put("msisdn", cursor.getString(1));
					if (cursor.getString(2) != null && !"".equals(cursor.getString(2))) {
						each_contactsThumbnailDownloadSync_detail_map.put("thumbnail_image_id", cursor.getString(2));
					} else {
						each_contactsThumbnailDownloadSync_detail_map.put("thumbnail_image_id", null);
					}
					each_contactsThumbnailDownloadSync_detail_map.put("latest_thumbnail_id", cursor.getString(3));
					if (cursor.getString(4) != null && !"".equals(cursor.getString(4))) {
						each_contactsThumbnailDownloadSync_detail_map.put("thumbnail_image_path", cursor.getString(4));
					} else {
						each_contactsThumbnailDownloadSync_detail_map.put("thumbnail_image_path", null);
					}
					if (cursor.getString(5) != null && !"".equals(cursor.getString(5))) {
						each_contactsThumbnailDownloadSync_detail_map.put("full_image_path", cursor.getString(5));
					} else {
						each_contactsThumbnailDownloadSync_detail_map.put("full_image_path", null);
					}
					arr.add(each_contactsThumbnailDownloadSync_detail_map);
				}
			}
			Log.d(TAG, "######## getContactsImageIdsPresentInApp arrayList " + arr);
			return arr;
		}catch (Exception e) {
			Log.d(TAG, ""+e);
			return null;
		}finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}



	/**
	 * Resolves a phone number to a display name through PhoneLookup, which does its own number
	 * matching against the phone book. Returns the first match's name, or null when there is no
	 * match or the query throws, for example a SecurityException without contacts permission.
	 */
	public String FetchDisplayName(String phoneNumber, Context context) {

		String Displayname = null;
		Cursor cursor = null;
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			cursor = context.getContentResolver().query(uri, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);

			if (cursor.moveToFirst()) {
				// getColumnIndex is used here, unlike the positional reads elsewhere; the
				// projection holds only this one column.
				Displayname = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
			return  null;
		}finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return Displayname;
	}


	/**
	 * Returns a map for one msisdn. The map is empty, not null, when no row matches, and holds
	 * whatever was filled before the failure when an exception occurs. Each matching row writes
	 * into the same map, so the last row processed wins.
	 */
	public LinkedHashMap<String,String> getSinglecontactInformation(Context context, DataBaseInitializerNew myDbHelper, String contact_msisdn){
		String []columns={"contact_id","msisdn",
				"video_id","video_id_latest_server_side",
				"video_file_name", "video_path",
				"profile_info_value","status_value","status_duration_left", "status_feature",
				"thumbnail_image_path",
				"full_image_id", "full_image_path",
				"latest_full_image_id"
		};
		LinkedHashMap<String ,String> map = null;
		Cursor cursor = null;
		try{
			// Created inside try, so the map is already non-null when any later step fails.
			map = new LinkedHashMap<>();
			cursor = myDbHelper.getMyDataBase().query("contacts_metadata",columns,"msisdn=?",new String[]{contact_msisdn},null,null,null);
			if(cursor.getCount()==0){
				Log.d(TAG,"selectAllSentVoicemailsInfoFromAppDB empty ");
			}else{
				while(cursor.moveToNext()){
					map.put("contact_id", cursor.getString(0));
					map.put("msisdn", cursor.getString(1));
					if (cursor.getString(2) != null && !"".equals(cursor.getString(2))) {
						map.put("video_id", cursor.getString(2));
					} else {
						map.put("video_id", null);
					}
					map.put("video_id_latest_server_side", cursor.getString(3));
					if (cursor.getString(4) != null && !"".equals(cursor.getString(4))) {
						map.put("video_file_name", cursor.getString(4));
					} else {
						map.put("video_file_name", null);
					}
					if (cursor.getString(5) != null && !"".equals(cursor.getString(5))) {
						map.put("video_path", cursor.getString(5));
					} else {
						map.put("video_path", null);
					}
					// Fields above are written before this check, so a number missing from the
					// phone book still leaves raw ids and the unchecked stored path in the map,
					// with no contact_name, play_possible or status keys unless an earlier row set
					// them.
					String contact_name = FetchDisplayName(cursor.getString(1),context);
					if (contact_name == null) {
						continue;
					}
					map.put("contact_id", cursor.getString(0));
					map.put("msisdn", cursor.getString(1));
					map.put("contact_name", contact_name);
					if (cursor.getString(2) != null && !"".equals(cursor.getString(2))) {
						map.put("video_id", cursor.getString(2));
						map.put("delete_possible","1");
					} else {
						map.put("video_id", null);
						map.put("delete_possible","0");
					}
					map.put("video_id_latest_server_side", cursor.getString(3));
					if (cursor.getString(4) != null && !"".equals(cursor.getString(4))) {
						map.put("video_file_name", cursor.getString(4));
					} else {
						map.put("video_file_name", null);
					}
					String play_possible="0";
					if (cursor.getString(5) != null && !"".equals(cursor.getString(5))) {
						if (new File(cursor.getString(5)).exists()) {
							map.put("video_path", cursor.getString(5));
							play_possible="1";
							map.put("play_possible", play_possible);
						} else {
							map.put("video_path", null);
							play_possible="0";
							map.put("play_possible", play_possible);
						}
					} else {
						map.put("video_path", null);
						play_possible="0";
						map.put("play_possible", play_possible);
					}
					// Same download_possible rule as in the sorted list: a differing local id, or
					// nothing playable while a latest id exists.
					if ((cursor.getString(2) != null && !cursor.getString(2).equals(cursor.getString(3)))||("0".equals(play_possible) && cursor.getString(3)!=null)) {
						map.put("download_possible",  "1");
					} else {
						map.put("download_possible",  "0");
					}
					if (cursor.getString(6) != null) {
						map.put("profile_info_value", cursor.getString(6));
					} else {
						map.put("profile_info_value", null);
					}
					// Same expiry rule as the sorted list: a duration earlier than now hides the
					// status and reports "0".
					if (cursor.getString(8) != null && cursor.getLong(8) < System.currentTimeMillis()) {
						map.put("status_value", null);
						map.put("status_duration_left", "0");
					} else {
						map.put("status_value", cursor.getString(7));
						map.put("status_duration_left", cursor.getString(8));
					}
					map.put("status_feature", cursor.getString(9));
					map.put("thumbnail_image_path", cursor.getString(10));
					map.put("full_image_id", cursor.getString(11));
					map.put("full_image_path", cursor.getString(12));
					map.put("latest_full_image_id", cursor.getString(13));
					Log.d(TAG,"The map containing the contact details is "+map.toString());
				}
			}
		}catch (Exception e){
			Log.d(TAG, ""+e);
		}finally {
			// Closing is wrapped in its own try so a failure there is logged and the map is still
			// returned.
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}catch (Exception e){
				Log.d(TAG,"############ Inside Exception");
			}
		}
		return map;
	}
}
