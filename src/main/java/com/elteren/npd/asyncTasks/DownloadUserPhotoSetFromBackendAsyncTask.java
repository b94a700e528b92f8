/*
 * Downloads the user's profile image from the backend with a POST carrying device and user
 * identifiers, and saves it as image.jpeg in the app's media/user folder along with a 100x100
 * thumbnail, imageThumb.jpeg. onPreExecute shows a progress dialog on the UI thread.
 * doInBackground streams the body on a worker thread and reports a percentage through
 * publishProgress, which onProgressUpdate draws from the shared total and lenghtOfFile fields.
 * Failure or cancellation is signalled only through ExceptionOccured, since doInBackground returns
 * null on every path. onPostExecute then dismisses the dialog and, on success, updates preferences
 * and relaunches EditProfilePhotoNewActivity.
 */
package com.elteren.npd.asyncTasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.activities.EditProfilePhotoNewActivity;
import com.elteren.npd.dialogs.DownloadAndUploadProgressNewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class DownloadUserPhotoSetFromBackendAsyncTask extends AsyncTask<String, String, String> {
	private String TAG = this.getClass().getSimpleName();
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	private EditProfilePhotoNewActivity activity = null;

	private int myProgress;
	private long total = 0, lenghtOfFile = 0;
	private DownloadAndUploadProgressNewDialog downloadandUploadProgressDialog;
	private String image_id = null;
	private HashMap<String, String> userDetailMap = null;
	private String imei = null;
	private String fullMsisdn = null;
	private boolean appConfigurationHappening = false;
	boolean success = false;
	private boolean ExceptionOccured = false;

	/**
	 * The map must contain pref_user_msisdn_full and pref_user_imei; both are read from it as
	 * given and sent to the server.
	 */
	public DownloadUserPhotoSetFromBackendAsyncTask(
			EditProfilePhotoNewActivity activity, String userCorporateImageId,
			HashMap<String, String> userDetailValueMap,
			boolean appConfigurationHappening) {
		this.activity = activity;
		this.image_id = userCorporateImageId;
		this.userDetailMap = userDetailValueMap;
		this.fullMsisdn = userDetailValueMap
				.get("pref_user_msisdn_full");
		this.appConfigurationHappening = appConfigurationHappening;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		Log.d(TAG,
				"!!!!!!!!!!DownloadUserPhotoSetFromBackendAsyncTask asynctask onPreExecute");

		// creating dialog while download is happening
		downloadandUploadProgressDialog = new DownloadAndUploadProgressNewDialog(
				activity, this, (activity.getResources()
						.getString(R.string.fileDownloading)), "");
		downloadandUploadProgressDialog.show();
		myProgress = 0;
		downloadandUploadProgressDialog.progressBar.setSecondaryProgress(0);
		if (isCancelled()) {
		}
	}

	/**
	 * Creates the folder and both target files, posts the request, streams the response into
	 * image.jpeg, checks that it is complete, and then builds the thumbnail from it.
	 */
	protected String doInBackground(String... params) {

		String fileName = "image.jpeg";
		String fullImagePath = "/data/data/"
				+ activity.getApplicationContext().getPackageName()
				+ "/media/user/";

		BufferedInputStream input = null;
		FileOutputStream output = null;
		DataOutputStream wr = null;
		HttpURLConnection con = null;
		boolean downloadCancelled = false;
		try {
			if (isCancelled()) {
				return null;
			}
			imei = userDetailMap.get("pref_user_imei");

			File file = new File(fullImagePath, fileName);
			File file2 = new File(fullImagePath, "imageThumb.jpeg");

			File mediaFolder = new File(fullImagePath);
			if (!mediaFolder.exists()) {
				mediaFolder.mkdirs();
			}

			// create file if it is not there
			if (!file.exists()) {
				// Both files are created empty first, so one may exist with no content if a later
				// step fails before it is written.
				file.createNewFile();
			}
			// create file if it is not there
			if (!file2.exists()) {
				file2.createNewFile();
			}

			String version = String.valueOf(generalOperations
					.AppVersion(activity));

			// The body is form-style name=value pairs, starting with a leading ampersand, and is
			// written as raw bytes after connect.
			String urlParameters = "&imei=" + imei + "&msisdn=" + fullMsisdn
					+ "&version=" + version + "&imageId=" + image_id + "&mode="
					+ "ANDROID";

			URL url = new URL(PropertiesNew.url_downloadingImage);
			Log.d(TAG, "############# URL  " + url);

			// Open a connection to that URL.
			if (isCancelled()) {
				return null;
			}
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(20000); // <-- 20 seconds
			con.setReadTimeout(20000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setUseCaches(false);

			con.connect();
			if (isCancelled()) {
				return null;
			}
			wr = new DataOutputStream(con.getOutputStream());
			wr.write(urlParameters.getBytes());
			wr.flush();
			wr.close();
			wr = null;
			if (isCancelled()) {
				return null;
			}

			String contentType = con.getContentType();

			// A JSON response is treated as a failure instead of being written out as image data.
			if (contentType.equals("application/json")) {
				throw new Exception("content type json");
			}
			lenghtOfFile = con.getContentLength();

			// A length under 1024 bytes fails the download, and so does -1 when the server sends
			// no length. This also keeps lenghtOfFile non-zero for the percentage.
			if (lenghtOfFile < 1024) {
				throw new Exception("file size 0");
			}

			// download the file
			input = new BufferedInputStream(con.getInputStream(), 8192);
			output = new FileOutputStream(fullImagePath + fileName);
			byte data[] = new byte[1024];
			total = 0;
			int count = 0;

			// Cancellation is checked once per 1 KB chunk. Breaking out leaves a partly written
			// image.jpeg, which the catch below deletes.
			while ((count = input.read(data, 0, 1024)) != -1) {
				if (isCancelled()) {
					downloadCancelled = true;
					break;
				}
				total += count;
				// publishing the progress....
				output.write(data, 0, count);
				// Long arithmetic avoids overflow before the int cast; for example, 51200 of
				// 204800 bytes publishes "25".
				publishProgress("" + (int) ((total * 100) / lenghtOfFile));
			}

			// The streams are closed before the completeness and thumbnail steps so the decoder
			// reads a fully flushed file; nulling them stops the finally block from closing them
			// again.
			try {
				output.flush();
				try {
					input.close();
				} catch (Exception e) {
					Log.d(TAG, "" + e);
				}
				try {
					output.close();
				} catch (Exception e) {
					Log.d(TAG, "" + e);
				}
				input = null;
				output = null;
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}

			if (!downloadCancelled) {
				// This catches a stream that ends early, for example 150 KB received of a declared
				// 200 KB, which leads to the file being deleted in the catch.
				if (total < lenghtOfFile) {
					throw new Exception(
							"!!!!! Exception :  whole image not downloaded");
				}
				Log.d(TAG, "fullImagePath " + fullImagePath);

				// A false return, for example from a file that does not decode as an image, counts
				// as a failed download and removes image.jpeg.
				if (!createThumbnailAndStoreItToInternalStorage(fullImagePath,
						fileName)) {
					throw new Exception("thumbnail not created");
				}
			} else {
				ExceptionOccured = true;
				throw new Exception("download Cancelled");
			}

		} catch (Exception e) {
			// Every failure, including cancellation, sets ExceptionOccured so onPostExecute skips
			// the success steps, and the partly written or undecodable image.jpeg is deleted.
			ExceptionOccured = true;
			Log.d(TAG, "" + e);
			if (fullImagePath != null) {
				File fileObj = new File(fullImagePath, fileName);
				try {
					if (fileObj.exists()) {
						fileObj.delete();
					}
				} catch (Exception ex) {
					Log.d(TAG, "" + ex);
				}
			}
		} finally {

			// These close calls only do work when an exception skipped the inner close, and the
			// connection is always released here.
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					Log.d(TAG, "" + e);
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					Log.d(TAG, "" + e);
				}
			}
			if (wr != null) {
				try {
					wr.close();
				} catch (Exception e) {
					Log.d(TAG, "" + e);
				}
			}

			// disconnecting
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception e) {
					Log.d(TAG, "" + e);
				}
			}
		}
		return null;

	}

	/**
	 * Runs in place of onPostExecute once the task is cancelled, so the dialog is not dismissed
	 * here; it only drops held references.
	 */
	@Override
	protected void onCancelled(String result) {
		Log.d(TAG,
				"DownloadUserPhotoSetFromBackendAsyncTask Inside onCancelled!!!!!!!!!!");

		AsyncTaskResetAllParameters();
	}

	/**
	 * Progress arrives as a decimal string; the text uses the shared byte counters, for example
	 * "50KB / 200KB".
	 */
	protected void onProgressUpdate(String... progress) {
		downloadandUploadProgressDialog.progressBar.setProgress(Integer
				.parseInt(progress[0]));
		downloadandUploadProgressDialog.progressBar.setSecondaryProgress(Integer
				.parseInt(progress[0]));
		downloadandUploadProgressDialog.textView_transfer.setText(total / 1024
				+ "KB" + " / " + lenghtOfFile / 1024 + "KB");
	}

	@Override
	protected void onPostExecute(String file_url) {

		try {
			if (!isCancelled()) {
				// If the dialog is no longer showing, the result is dropped without touching
				// preferences or the activity.
				if (!downloadandUploadProgressDialog.isShowing()) {
					Log.d(TAG,
							"downloadandUploadProgressDialog  is closed already");
					AsyncTaskResetAllParameters();
					return;
				}
				downloadandUploadProgressDialog.dismiss();
				downloadandUploadProgressDialog.resetAllParameters();
				downloadandUploadProgressDialog = null;

				// On failure the dialog is closed but nothing else happens, and the held
				// references stay in place.
				if (!ExceptionOccured) {
					try {

						// Clearing the pending image id and marking the photo as available records
						// that this download finished.
						generalOperations
								.deleteSharedPreferenceValue(
										activity.getApplicationContext(),
										"pref_ownCorporateImageIdForDownload");
						generalOperations
								.setBooleanSharedPreferenceValue(
										activity.getApplicationContext(),
										"pref_is_user_photo_available",
										true);
						VyuCallApplication
								.getInstance()
								.trackEvent(
										"Own Image Downloaded Manually",
										"true", "");

						// The activity restarts itself with the same extras so it reloads the new
						// image, and the old instance finishes behind a fade.
						Intent i = new Intent(activity.getApplicationContext(),
								EditProfilePhotoNewActivity.class);
						i.putExtra("appConfigurationHappening",
								appConfigurationHappening);
						i.putExtra("userDetailMap", userDetailMap);
						activity.startActivity(i);

						activity.overridePendingTransition(
								R.anim.open_activity_fade_in,
								R.anim.close_activity_fade_out);
						activity.finish();
						AsyncTaskResetAllParameters();

					} catch (Exception e) {
						Log.d(TAG, "" + e);
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
			AsyncTaskResetAllParameters();
		}
	} // end of onPostExecute()

	/**
	 * After this runs, activity and userDetailMap are null, so no later callback of this task may
	 * use them.
	 */
	void AsyncTaskResetAllParameters() {
		Log.d(TAG,
				"DownloadUserPhotoSetFromBackendAsyncTask AsyncTaskResetAllParameters");
		generalOperations = null;
		activity = null;
		image_id = null;
		userDetailMap = null;
		imei = null;
		fullMsisdn = null;
	}

	/**
	 * Decodes the downloaded file, scales it to 100 by 100, and writes it as imageThumb.jpeg; any
	 * exception makes it return false.
	 */
	private boolean createThumbnailAndStoreItToInternalStorage(String path,
			String filename) {
		Bitmap bmp = null, thumb = null;
		String fullThumbnailPath = "/data/data/"
				+ activity.getApplicationContext().getPackageName()
				+ "/media/user/";
		try {
			bmp = createBitmapOfImage(path, filename);

			int ThumbWidth = 100, ThumbHeight = 100;
			Matrix matrix = new Matrix();
			matrix.postScale(ThumbWidth, ThumbHeight);
			// The scaling ignores the aspect ratio, so any source image becomes square.
			thumb = Bitmap.createScaledBitmap(bmp, ThumbWidth, ThumbHeight,
					false);

			// A quality of 50 keeps the thumbnail file small.
			return saveImageToStorage(thumb, fullThumbnailPath,
					"imageThumb.jpeg", 50);

		} catch (Exception e) {
			Log.d(TAG, "" + e);
			return false;
		} finally {
			// Both bitmaps are recycled whether or not the save worked, since the compressed
			// thumbnail is already on disk.
			if (bmp != null) {
				try {
					// Clean up the imageBitmap
					bmp.recycle();
				} catch (Exception e) {
				}
			}
			if (thumb != null) {
				try {
					// Clean up the imageBitmap
					thumb.recycle();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Writes the bitmap as JPEG at the given quality; it returns true only when compress and close
	 * complete without an exception.
	 */
	private boolean saveImageToStorage(Bitmap bitmapImage, String directorypath,
			String fileName, int compressPercent) {

		FileOutputStream fos = null;
		try {
			File directory = new File(directorypath);

			File imagePath = new File(directory, fileName);
			fos = new FileOutputStream(imagePath);

			// Use the compress method on the BitMap object to write image to
			// the OutputStream
			bitmapImage.compress(Bitmap.CompressFormat.JPEG, compressPercent,
					fos);
			fos.close();

			return true;
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		return false;
	}

	/**
	 * Returns the decoded image, reduced when it is very wide; it returns null if decoding fails.
	 */
	private Bitmap createBitmapOfImage(String directorypath, String filename) {
		Bitmap bmp = null;
		try {
			File file = new File(directorypath, filename);

			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);

			// optimizing Bitmap by resizing it
			int reqWidth = 2048;
			int reqHeight = 2048;
			// Only width is checked, and the target is exactly 2048 by 2048, so a 4000x3000 image
			// becomes 2048x2048.
			if (bmp.getWidth() > 2048)
				bmp = Bitmap.createScaledBitmap(bmp, reqWidth, reqHeight, false);
			return bmp;
		} catch (Exception e) {
			// If decodeFile returned null, getWidth throws here and null is returned, so the
			// scaling in the caller then throws and its result is false.
			Log.d(TAG, "" + e);
		}
		return bmp;

	}

}
