/*
 * Runs the contact sync in two separate steps. syncContactsProfileInfoAndStatusAndVideo posts the
 * same identity parameters to four endpoints, with each reply filtered through
 * getResponseFromServer. It then applies every list to contacts_metadata in one transaction
 * through insertOrUpdateContact and posts a notification when new video tones are counted.
 * downloadThumbnails reads the rows whose thumbnail needs fetching, downloads each distinct image
 * to a timestamped file, records it and deletes the files it replaces. The static
 * executionInProgress flag marks only the first step.
 */
package com.elteren.npd.operations;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.activities.DashBoardNewActivity;
import com.elteren.npd.connection.HttpConnection;
import com.elteren.npd.properties.PropertiesNew;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Brings the contacts_metadata table in line with the server: status, profile, video tone and
 * image ids of every contact who uses the app, then the changed contact thumbnails.
 */
public class SyncOperationsNew {

	private String TAG = getClass().getSimpleName();

	/**
	 * True while syncContactsProfileInfoAndStatusAndVideo runs. Other tasks wait for it before
	 * writing to the database.
	 */
	public static volatile boolean executionInProgress = false;

	/**
	 * Fetches the four contact lists from the server and writes them into contacts_metadata by
	 * msisdn, using the caller's open database. Returns false only when the local write fails; a
	 * list the server did not deliver is skipped and fetched again by the next sync.
	 */
	public boolean syncContactsProfileInfoAndStatusAndVideo(Context context, SQLiteDatabase database, String ownMsisdn) {
		// Set before any work and cleared in the finally below, so it is false again after every
		// return or exception.
		executionInProgress = true;
		GeneralOperationsNew generalOperations = new GeneralOperationsNew();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// One parameter list serves all four requests; only the URL differs.
			nameValuePairs.add(new BasicNameValuePair("imei", generalOperations.getStringSharedPreferenceValue(context, "pref_user_imei")));
			nameValuePairs.add(new BasicNameValuePair("msisdn", ownMsisdn));
			nameValuePairs.add(new BasicNameValuePair("version", generalOperations.AppVersion(context)));
			nameValuePairs.add(new BasicNameValuePair("mode", "ANDROID"));

			// All four requests finish before the transaction begins, so the database is never
			// held during network waits. A null reply skips only its own block below.
			JSONObject statusResponse = getResponseFromServer(context, generalOperations, PropertiesNew.url_syncContactsStatus, nameValuePairs);
			JSONObject profileResponse = getResponseFromServer(context, generalOperations, PropertiesNew.url_syncContactsProfileInfo, nameValuePairs);
			JSONObject videoResponse = getResponseFromServer(context, generalOperations, PropertiesNew.url_syncContactsVideoInfo, nameValuePairs);
			JSONObject imageResponse = getResponseFromServer(context, generalOperations, PropertiesNew.url_syncContactsThumbnailInfo, nameValuePairs);

			// Written only when the status reply carries msgDefault; "1", after trimming, turns
			// the flag on, and any other value turns it off.
			if (statusResponse != null && statusResponse.get("msgDefault") != null) {
				generalOperations.setBooleanSharedPreferenceValue(context, "pref_is_default_status_feature_on",
						"1".equals(((String) statusResponse.get("msgDefault")).trim()));
			}

			// One transaction covers all four lists. An exception in any row skips
			// setTransactionSuccessful, endTransaction rolls every change back, and the method
			// returns false.
			database.beginTransaction();
			try {
				if (statusResponse != null) {
					for (Object each : (JSONArray) statusResponse.get("contact_msisdn_details")) {
						JSONObject contact = (JSONObject) each;
						ContentValues values = new ContentValues();
						String msgId = (String) contact.get("msgId");
						String statusMsg = (String) contact.get("statusMsg");
						// The value is added to the current time in milliseconds, so it is read as
						// milliseconds left. A missing value counts as 0, which clears the status
						// below.
						long durationLeft = contact.get("durationLeft") == null ? 0 : Long.parseLong(((String) contact.get("durationLeft")).trim());
						// The feature flag is stored for every contact, with or without a status.
						values.put("status_feature", "1".equals(contact.get("msgStatus")) ? "ON" : "OFF");
						// A status is kept only with text, time left and a real id. For
						// durationLeft "60000" and msgId "7", the row expires one minute from now;
						// msgId "0" nulls all three columns.
						if (statusMsg != null && durationLeft > 0 && msgId != null && !"0".equals(msgId)) {
							values.put("status_id", msgId);
							values.put("status_value", statusMsg);
							values.put("status_duration_left", System.currentTimeMillis() + durationLeft);
						} else {
							values.putNull("status_id");
							values.putNull("status_value");
							values.putNull("status_duration_left");
						}
						insertOrUpdateContact(database, contact, values);
					}
				}
				if (profileResponse != null) {
					for (Object each : (JSONArray) profileResponse.get("contact_msisdn_details")) {
						JSONObject contact = (JSONObject) each;
						ContentValues values = new ContentValues();
						String profileId = (String) contact.get("profileId");
						// An id of "0", or no id, means no profile, so both columns are nulled and
						// no stale text is left behind.
						if (profileId == null || "0".equals(profileId)) {
							values.putNull("profile_info_id");
							values.putNull("profile_info_value");
						} else {
							values.put("profile_info_id", profileId);
							values.put("profile_info_value", (String) contact.get("profileMsg"));
						}
						insertOrUpdateContact(database, contact, values);
					}
				}
				if (videoResponse != null) {
					for (Object each : (JSONArray) videoResponse.get("contact_msisdn_details")) {
						JSONObject contact = (JSONObject) each;
						ContentValues values = new ContentValues();
						// A missing videoId is written as null.
						values.put("video_id_latest_server_side", (String) contact.get("videoId"));
						insertOrUpdateContact(database, contact, values);
					}
				}
				if (imageResponse != null) {
					for (Object each : (JSONArray) imageResponse.get("contact_msisdn_details")) {
						JSONObject contact = (JSONObject) each;
						ContentValues values = new ContentValues();
						// One upload gives both the thumbnail and the full image the same id.
						values.put("latest_thumbnail_id", (String) contact.get("imageId"));
						values.put("latest_full_image_id", (String) contact.get("imageId"));
						insertOrUpdateContact(database, contact, values);
					}
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}

			// Counted after the transaction has ended and from the same database, so the count
			// sees the ids just written.
			int count = new ContactsOperationsNew().getCountOfContactsNewVideoToneAvailability(context, database);
			if (count > 0) {
				showNewVideoTonesNotification(context, count);
			}
			return true;
		} catch (Exception e) {
			Log.d(TAG, "syncContactsProfileInfoAndStatusAndVideo " + e);
			return false;
		} finally {
			executionInProgress = false;
		}
	}

