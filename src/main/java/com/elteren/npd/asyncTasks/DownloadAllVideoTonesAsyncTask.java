/*
 * Downloads, in the background, one video file for each contact map in the supplied list and
 * records each finished download in the database. doInBackground first probes a check URL and
 * gives up if it does not answer 200. It then walks the list in order: for each entry it POSTs the
 * user's imei, msisdn, app version and the entry's video_id, streams the reply to external storage
 * (or to app-private storage when external storage is unmounted), and waits while
 * SyncOperationsNew.executionInProgress is set before inserting the row. The first failure deletes
 * the partial file and ends the whole run. onPostExecute and onCancelled both finish through
 * AsyncTaskResetAllParameters.
 */
package com.elteren.npd.asyncTasks;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.broadcasters.WifiReceiver;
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

/**
 * The params and progress values are never used, and the result is always null.
 */
public class DownloadAllVideoTonesAsyncTask extends AsyncTask<String, String, String> {

	private String TAG = this.getClass().getSimpleName();
	/**
	 * Static, so it reflects the last instance that ran: it is true only while doInBackground is
	 * inside the per-contact loop, and it is reset to false when the loop ends and again by the
	 * reset method.
	 */
	public static boolean isExecuting = false;
	private int myProgress;
	private ContactsOperationsNew contactsOperations = new ContactsOperationsNew();
	private DataBaseInitializerNew myDbHelper = null;
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	private Context context = null;
	/**
	 * total counts the bytes written for the current file and lenghtOfFile holds the server's
	 * Content-Length; both are fields reused on every loop iteration.
	 */
	private long total = 0;
	private long lenghtOfFile = 0;
	private String video_id = null;
	private String video_path = null;
	private HashMap<String, String> userDetailMap = null;
	private ArrayList<LinkedHashMap<String, String>> userContactsMapList;
	private String imei = null;
	private String fullMsisdn = null;
	private LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

