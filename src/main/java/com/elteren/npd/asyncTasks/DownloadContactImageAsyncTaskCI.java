/*
 * Downloads a contact's full-size image from the server in the background, saves it as a JPEG
 * file, records it in the local database and then opens the image viewer. The constructor takes a
 * snapshot of the contact row map and the user's registration details. onPreExecute shows a
 * progress dialog. doInBackground posts the request, streams the reply to disk while publishing
 * percentages, waits for any running sync to end, then writes the database row and updates the
 * shared row map and the activity. onPostExecute or onCancelled then closes the dialog where
 * needed and drops the held references through AsyncTaskResetAllParameters.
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
import com.elteren.npd.activities.ContactDetailNewActivityCI;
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
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The String result is not used: every return in doInBackground returns null, and success or
 * failure is carried by the exception field instead.
 */
public class DownloadContactImageAsyncTaskCI extends AsyncTask<String, String, String> {

	private String TAG = this.getClass().getSimpleName();

	private ContactsOperationsNew contactsOperations = new ContactsOperationsNew();

	private DataBaseInitializerNew myDbHelper = null;

	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();

	private ContactDetailNewActivityCI activity = null;

	/**
	 * Counts the bytes written so far; onProgressUpdate reads it on the UI thread to show the
	 * transferred size.
	 */
	private long total = 0;

	/**
	 * Holds the Content-Length the server reported. Any value under 1024, including -1 for an
	 * unknown length, aborts the download, so this is at least 1024 whenever it is used as a
	 * divisor.
	 */
	private long lenghtOfFile = 0;
	private String contact_msisdn = null;

	private DownloadAndUploadProgressNewDialog downloadandUploadProgressDialog;

	private String video_id = null;
	private String video_path = null;

	private HashMap<String, String> userDetailMap = null;

	private LinkedHashMap<String, String> innerHashMap = null;

	private String imei = null;
	private String fullMsisdn = null;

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
	 * Set only by the catch block in doInBackground; onPostExecute opens the viewer only while it
	 * is still false.
	 */
	private boolean exception = false;
	/**
	 * Where the downloaded file goes. It is passed to the viewer on success and used to delete the
	 * file on failure.
	 */
	String fullImagePath = null;

	private int myProgress;

	private String old_latest_full_image_id = null;

	/**
	 * Keeps a reference to the caller's row map rather than a copy, so entries written after a
	 * successful download are visible to the caller. latest_full_image_id picks the image to
	 * request, and contact_name becomes the viewer's header.
	 */
	public DownloadContactImageAsyncTaskCI(ContactDetailNewActivityCI activity, String contact_msisdn,
			LinkedHashMap<String, String> innerHashmap) {

		this.activity = activity;
		this.contact_msisdn = contact_msisdn;
		this.innerHashMap = innerHashmap;

		// Reads the full MSISDN and the IMEI from the stored registration details; both are sent
		// with the request.
		userDetailMap = generalOperations.getUserRegistrationDetailPreferenceValue(activity);

		fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
		imei = userDetailMap.get("pref_user_imei");

		old_contact_id = innerHashmap.get("contact_id");
		old_msisdn = innerHashmap.get("msisdn");
		old_contact_name = innerHashmap.get("contact_name");
		old_video_id = innerHashmap.get("video_id");
		old_delete_possible = innerHashmap.get("delete_possible");
		old_video_id_latest_server_side = innerHashmap.get("video_id_latest_server_side");
		old_video_file_name = innerHashmap.get("video_file_name");

		old_video_path = innerHashmap.get("video_path");
		old_play_possible = innerHashmap.get("play_possible");
		old_download_possible = innerHashmap.get("download_possible");

		old_profile_info_value = innerHashmap.get("profile_info_value");
		old_status_value = innerHashmap.get("status_value");
		old_status_duration_left = innerHashmap.get("status_duration_left");
		old_status_feature = innerHashmap.get("status_feature");
		old_thumbnail_image_path = innerHashmap.get("thumbnail_image_path");
		old_full_image_id = innerHashmap.get("full_image_id");
		old_full_image_path = innerHashmap.get("full_image_path");
		old_latest_full_image_id = innerHashmap.get("latest_full_image_id");
	}