	/**
	 * Returns the "response" object of a successful reply, or null. Codes "2" and "3" are stored as
	 * the app validation code.
	 */
	private JSONObject getResponseFromServer(Context context, GeneralOperationsNew generalOperations, String url, List<NameValuePair> nameValuePairs) {
		try {
			String res = new HttpConnection().sendData(url, nameValuePairs);
			Log.d(TAG, "response : " + res);
			if (res == null) {
				return null;
			}
			// The reply must be an object with a "response" member whose success field is a
			// string. Anything else throws, is logged and yields null, as do success codes other
			// than "1".
			JSONObject response = (JSONObject) ((JSONObject) new JSONParser().parse(res)).get("response");
			String success = ((String) response.get("success")).trim();
			if ("1".equals(success)) {
				return response;
			}
			if ("2".equals(success) || "3".equals(success)) {
				generalOperations.setAppValidationCode(context, success, ((String) response.get("description")).trim());
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
		return null;
	}

	/**
	 * Updates every row with the contact's msisdn, or inserts one when there is none.
	 */
	private void insertOrUpdateContact(SQLiteDatabase database, JSONObject contact, ContentValues values) {
		String msisdn = (String) contact.get("contact_msisdn");
		// contact_id is written only when the server sends it, so an update never clears a stored
		// value.
		if (contact.get("contact_msisdn_id") != null) {
			values.put("contact_id", (String) contact.get("contact_msisdn_id"));
		}
		// update returns the number of rows changed, and every row with this msisdn is updated. 0
		// means there is no such row, so one is inserted, with msisdn added to the same values.
		if (database.update("contacts_metadata", values, "msisdn=?", new String[] { msisdn }) == 0) {
			values.put("msisdn", msisdn);
			database.insert("contacts_metadata", null, values);
		}
	}

	private void showNewVideoTonesNotification(Context context, int count) {
		try {
			Intent intent = new Intent(context, DashBoardNewActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused. The fixed
			// notification_id replaces any earlier notice, so only the latest count is shown.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification.Builder builder = new Notification.Builder(context);
			builder.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(PropertiesNew.notification_ContentTitle)
					.setContentText(count + PropertiesNew.notification_appendString)
					.setTicker(PropertiesNew.notification_Header)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// A failure here is only logged; the sync still returns true.
			notificationManager.notify(PropertiesNew.notification_id, builder.getNotification());
		} catch (Exception e) {
			Log.d(TAG, "showNewVideoTonesNotification " + e);
		}
	}

	/**
	 * Downloads the thumbnails of contacts whose stored thumbnail is missing or older than the
	 * latest one on the server, and records each in contacts_metadata. Does not set
	 * executionInProgress.
	 */
	public void downloadThumbnails(Context context, String ownMsisdn) {
		DataBaseInitializerNew myDbHelper = null;
		ContactsOperationsNew contactsOperations = new ContactsOperationsNew();
		GeneralOperationsNew generalOperations = new GeneralOperationsNew();
		ArrayList<LinkedHashMap<String, String>> contactsList = null;
		ArrayList<String> downloadedIds = new ArrayList<String>();
		try {
			// The database is opened only to read the list and is closed before any download, so
			// no connection stays open during network work.
			myDbHelper = new DataBaseInitializerNew(context);
			myDbHelper.openDataBase();
			contactsList = contactsOperations.getContactsImageIdsPresentInApp(context, myDbHelper);
		} catch (Exception e) {
			Log.d(TAG, "downloadThumbnails " + e);
		} finally {
			if (myDbHelper != null) {
				myDbHelper.close();
			}
			myDbHelper = null;
		}
		// A failed read leaves contactsList null, and nothing is downloaded.
		if (contactsList == null) {
			return;
		}
		try {
			String installPath;
			// With external storage mounted, the files go under the app's folder there; otherwise
			// they go under the package's data directory. contactThumbnailImageFolder is appended
			// either way, and mkdirs creates missing parents.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				installPath = Environment.getExternalStorageDirectory() + "/Android/data/"
						+ context.getPackageName() + PropertiesNew.contactThumbnailImageFolder;
			} else {
				installPath = "/data/data/" + context.getPackageName() + PropertiesNew.contactThumbnailImageFolder;
			}
			File folder = new File(installPath);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			String imei = generalOperations.getStringSharedPreferenceValue(context, "pref_user_imei");
			String version = generalOperations.AppVersion(context);

			for (LinkedHashMap<String, String> contact : contactsList) {
				String imageId = contact.get("latest_thumbnail_id");
				// Contacts sharing an image are all updated by the first download of it.
				if (downloadedIds.contains(imageId)) {
					continue;
				}
				// The timestamp gives every download a new name, so the file being written never
				// overwrites a path already recorded for a contact. installPath and imageId are
				// joined as they are.
				String thumbnailPath = installPath + imageId + "_" + System.currentTimeMillis() + ".jpeg";
				// A failed download leaves this contact's row unchanged and its id out of
				// downloadedIds, so a later contact with the same id tries again.
				if (!downloadThumbnail(imei, ownMsisdn, version, imageId, thumbnailPath)) {
					continue;
				}
				// An id is marked done only once it has been recorded, so a failed record does not
				// stop other contacts with that id from downloading it.
				if (contactsOperations.insertThumbnailImageSyncDetail(context, contact.get("msisdn"), imageId, thumbnailPath)) {
					downloadedIds.add(imageId);
					// The new thumbnail replaces the old one and invalidates the stored full image.
					deleteFile(contact.get("thumbnail_image_path"));
					deleteFile(contact.get("full_image_path"));
				} else {
					// If recording fails, the new file is removed and the contact keeps its old
					// files.
					deleteFile(thumbnailPath);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "downloadThumbnails " + e);
		}
	}

	/**
	 * Saves the thumbnail with this id to the given path. On failure any partial file is deleted
	 * and false is returned.
	 */
	private boolean downloadThumbnail(String imei, String ownMsisdn, String version, String imageId, String thumbnailPath) {
		HttpURLConnection connection = null;
		DataOutputStream out = null;
		BufferedInputStream in = null;
		FileOutputStream fileOut = null;
		try {
			// Built like the other downloads: parameters in the body, starting with "&".
			StringBuilder download_url = new StringBuilder();
			// Each pair is joined with "&" into a form body, with the values appended as they are.
			download_url.append("&imei=" + imei);
			download_url.append("&msisdn=" + ownMsisdn);
			download_url.append("&version=" + version);
			download_url.append("&imageId=" + imageId);
			download_url.append("&mode=ANDROID");

			connection = (HttpURLConnection) new URL(PropertiesNew.url_downloadingThumbnail).openConnection();
			connection.setConnectTimeout(PropertiesNew.TIME_OUT);
			connection.setReadTimeout(PropertiesNew.TIME_OUT);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			// The body is written and closed in full before any response header is read below.
			connection.connect();

			out = new DataOutputStream(connection.getOutputStream());
			out.write(download_url.toString().getBytes());
			out.flush();
			out.close();
			out = null;

			// A JSON reply means the server sent no image.
			if (connection.getContentType() != null && connection.getContentType().startsWith("application/json")) {
				throw new Exception("content type json");
			}
			// This is -1 when the server sends no length, and then the check below always passes.
			// Otherwise a short body, such as 3000 of 5000 bytes, throws and the file is deleted.
			long lengthOfFile = connection.getContentLength();
			in = new BufferedInputStream(connection.getInputStream(), 8192);
			fileOut = new FileOutputStream(thumbnailPath);
			byte data[] = new byte[1024];
			int count;
			long total = 0;
			while ((count = in.read(data, 0, data.length)) != -1) {
				total += count;
				fileOut.write(data, 0, count);
			}
			fileOut.flush();
			if (total < lengthOfFile) {
				throw new Exception("whole thumbnail not downloaded");
			}
			return true;
		} catch (Exception e) {
			Log.d(TAG, "downloadThumbnail " + imageId + " " + e);
			// The file is closed before it is deleted; setting fileOut to null stops the finally
			// block from closing it a second time.
			try {
				if (fileOut != null) {
					fileOut.close();
					fileOut = null;
				}
			} catch (Exception e1) {
				Log.d(TAG, "" + e1);
			}
			deleteFile(thumbnailPath);
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (fileOut != null) {
					fileOut.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
			// disconnect runs on every path, after the streams are closed.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Null paths and files already gone are ignored; the result of delete is not checked.
	 */
	private void deleteFile(String path) {
		try {
			if (path != null) {
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}
}