	/**
	 * The caller's maps are kept as given; userDetailMap is read for pref_user_msisdn_full and
	 * pref_user_imei, and each contact map for video_id and video_path.
	 */
	public DownloadAllVideoTonesAsyncTask(Context context, HashMap<String, String> userDetailMap,
			ArrayList<LinkedHashMap<String, String>> userContactsMapList) {
		this.context = context;
		this.userDetailMap = userDetailMap;
		this.userContactsMapList = userContactsMapList;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "!!!!!!!!!!DownloadAllVideos asynctask onPreExecute");
		// Cleared here so the flag turns true only once a download actually begins inside the
		// loop.
		isExecuting = false;
		if (isCancelled()) {
		}
	}

	@Override
	protected String doInBackground(String... params) {
		Log.d(TAG, "!!!!!!!!!!DownloadAllVideos asynctask doInBackground");
		URL url = null;
		URL checkUrl = null;
		boolean internalStorageToBeUsed = false;
		String install_path = null;
		HttpURLConnection httpConnection = null;
		DataOutputStream request = null;
		FileOutputStream fileOutput = null;
		BufferedInputStream bis = null;
		byte data[] = null;
		String media_file_name = null;
		String media_full_file_path = null;
		int count = 0;
		// check that the server is reachable before downloading anything
		try {
			// The check URL can be overridden through a system property; any exception or non-200
			// status returns null before any contact is processed.
			checkUrl = new URL(System.getProperty("download.check.url", "http://download-server.example/app/"));
			httpConnection = (HttpURLConnection) checkUrl.openConnection();
			httpConnection.setRequestProperty("Connection", "close");
			httpConnection.setConnectTimeout(5000);
			httpConnection.setUseCaches(false);
			httpConnection.connect();

			if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "*******downloadAllVideoTonesAsyncTask internet connectivity not working*****");
				return null;
			}
		} catch (Exception e) {
			Log.d(TAG, e + "");
			return null;
		} finally {
			if (httpConnection != null)
				try {
					httpConnection.disconnect();
				} catch (Exception e) {
					Log.d(TAG, e + "");
				}
		}
		fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
		imei = userDetailMap.get("pref_user_imei");
		Log.d(TAG, "userContactsMapList " + userContactsMapList);
		try {
			// Each cancellation check below uses break, which leaves the whole loop; the inner
			// finally block still closes the streams, the connection and the database helper.
			for (int i = 0; i < userContactsMapList.size(); i++) {
				if (isCancelled())
					break;
				map = userContactsMapList.get(i);
				video_id = map.get("video_id");
				video_path = map.get("video_path");
				Log.d(TAG, "!!!!!!!!!!DownloadAllVideos video_id " + video_id);
				isExecuting = true;
				// The local name comes from the clock, not from the video id, giving a name such
				// as 1234567890123.mp4.
				media_file_name = System.currentTimeMillis() + ".mp4";
				// Per-item state is cleared so that the catch and finally blocks never act on the
				// previous contact's streams or paths.
				install_path = null;
				internalStorageToBeUsed = false;
				media_full_file_path = null;
				bis = null;
				fileOutput = null;
				request = null;
				httpConnection = null;
				try {
					String send = "&imei=" + imei + "&msisdn=" + fullMsisdn + "&version="
							+ generalOperations.AppVersion(context) + "&videoId=" + video_id + "&mode="
							+ "ANDROID";
					url = new URL(PropertiesNew.url_downloadingFile);
					Log.d(TAG, "############# URL  " + url);
					// External storage is preferred; when it is not mounted, install_path stays
					// null and the file goes to the app's private files directory instead.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						install_path = Environment.getExternalStorageDirectory() + "/Android/data/"
								+ context.getApplicationContext().getPackageName()
								+ "/media/user/";
					} else {
						internalStorageToBeUsed = true;
					}
					if (!internalStorageToBeUsed) {
						File pathToFile = new File(install_path);
						if (!pathToFile.exists())
							pathToFile.mkdirs();
					}
					if (isCancelled())
						break;
					httpConnection = (HttpURLConnection) url.openConnection();
					httpConnection.setConnectTimeout(20000);
					httpConnection.setReadTimeout(20000);
					httpConnection.setRequestMethod("POST");
					httpConnection.setDoOutput(true);
					httpConnection.setUseCaches(false);
					httpConnection.connect();
					if (isCancelled())
						break;
					request = new DataOutputStream(httpConnection.getOutputStream());
					request.write(send.toString().getBytes());
					request.flush();
					request.close();
					request = null;
					boolean isDownloadCancelled = false;
					if (isCancelled())
						break;
					// A JSON reply is treated as an error rather than video data, so it becomes an
					// exception that deletes the file and stops the loop.
					if (httpConnection.getContentType().equals("application/json")) {
						throw new Exception("content type json");
					}
					// getContentLength returns -1 when the length is unknown, so such replies,
					// like any reply under 1024 bytes, are rejected here.
					lenghtOfFile = httpConnection.getContentLength();
					if (lenghtOfFile < 1024)
						throw new Exception("file size 0");
					bis = new BufferedInputStream(httpConnection.getInputStream(), 1024 * 8);
					if (internalStorageToBeUsed) {
						fileOutput = context.openFileOutput(media_file_name, Context.MODE_PRIVATE);
					} else
						fileOutput = new FileOutputStream(install_path + "/" + media_file_name);
					data = new byte[1024];
					total = 0;
					// Cancels the notification with PropertiesNew.notification_id just before
					// streaming starts.
					clearOpenNotification();
					count = 0;
					// Reads in 1 KB chunks until end of stream; a cancellation mid-stream sets
					// isDownloadCancelled so the partial file is removed after the streams are
					// closed.
					while (true) {
						count = bis.read(data, 0, data.length);
						if (count == -1)
							break;
						if (isCancelled()) {
							isDownloadCancelled = true;
							Log.d(TAG, "### download cancelled");
							break;
						}
						total = total + count;
						fileOutput.write(data, 0, count);
					}
					// The streams are closed and nulled here so the finally block does not close
					// them a second time.
					try {
						fileOutput.flush();
						try {
							if (bis != null)
								bis.close();
						} catch (Exception e) {
							Log.d(TAG, "" + e);
						}
						try {
							if (fileOutput != null)
								fileOutput.close();
						} catch (Exception e) {
							Log.d(TAG, "" + e);
						}
						try {
							if (request != null)
								request.close();
						} catch (Exception e) {
							Log.d(TAG, "" + e);
						}
						bis = null;
						fileOutput = null;
						request = null;
					} catch (Exception e) {
						Log.d(TAG, "" + e);
					}
					// Thrown only after the streams are closed, so the catch block deletes a file
					// that is no longer open.
					if (isDownloadCancelled)
						throw new Exception("download Cancelled");
					if (internalStorageToBeUsed) {
						File desFile = context.getFileStreamPath(media_file_name);
						media_full_file_path = desFile.getAbsolutePath();
					} else {
						media_full_file_path = install_path + media_file_name;
					}
					// A short body, e.g. 500000 bytes received against a Content-Length of 600000,
					// counts as a failure and its file is deleted.
					if (total < lenghtOfFile)
						throw new Exception("!!!!! Exception : whole video not downloaded");
					Log.d(TAG, "fullVideoPath " + media_full_file_path);
					// a first interruption only ends the first wait, a second one stops waiting
					while (SyncOperationsNew.executionInProgress) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							Log.d(TAG, "" + e);
							break;
						}
					}
					while (SyncOperationsNew.executionInProgress) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							Log.d(TAG, "" + e);
							break;
						}
					}
					// A fresh helper is opened for each video and closed in finally, so no
					// database handle outlives one iteration.
					myDbHelper = new DataBaseInitializerNew(context.getApplicationContext());
					myDbHelper.openDataBase();
					// Only when the row is inserted is the file named by the entry's video_path
					// deleted.
					if (contactsOperations.insertVideoSyncDetail(context, myDbHelper, fullMsisdn,
							video_id, media_file_name, media_full_file_path)) {
						try {
							if (video_path != null) {
								File fileName = new File(video_path);
								if (fileName.exists()) {
									fileName.delete();
								}
							}
						} catch (Exception e) {
							Log.d(TAG, "" + e);
						}
					}
					Log.d(TAG, "!!!!!!!!!!DownloadAllVideos video_id download complete" + video_id);
				} catch (Exception ign) {
					Log.d(TAG, "" + ign);
					if (media_full_file_path == null) {
						if (internalStorageToBeUsed) {
							File desFile = context.getFileStreamPath(media_file_name);
							media_full_file_path = desFile.getAbsolutePath();
						} else
							media_full_file_path = install_path + media_file_name;
					}
					if (media_full_file_path != null) {
						File fileName = new File(media_full_file_path);
						try {
							if (fileName.exists()) {
								fileName.delete();
							}
						} catch (Exception e) {
							Log.d(TAG, "" + e);
						}
					}
					break;
				} finally {
					// Each resource is closed in its own try so that one failing close does not
					// skip the rest.
					try {
						if (bis != null)
							bis.close();
					} catch (Exception e) {
						Log.d(TAG, "" + e);
					}
					try {
						if (fileOutput != null) {
							fileOutput.close();
						}
					} catch (Exception e) {
						Log.d(TAG, "" + e);
					}
					try {
						if (request != null) {
							request.close();
						}
					} catch (Exception e) {
						Log.d(TAG, "" + e);
					}
					try {
						if (httpConnection != null) {
							httpConnection.disconnect();
						}
					} catch (Exception e) {
						Log.d(TAG, "" + e);
					}
					try {
						if (myDbHelper != null)
							myDbHelper.close();
						myDbHelper = null;
					} catch (Exception ignore) {
						Log.d(TAG, "" + ignore);
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, e + "");
		} finally {
			// Runs on every exit from the loop, including break and exceptions.
			isExecuting = false;
		}
		return null;
	}

	/**
	 * AsyncTask calls this on the main thread instead of onPostExecute when the task was
	 * cancelled.
	 */
	@Override
	protected void onCancelled(String result) {
		Log.d(TAG, "DownloadAllVideos Inside onCancelled!!!!!!!!!!");
		AsyncTaskResetAllParameters();
	}

	@Override
	protected void onProgressUpdate(String... value) {
	}

	@Override
	protected void onPostExecute(String file_url) {
		AsyncTaskResetAllParameters();
	}

	/**
	 * Reached from both onPostExecute and onCancelled; it clears the static
	 * WifiReceiver.downloadAllVideoTonesAsyncTask reference and the isExecuting flag, closes any
	 * open helper, and drops the maps and helpers held by this instance.
	 */
	void AsyncTaskResetAllParameters() {
		WifiReceiver.downloadAllVideoTonesAsyncTask = null;
		isExecuting = false;
		Log.d(TAG, "DownloadAllVideos AsyncTaskResetAllParameters");
		try {
			if (myDbHelper != null) {
				myDbHelper.close();
				myDbHelper = null;
			}
		} catch (Exception ignore) {
		}
		generalOperations = null;
		contactsOperations = null;
		video_id = null;
		video_path = null;
		userDetailMap = null;
		userContactsMapList = null;
		imei = null;
		fullMsisdn = null;
	}

	/**
	 * All failures are swallowed, so a notification problem never stops a download.
	 */
	private void clearOpenNotification() {
		try {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(android.app.Service.NOTIFICATION_SERVICE);
			notificationManager.cancel(PropertiesNew.notification_id);
		} catch (Exception e) {
		}
	}
}