	protected void onPreExecute() {
		super.onPreExecute();

		Log.d(TAG, "!!!!!!!!!!DownloadContactImageAsyncTask asynctask onPreExecute");

		// Shown before any network work starts. The transfer-size text is hidden, so only the bar
		// shows progress.
		downloadandUploadProgressDialog = new DownloadAndUploadProgressNewDialog(activity,
				DownloadContactImageAsyncTaskCI.this,
				activity.getResources().getString(R.string.fileDownloading), "");

		downloadandUploadProgressDialog.show();
		myProgress = 0;

		downloadandUploadProgressDialog.textView_transfer.setVisibility(View.GONE);

		downloadandUploadProgressDialog.progressBar.setSecondaryProgress(0);

		if (isCancelled()) {
			return;
		}
	}

	@Override
	protected String doInBackground(String... aurl) {

		String urlParameters;
		URL url;
		String install_path = null;
		boolean internalStorageToBeUsed = false;
		boolean downloadCancelled = false;
		BufferedInputStream input = null;
		FileOutputStream fileOut = null;

		HttpURLConnection connection = null;

		// A timestamp name gives each download its own file, so an earlier image in the same
		// directory is not overwritten.
		String fileName = System.currentTimeMillis() + ".jpeg";

		DataOutputStream writer = null;

		try {

			// The parameters are sent as a form-style POST body, not in the query string. imageId
			// requests the contact's latest full image.
			urlParameters = "&imei=" + imei + "&msisdn=" + fullMsisdn + "&version="
					+ generalOperations.AppVersion(activity) + "&imageId=" + old_latest_full_image_id + "&mode=" + "ANDROID";

			url = new URL(PropertiesNew.url_downloadingImage);

			Log.d(TAG, "############# URL  " + url);

			// Uses external storage when it is mounted, otherwise the app's private data
			// directory; both paths end in media/contacts/thumb/.
			if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
				install_path = android.os.Environment.getExternalStorageDirectory() + "/Android/data/"
						+ activity.getApplicationContext().getPackageName() + "/media/contacts/thumb/";
			else
				install_path = "/data/data/" + activity.getApplicationContext().getPackageName() + "/media/contacts/thumb/";

			if (!internalStorageToBeUsed) {
				File file_install_path = new File(install_path);

				if (!file_install_path.exists())
					file_install_path.mkdirs();
			}

			// Cancellation is checked between blocking steps, so a cancelled task stops before
			// opening the connection, after connecting and after sending the body.
			if (isCancelled()) {
				return null;
			}
			connection = (HttpURLConnection) url.openConnection();
			// Both timeouts are 20 seconds. A timeout surfaces as an exception and is handled by
			// the catch block below.
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.connect();

			if (isCancelled()) {
				return null;
			}

			if (true) {

				// The body must be written and closed before getContentType or getInputStream,
				// which read the response.
				writer = new DataOutputStream(connection.getOutputStream());
				writer.write(urlParameters.toString().getBytes());
				writer.flush();
				writer.close();
				writer = null;

				if (isCancelled()) {
					return null;
				}

				// A JSON reply is treated as a failure, not as image data. A missing content type
				// makes this call throw, with the same outcome.
				if (connection.getContentType().equals("application/json"))
					throw new Exception("content type json");

				// Example: a reported length of 800 bytes throws here, while 10240 passes.
				lenghtOfFile = connection.getContentLength();
				if (lenghtOfFile < 1024) {
					throw new Exception("file size 0");
				}

				fullImagePath = install_path + fileName;

				input = new BufferedInputStream(connection.getInputStream(), 8192);

				// Output stream

				if (internalStorageToBeUsed)
					fileOut = activity.openFileOutput(fileName, Context.MODE_PRIVATE);

				else
					fileOut = new FileOutputStream(fullImagePath);

				// Reads in 1 KB chunks. On cancel a flag is set and the loop is left, so the
				// streams are still flushed and closed before the cancel becomes an exception.
				byte data[] = new byte[1024];
				total = 0;
				int count = 0;
				while ((count = input.read(data, 0, 1024)) != -1) {

					if (isCancelled()) {
						downloadCancelled = true;
						break;
					}

					total += count;
					fileOut.write(data, 0, count);
					// Gives the percentage of the expected length. For example, 5120 of 10240
					// bytes gives 50.
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
				}

				// errors while finishing the file are only logged
				try {
					fileOut.flush();

					try {
						if (input != null)
							input.close();
					} catch (Exception ex) {
						Log.d(TAG, "" + ex);
					}
					input = null;

					try {
						if (fileOut != null)
							fileOut.close();
					} catch (Exception ex) {
						Log.d(TAG, "" + ex);
					}
					fileOut = null;

					if (writer != null)
						writer.close();
					writer = null;
				} catch (Exception ex) {
					Log.d(TAG, "" + ex);
				}

				// Thrown only after the streams are closed, so the catch block can delete the
				// partial file.
				if (downloadCancelled) {
					throw new Exception("download Cancelled");
				}

				if (internalStorageToBeUsed)
					fullImagePath = activity.getFileStreamPath(fileName).getAbsolutePath();
				else
					fullImagePath = install_path + fileName;

				// A body shorter than Content-Length, for example a stream that ends early, counts
				// as a failure and the file is deleted.
				if (total < lenghtOfFile)
					throw new Exception("!!!!! Exception : whole image not downloaded");

				Log.d(TAG, "fullImagePath " + fullImagePath);

				// wait until a running sync has finished
				while (SyncOperationsNew.executionInProgress) {

					// Polls once a second while the sync flag is set, so the database row is
					// written only when no sync is running.
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
						Log.d(TAG, "" + ex);
					}
				}

				while (SyncOperationsNew.executionInProgress) {

					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
						Log.d(TAG, "" + ex);
					}
				}

				if (true) {
					// Kept in a field so that the finally block and AsyncTaskResetAllParameters
					// can close it.
					myDbHelper = new DataBaseInitializerNew(activity.getApplicationContext());
					myDbHelper.openDataBase();

					// The activity's path and the shared row map are updated only when the insert
					// reports success. If it does not, the file stays on disk and exception stays
					// false, so the viewer still opens.
					if (contactsOperations.insertFullImageSyncDetail(activity, fullMsisdn, old_latest_full_image_id,
							fullImagePath, myDbHelper)) {
						activity.full_image_path = fullImagePath;
						innerHashMap.put("full_image_path", fullImagePath);
						innerHashMap.put("full_image_id", old_latest_full_image_id);
					}
				}
			}

		} catch (Exception ex) {
			// Any failure from connecting through to the insert lands here. The partial or
			// finished file is removed so no stray image is left behind.
			exception = true;
			Log.d(TAG, "" + ex);

			// fullImagePath can still be null if the failure came before it was set. In that case
			// the path is rebuilt from the same directory and file name used for writing.
			if (internalStorageToBeUsed && fullImagePath == null)
				fullImagePath = activity.getFileStreamPath(fileName).getAbsolutePath();
			else {
				if (fullImagePath == null)
					fullImagePath = install_path + fileName;
			}

			if (fullImagePath != null) {
				File videoFileToBeDeleted = new File(fullImagePath);

				try {
					if (videoFileToBeDeleted.exists()) {
						videoFileToBeDeleted.delete();
					}

				} catch (Exception exception) {
					Log.d(TAG, "" + exception);
				}

			}
		} finally {
			// Each resource is closed in its own try, so one failing close does not leave the
			// others open.
			try {
				if (input != null)
					input.close();
				input = null;
			} catch (Exception exception) {
				Log.d(TAG, "" + exception);
			}

			try {
				if (fileOut != null)
					fileOut.close();
				fileOut = null;
			} catch (Exception exception) {
				Log.d(TAG, "" + exception);
			}

			try {
				if (writer != null)
					writer.close();
				writer = null;
			} catch (Exception exception) {
				Log.d(TAG, "" + exception);
			}
			try {
				if (connection != null)
					connection.disconnect();
				connection = null;
			} catch (Exception exception) {
				Log.d(TAG, "" + exception);
			}

			try {
				if (myDbHelper != null)
					myDbHelper.close();
				myDbHelper = null;
			} catch (Exception ex) {
				Log.d(TAG, "" + ex);
			}
		}
		return null;
	}

	/**
	 * Runs instead of onPostExecute after a cancel, and only releases references.
	 */
	protected void onCancelled() {
		Log.d(TAG, "DownloadContactImageAsyncTaskDuplicate Inside onCancelled!!!!!!!!!!");
		AsyncTaskResetAllParameters();
		return;
	}

	/**
	 * Runs on the UI thread. progress[0] is the percentage string from doInBackground and is
	 * applied to both the primary and secondary bar.
	 */
	protected void onProgressUpdate(String... progress) {
		downloadandUploadProgressDialog.progressBar.setProgress(Integer.parseInt(progress[0]));
		downloadandUploadProgressDialog.progressBar.setSecondaryProgress(Integer.parseInt(progress[0]));
		downloadandUploadProgressDialog.textView_transfer.setText(total / 1024 + "KB" + " / " + lenghtOfFile / 1024 + "KB");
	}

	protected void onPostExecute(String unused) {

		try {

			// If the dialog is no longer showing, the result is dropped and the viewer is not
			// opened.
			if (!downloadandUploadProgressDialog.isShowing()) {
				Log.d(TAG, "downloadandUploadProgressDialog  is closed already");
				AsyncTaskResetAllParameters();
				return;
			}
			
			// The dialog is dismissed and nulled before the viewer starts, so it does not stay
			// over the new screen.
			downloadandUploadProgressDialog.dismiss();
			downloadandUploadProgressDialog.resetAllParameters();
			downloadandUploadProgressDialog = null;

			if (!exception) {

				VyuCallApplication.getInstance().trackEvent("Contact Image Downloaded Manually", "true", "");

				// The viewer receives the saved file path and, as its header, the contact's name.
				Intent fullImageIntent = new Intent(activity.getApplicationContext(), FullImageNewActivity.class);
				fullImageIntent.putExtra("imagePath", fullImagePath);
				fullImageIntent.putExtra("imageHeader", old_contact_name);
				activity.startActivity(fullImageIntent);

				activity.overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
			}

		} catch (Exception ex) {
			Log.d(TAG, "" + ex);
		} finally {
			AsyncTaskResetAllParameters();
		}

		return;
	}

	/**
	 * Closes the database helper if it is still open, then drops the references to the activity,
	 * helpers, maps and values so the finished task no longer holds them. Called from
	 * onPostExecute's finally block and from onCancelled.
	 */
	void AsyncTaskResetAllParameters() {
		Log.d(TAG, "DownloadContactImageAsyncTaskDuplicate AsyncTaskResetAllParameters");
		try {
			if (myDbHelper != null) {
				myDbHelper.close();
				myDbHelper = null;
			}
		} catch (Exception ex) {
			Log.d(TAG, "############ Inside Exception");
		}

		generalOperations = null;
		activity = null;
		contactsOperations = null;

		video_id = null;
		video_path = null;

		userDetailMap = null;
		imei = null;
		fullMsisdn = null;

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
