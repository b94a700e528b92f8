/*
 * Downloads a contact's full-size image from the server, stores it as a file and records it in the
 * local database, with a cancellable progress dialog on screen. The constructor copies the
 * selected contact row and the user's IMEI and MSISDN into fields. onPreExecute shows the dialog,
 * doInBackground posts the request and streams the file while publishing percentages, then waits
 * for any running sync before writing the database entry. onPostExecute opens the image viewer
 * only when no step failed, and every end path calls AsyncTaskResetAllParameters to drop the
 * activity and data references.
 */
package com.elteren.npd.asyncTasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.activities.ContactDetailNewActivity;
import com.elteren.npd.activities.FullImageNewActivity;
import com.elteren.npd.dialogs.DownloadAndUploadProgressNewDialog;
import com.elteren.npd.operations.ContactsOperationsNew;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.SyncOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class DownloadContactImageAsyncTask extends AsyncTask<String, String, String> {

	private String TAG = this.getClass().getSimpleName();
	/**
	 * Helper whose insertFullImageSyncDetail records the downloaded image against the contact; it
	 * is nulled again by the reset method.
	 */
	private ContactsOperationsNew contactsOperations = new ContactsOperationsNew();
	/**
	 * Opened only after the file is complete and closed in the finally blocks and in the reset
	 * method, so no connection outlives the task.
	 */
	private DataBaseInitializerNew myDbHelper = null;
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();

	private ContactDetailNewActivity activity = null;
	/**
	 * Bytes received so far; written on the background thread and read by onProgressUpdate to show
	 * the KB counter, then compared with lenghtOfFile to detect a short download.
	 */
	private long total = 0;
	/**
	 * Length taken from the Content-Length header; it is -1 when the server sends none, which the
	 * minimum size check below turns into a failure.
	 */
	private long lenghtOfFile = 0;
	// create a progress dialog instance
	private DownloadAndUploadProgressNewDialog downloadandUploadProgressDialog;
	private String video_id = null;
	private String video_path = null;
	private int position = 0;
	private HashMap<String, String> userDetailMap = null;
	private ArrayList<LinkedHashMap<String, String>> userContactsMapList;
	private String imei = null;
	private String fullMsisdn = null;
	private LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
	private HashMap<String, String> innerHashMap = new HashMap<String, String>();
	private String old_contact_id = null;
	private String old_msisdn = null;
	private String old_contact_name = null;
	private String old_video_id = null;
	private String old_delete_possible = null;
	private String old_video_id_latest_server_side = null;
	private String old_video_file_name = null;
	private String old_video_path = null;
	private String old_play_possible = null;
	private String old_download_possible = null;
	private String old_profile_info_value = null;
	private String old_status_value = null;
	private String old_status_duration_left = null;
	private String old_status_feature = null;
	private String old_thumbnail_image_path = null;
	private String old_full_image_id = null;
	private String old_full_image_path = null;
	/**
	 * Set by every failure path in doInBackground; onPostExecute opens the viewer only while it is
	 * still false.
	 */
	private boolean exception = false;
	/**
	 * Absolute path of the file being written; used to delete a partial file on failure and passed
	 * to the viewer on success.
	 */
	String fullImagePath = null;
	private String old_latest_full_image_id = null;
	private int myProgress;

	/**
	 * The task keeps the activity and the list it was given, so the row at position must exist
	 * when the task is created; otherwise get throws before any download starts.
	 */
	public DownloadContactImageAsyncTask(ContactDetailNewActivity activity,
			int position, HashMap<String, String> userDetailMap,
			ArrayList<LinkedHashMap<String, String>> userContactsMapList) {
		this.activity = activity;
		this.position = position;
		this.userDetailMap = userDetailMap;
		this.userContactsMapList = userContactsMapList;

		// fetching fullMsisdn from user preference map
		fullMsisdn = this.userDetailMap
				.get("pref_user_msisdn_full");
		// fetching imei from user preference map
		imei = this.userDetailMap.get("pref_user_imei");

		// Snapshot of the tapped contact row; latest_full_image_id from this row is the image
		// requested from the server and later stored as full_image_id.
		innerHashMap = this.userContactsMapList.get(position);
		old_contact_id = innerHashMap.get("contact_id");
		old_msisdn = innerHashMap.get("msisdn");
		old_contact_name = innerHashMap.get("contact_name");
		old_video_id = innerHashMap.get("video_id");
		old_delete_possible = innerHashMap.get("delete_possible");
		old_video_id_latest_server_side = innerHashMap
				.get("video_id_latest_server_side");
		old_video_file_name = innerHashMap.get("video_file_name");
		old_video_path = innerHashMap.get("video_path");
		old_play_possible = innerHashMap.get("play_possible");
		old_download_possible = innerHashMap.get("download_possible");
		old_profile_info_value = innerHashMap.get("profile_info_value");
		old_status_value = innerHashMap.get("status_value");
		old_status_duration_left = innerHashMap.get("status_duration_left");
		old_status_feature = innerHashMap.get("status_feature");
		old_thumbnail_image_path = innerHashMap.get("thumbnail_image_path");
		old_full_image_id = innerHashMap.get("full_image_id");
		old_full_image_path = innerHashMap.get("full_image_path");
		old_latest_full_image_id = innerHashMap.get("latest_full_image_id");

		map.put("contact_id", old_contact_id);
		map.put("msisdn", old_msisdn);
		map.put("contact_name", old_contact_name);
		map.put("video_id", old_video_id);
		map.put("delete_possible", old_delete_possible);
		map.put("video_id_latest_server_side", old_video_id_latest_server_side);
		map.put("video_file_name", old_video_file_name);
		map.put("video_path", old_video_path);
		map.put("play_possible", old_play_possible);
		map.put("download_possible", old_download_possible);
		map.put("profile_info_value", old_profile_info_value);
		map.put("status_value", old_status_value);
		map.put("status_duration_left", old_status_duration_left);
		map.put("status_feature", old_status_feature);
		map.put("thumbnail_image_path", old_thumbnail_image_path);
		map.put("full_image_id", old_full_image_id);
		map.put("full_image_path", old_full_image_path);
		map.put("latest_full_image_id", old_latest_full_image_id);

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "!!!!!!!!!!DownloadContactImageAsyncTask asynctask onPreExecute");
		// instantiate it within the onPreExecute method
		downloadandUploadProgressDialog = new DownloadAndUploadProgressNewDialog(
				activity, this,
				activity.getResources().getString(R.string.fileDownloading), "");
		downloadandUploadProgressDialog.show();
		myProgress = 0;
		downloadandUploadProgressDialog.textView_transfer
				.setVisibility(View.GONE);
		downloadandUploadProgressDialog.progressBar.setSecondaryProgress(0);

		// A task cancelled this early still reaches doInBackground, which checks isCancelled again
		// before connecting.
		if (isCancelled()) {
			return;
		}

	}

	@Override
	protected String doInBackground(String... f_url) {
		BufferedInputStream in = null;
		DataOutputStream out = null;
		FileOutputStream fileOut = null;
		HttpURLConnection connection = null;
		URL url = null;
		boolean downloadCancelled = false;
		String installPath = null;
		// external or internal
		boolean internalStorageToBeUsed = false;
		// A millisecond timestamp keeps each download in its own file, so a failed attempt never
		// overwrites an image saved earlier.
		String fileName = System.currentTimeMillis() + ".jpeg";

		try {
			// The body is form-encoded parameters, each prefixed with "&", sent in the POST body
			// rather than in the URL.
			StringBuilder download_url = new StringBuilder();
			download_url.append("&imei=" + this.imei);
			download_url.append("&msisdn=" + this.fullMsisdn);
			download_url.append("&version="
					+ generalOperations.AppVersion(activity));
			download_url.append("&imageId=" + this.old_latest_full_image_id);
			download_url.append("&mode=ANDROID");

			url = new URL(PropertiesNew.url_downloadingImage);

			Log.d(TAG, "############# URL  " + url);

			// Uses the app's folder on external storage when it is mounted, otherwise the app's
			// private data directory; the same path is rebuilt later for the database entry.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				installPath = Environment.getExternalStorageDirectory()
						+ "/Android/data/"
						+ activity.getApplicationContext().getPackageName()
						+ "/media/contacts/thumb/";
			} else {
				installPath = "/data/data/"
						+ activity.getApplicationContext().getPackageName()
						+ "/media/contacts/thumb/";
			}
			if (!internalStorageToBeUsed) {

				File fl = new File(installPath);
				if (!fl.exists()) {
					fl.mkdirs();
				}
			}

			// open connection
			if (isCancelled()) {
				return null;
			}

			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.connect();

			if (isCancelled()) {
				return null;
			}
			out = new DataOutputStream(connection.getOutputStream());
			// convert the parameters to bytes and write them on the output
			// stream
			out.write(download_url.toString().getBytes());
			// flush the buffered output stream, sending all unsent
			// bytes in the underlying out stream
			out.flush();
			// Close the the output stream
			out.close();
			out = null;
			if (isCancelled()) {
				return null;
			}
			// A JSON reply is treated as a server error message rather than image bytes, so it is
			// rejected before any file is created.
			String content_type = connection.getContentType();
			if (content_type.equals("application/json"))
				throw new Exception("content type json");
			lenghtOfFile = connection.getContentLength();

			// Anything under 1 KB, including an unknown length of -1, is treated as no image.
			if (lenghtOfFile < 1024)
				throw new Exception("file size 0");

			fullImagePath = installPath + fileName;

			// download the file
			in = new BufferedInputStream(connection.getInputStream(), 8192);

			if (internalStorageToBeUsed) {
				fileOut = activity.openFileOutput(fileName,
						Context.MODE_PRIVATE);
			} else {
				fileOut = new FileOutputStream(fullImagePath);
			}
			byte data[] = new byte[1024];
			int count;
			total = 0;
			// Reads in 1 KB chunks; on cancellation it stops mid-stream and sets
			// downloadCancelled, which the second try block turns into a failure that deletes the
			// partial file.
			while ((count = in.read(data, 0, data.length)) != -1) {
				// if task got cancelled break
				if (isCancelled()) {
					downloadCancelled = true;
					break;
				}
				total += count;
				// writing data to file
				fileOut.write(data, 0, count);
				// notifying the progress
				publishProgress("" + (int) ((total * 100L) / lenghtOfFile));
			}
			// a failed flush is only logged; the size check below decides
			try {
				fileOut.flush();
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}

		} catch (Exception e) {
			// Any failure during the request or the transfer lands here: the file, if one was
			// started, is removed and null is returned, so onPostExecute skips the viewer.
			exception = true;
			Log.d(TAG, "" + e);
			if (fullImagePath == null) {
				if (internalStorageToBeUsed) {
					fullImagePath = activity.getFileStreamPath(fileName)
							.getAbsolutePath();
				} else {
					fullImagePath = installPath + fileName;
				}
			}
			if (fullImagePath != null) {
				// delete it
				File fileToDelete = new File(fullImagePath);
				try {
					if (fileToDelete.exists()) {
						fileToDelete.delete();
					}
				} catch (Exception e1) {
					Log.d(TAG, "" + e1);
				}
			}
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Log.d(TAG, "" + e);
				}
			}
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (Exception e) {
					Log.d(TAG, "" + e);
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					Log.d(TAG, "" + e);
				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					Log.d(TAG, "" + e);
				}
			}

			try {
				if (myDbHelper != null) {
					myDbHelper.close();
				}
				myDbHelper = null;
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}

		}

		// Second phase, reached only after the streams are closed: checks the result, then records
		// it. Any exception here also deletes the file.
		try {
			if (downloadCancelled) {
				throw new Exception("download Cancelled");
			}

			if (internalStorageToBeUsed) {
				fullImagePath = activity.getFileStreamPath(fileName)
						.getAbsolutePath();
			} else {
				fullImagePath = installPath + fileName;
			}

			// A stream that ended before the announced length means the image is incomplete, so
			// the file is discarded rather than recorded.
			if (total < lenghtOfFile) {
				throw new Exception(
						"!!!!! Exception : whole image not downloaded");
			}

			Log.d(TAG, "fullImagePath " + fullImagePath);
			// wait while a sync is running; an interrupted wait stops waiting
			while (SyncOperationsNew.executionInProgress) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					Log.d(TAG, "" + e);
					break;
				}
			}
			// Repeats the wait; the interrupt that broke the first loop is cleared when
			// InterruptedException is thrown, so this loop can sleep again.
			while (SyncOperationsNew.executionInProgress) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					Log.d(TAG, "" + e);
					break;
				}
			}

			// make entry to database
			myDbHelper = new DataBaseInitializerNew(
					activity.getApplicationContext());
			myDbHelper.openDataBase();
			// Only when the insert reports success does the screen's state change: the activity's
			// current path and the list row get the new path and image id, so later views of the
			// row use the downloaded file.
			if (contactsOperations.insertFullImageSyncDetail(activity, fullMsisdn,
					old_latest_full_image_id, fullImagePath, myDbHelper)) {
				activity.full_image_path = fullImagePath;
				activity.userContactsMapList
						.get(position).put("full_image_path", fullImagePath);
				activity.userContactsMapList
						.get(position).put("full_image_id",
						old_latest_full_image_id);
			}

		} catch (Exception e) {
			exception = true;
			Log.d(TAG, "" + e);
			if (fullImagePath != null) {
				// if not successfully downloaded, delete it
				File fileToDelete = new File(fullImagePath);
				try {
					if (fileToDelete.exists()) {
						fileToDelete.delete();
					}
				} catch (Exception e1) {
					Log.d(TAG, "" + e1);
				}
			}
			return null;
		} finally {
			try {
				if (myDbHelper != null) {
					myDbHelper.close();
				}
				myDbHelper = null;
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
		}
		return null;
	}

	@Override
	protected void onCancelled(String result) {
		Log.d(TAG, "DownloadContactImageAsyncTask Inside onCancelled!!!!!!!!!!");
		AsyncTaskResetAllParameters();
	}

	@Override
	protected void onProgressUpdate(String... value) {
		// Both the primary and the secondary bar get the same percentage sent by publishProgress.
		downloadandUploadProgressDialog.progressBar.setProgress(Integer
				.parseInt(value[0]));
		downloadandUploadProgressDialog.progressBar.setSecondaryProgress(Integer
				.parseInt(value[0]));
		// Integer division, so 5120 of 20480 bytes shows as "5KB / 20KB".
		downloadandUploadProgressDialog.textView_transfer.setText(total / 1024
				+ "KB / " + lenghtOfFile / 1024 + "KB");
	}

	// once the file is downloaded onPostExecute is called
	@Override
	protected void onPostExecute(String file_url) {
		try {
			// check if downloadandUploadProgressDialog is being shown
			if (!downloadandUploadProgressDialog.isShowing()) {
				Log.d(TAG,
						"downloadandUploadProgressDialog  is closed already");
				AsyncTaskResetAllParameters();
				return;
			}

			// dismissing the downloadandUploadProgressDialog
			downloadandUploadProgressDialog.dismiss();
			// The dialog's own references are cleared before it is released so it does not keep
			// this task or the activity alive.
			downloadandUploadProgressDialog.resetAllParameters();
			downloadandUploadProgressDialog = null;

			// A successful download counts as a manual image download in analytics, then the
			// viewer receives the file path and the contact name as its header.
			if (exception == false) {
				// Analytics - Contact Image Downloaded Manually
				VyuCallApplication.getInstance().trackEvent(
						"Contact Image Downloaded Manually", "true", "");

				// redirect to image viewer activity to show the image
				Intent intent = new Intent(activity.getApplicationContext(),
						FullImageNewActivity.class);
				intent.putExtra("imagePath", fullImagePath);
				intent.putExtra("imageHeader", old_contact_name);
				activity.startActivity(intent);
				activity.overridePendingTransition(
						R.anim.open_activity_right_2_left,
						R.anim.close_activity_fade_out);
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		} finally {
			// Runs on every path out of onPostExecute, including after an exception in the UI
			// code.
			AsyncTaskResetAllParameters();
		}

	}

	/**
	 * Closes any open database helper and nulls the activity, helpers, maps and copied contact
	 * fields so the finished task holds no screen or contact data. Calling doInBackground after
	 * this would fail, since activity and the helpers are null.
	 */
	void AsyncTaskResetAllParameters() {
		Log.d(TAG, "DownloadVideo AsyncTaskResetAllParameters");
		// closing db
		try {
			if (myDbHelper != null) {
				myDbHelper.close();
				myDbHelper = null;
			}
		} catch (Exception e) {
		}
		generalOperations = null;
		activity = null;
		contactsOperations = null;
		video_id = null;
		video_path = null;
		userDetailMap = null;
		userContactsMapList = null;
		imei = null;
		fullMsisdn = null;
		map = null;
		innerHashMap = null;
		old_contact_id = null;
		old_msisdn = null;
		old_contact_name = null;
		old_video_id = null;
		old_delete_possible = null;
		old_video_id_latest_server_side = null;
		old_video_file_name = null;
		old_video_path = null;
		old_play_possible = null;
		old_download_possible = null;
		old_profile_info_value = null;
		old_status_value = null;
		old_status_duration_left = null;
		old_status_feature = null;
		old_thumbnail_image_path = null;
		old_full_image_id = null;
		old_full_image_path = null;
		fullImagePath = null;
		old_latest_full_image_id = null;
	}

}
