/*
 * Downloads the user's video tone from the backend on a worker thread while a progress dialog
 * shows percentage and kilobytes, saves it as a private app file, records it through
 * VideoOperationsNew, then restarts either the profile editor or the video tone editor.
 * onPreExecute shows the dialog, doInBackground posts form parameters and streams the response
 * into the file, onProgressUpdate mirrors the byte counters, and onPostExecute chooses navigation
 * from the ExceptionOccured flag. The fields total, lenghtOfFile, success and ExceptionOccured are
 * written on the worker thread and read on the UI thread. An exception in the download path
 * deletes the partly written file.
 */
package com.elteren.npd.asyncTasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.activities.EditProfileNewActivity;
import com.elteren.npd.activities.EditVideoToneNewActivity;
import com.elteren.npd.dialogs.DownloadAndUploadProgressNewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.VideoOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadUserVideoToneSetFromBackendAsyncTask extends AsyncTask<String, String, String> {

	private String TAG = this.getClass().getSimpleName();

	private DownloadAndUploadProgressNewDialog downloadandUploadProgressDialog;
	private int myProgress;

	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();

	private EditVideoToneNewActivity activity = null;

	/**
	 * Byte counts shared with onProgressUpdate, which turns them into the "KB / KB" text on the
	 * dialog.
	 */
	private long total = 0;
	private long lenghtOfFile = 0;

	private String video_id =null;

	private HashMap<String,String> userDetailMap = null;	
	private String imei = null;
	private String fullMsisdn = null;

	/**
	 * When true, a successful download also writes the configuration level preference and opens
	 * EditProfileNewActivity instead of reopening the video tone screen.
	 */
	private boolean appConfigurationHappening = false;

	boolean success = false;

	/**
	 * Set by any failure in doInBackground; onPostExecute then closes the dialog and returns
	 * without starting an activity.
	 */
	private boolean ExceptionOccured = false;

	/**
	 * userDetailMap must not be null because get is called on it here; the MSISDN is read now, the
	 * IMEI later in doInBackground.
	 */
	public DownloadUserVideoToneSetFromBackendAsyncTask(EditVideoToneNewActivity activity , String video_id , HashMap<String,String> userDetailMap  , boolean appConfigurationHappening) {
		this.activity = activity;
		this.video_id = video_id;
		this.userDetailMap = userDetailMap ;
		fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
		this.appConfigurationHappening = appConfigurationHappening;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "!!!!!!!!!!DownloadUserVideoToneSetFromBackendAsyncTask asynctask onPreExecute");

		downloadandUploadProgressDialog = new DownloadAndUploadProgressNewDialog(activity,this,activity.getResources().getString(R.string.fileDownloading),"");
		downloadandUploadProgressDialog.show();
		myProgress=0;
		downloadandUploadProgressDialog.progressBar.setSecondaryProgress(myProgress);

		if(isCancelled()){ return;}

	}

	@Override
	protected String doInBackground(String... params) {

		boolean downloadCancelled = false;

		BufferedInputStream input = null;
		DataOutputStream output = null;
		FileOutputStream lvi_Filefos = null;
		HttpURLConnection lvi_c = null;

		// A 1 KB read buffer, so each chunk read triggers one progress update.
		byte data[] = new byte[1024];
		int lvi_count = 0;

		// A fixed name in app private storage; MODE_PRIVATE replaces any earlier Video.mp4 on each
		// download.
		String fileName = "Video.mp4";
		String fullVideoPath = null;

		try
		{
			StringBuilder urlParameters = null;

			if(isCancelled()){ return null;}

			imei = userDetailMap.get("pref_user_imei");

			urlParameters = new StringBuilder();
			// The body is a form-style string beginning with "&", carrying imei, msisdn, app
			// version, videoId and mode=ANDROID.
			urlParameters .append("&imei="+imei+"&msisdn="+fullMsisdn+"&version="+generalOperations.AppVersion(activity)+"&videoId="+video_id+"&mode="+"ANDROID"); 

			URL lvi_url = new URL(PropertiesNew.url_downloadingFile);

			Log.d(TAG, "############# URL  "+lvi_url);
			if(isCancelled()){ return null;}

			lvi_c = (HttpURLConnection) lvi_url.openConnection();
			// A connect or read that takes longer than 20 seconds throws, and the outer catch
			// marks the task as failed.
			lvi_c.setConnectTimeout(20000);
			lvi_c.setReadTimeout(20000);

			lvi_c.setRequestMethod("POST");
			lvi_c.setDoOutput(true);

			lvi_c.setUseCaches(false);
			lvi_c.connect();

			if(isCancelled()){ return null;}

			output = new DataOutputStream(lvi_c.getOutputStream());
			// The request body is sent and closed before any response header is read.
			output.write(urlParameters.toString().getBytes());
			output.flush();
			output.close();

			input = null;
			output = null;

			if(isCancelled()){ return null;}

			// A JSON response is treated as a backend error message, not as video data.
			if(lvi_c.getContentType().equals("application/json")){throw new Exception("content type json");}

			// getContentLength returns -1 when the length is unknown, so the check below also
			// rejects responses without a length, along with any smaller than 1024 bytes.
			lenghtOfFile =lvi_c.getContentLength();

			if(lenghtOfFile < 1024)
			{
				throw new Exception("file size 0");
			}

			input = new BufferedInputStream(lvi_c.getInputStream(), 8192);
			lvi_Filefos = activity.openFileOutput(fileName, Context.MODE_PRIVATE);

			total = 0;
			while ((lvi_count = input.read(data, 0, data.length)) != -1) {

				// On cancellation the loop only breaks, so the streams are closed first and the
				// exception is thrown afterwards.
				if(isCancelled()){downloadCancelled=true;break;}

				total += lvi_count;
				lvi_Filefos.write(data, 0, lvi_count);
				// Multiplying before dividing keeps integer precision: 512000 of 2048000 bytes
				// gives 51200000 / 2048000 = 25.
				publishProgress(""+(int)((total*100)/lenghtOfFile));

			}

			// Errors while flushing or closing are only logged; the download result is checked below.
			try
			{
				lvi_Filefos.flush();
				if(input != null){try { input.close(); } catch (Exception e) { Log.d(TAG,""+e); }}
				if(lvi_Filefos != null){try { lvi_Filefos.close(); } catch (Exception e) { Log.d(TAG,""+e); }}
				if(output != null){try { output.close(); } catch (Exception e) { Log.d(TAG,""+e); }}
				input = null;
				lvi_Filefos = null;
			}
			catch (Exception e)
			{
				Log.d(TAG,""+e);
			}

			// Thrown after the streams are closed so the catch below deletes the partial file.
			if(downloadCancelled){ExceptionOccured =true;throw new Exception("download Cancelled");}

			fullVideoPath = activity.getFileStreamPath(fileName).getAbsolutePath();

			// A stream that ends early, for example 900000 of 1000000 bytes, counts as a failure
			// and the file is deleted.
			if(total < lenghtOfFile){ throw new Exception("!!!!! Exception : whole video not downloaded"); }

			Log.d(TAG, "fullVideoPath "+fullVideoPath);

			try
			{
				try
				{
					//Add the own corporate video to the database.
					VideoOperationsNew videoOperationsNew = new VideoOperationsNew();
					// A failure while recording the video sets ExceptionOccured, so onPostExecute
					// stays on this screen and the download is offered again.
					success = videoOperationsNew.insertVideoInfoIntoDB(activity.getApplicationContext(),true, true, true);

					/*if app configuration  happening is the edit video tone activity popups due 
					 * to downloading of the own corporate video tone , then downloading of videotone also be considered
					 * as the profile configuration completion.
					 */
					if(success && appConfigurationHappening){
						// If this preference write fails, success becomes false and the task is
						// marked as failed.
						success = generalOperations.setIntSharedPreferenceValue(activity.getApplicationContext(),"pref_app_configuration_level",5);
					}
					if(!success){ExceptionOccured =true;}
				}
				catch (Exception e)
				{
					ExceptionOccured =true;
					Log.d(TAG, ""+e);
				}
			}
			catch(Throwable ct)
			{
				throw ct;
			}
		}
		catch (Exception e)
		{
			ExceptionOccured =true;
			Log.d(TAG,""+e);

			// Resolves the path when the failure came before it was computed, so the file is still
			// deleted.
			if(fullVideoPath == null)
			{
				fullVideoPath = activity.getFileStreamPath(fileName).getAbsolutePath();
			}

			if(fullVideoPath != null)
			{
				File file = new File(fullVideoPath);
				try
				{
					if (file.exists()) {
						file.delete();
					}
				}
				catch (Exception e1)
				{
					Log.d(TAG,""+e1);
				}
			}
		}
		finally
		{
			// Closes whatever the early returns or exceptions left open; streams already closed
			// above were set to null and are skipped.
			if(input != null){try { input.close(); } catch (Exception e) {Log.d(TAG,""+e);  } input=null;}
			if(lvi_Filefos != null){try { lvi_Filefos.close(); } catch (Exception e) { Log.d(TAG,""+e); } lvi_Filefos=null;}
			if(output != null){try { output.close(); } catch (Exception e) {Log.d(TAG,""+e);  } output=null;}
			if(lvi_c != null){try { lvi_c.disconnect(); lvi_c=null;} catch (Exception e) {Log.d(TAG,""+e);  }}
		}
		// The result is always null; the outcome travels through ExceptionOccured instead.
		return null;
	}

	/**
	 * Runs on the UI thread in place of onPostExecute after cancellation and only clears the
	 * task's references.
	 */
	protected void onCancelled(String result)
	{
		Log.d(TAG, "DownloadUserVideoToneSetFromBackendAsyncTask Inside onCancelled!!!!!!!!!!");
		AsyncTaskResetAllParameters();
	}

	protected void onProgressUpdate(String... value) {
		// value[0] is the percentage string from publishProgress; primary and secondary progress
		// both get it.
		downloadandUploadProgressDialog.progressBar.setProgress(Integer.parseInt(value[0]));
		downloadandUploadProgressDialog.progressBar.setSecondaryProgress(Integer.parseInt(value[0]));
		// Integer division gives whole kilobytes, e.g. 1536000 bytes shows as 1500KB.
		downloadandUploadProgressDialog.textView_transfer.setText(total/1024+"KB / "+lenghtOfFile/1024+"KB");
	}

	@Override
	protected void onPostExecute(String file_url) {
		try
		{			
			if(isCancelled()){return;}
			// If the dialog was closed already, the result is dropped and no activity is started.
			if(!downloadandUploadProgressDialog.isShowing())
			{
				Log.d(TAG,"downloadandUploadProgressDialog  is closed already");
				AsyncTaskResetAllParameters();
				return;
			}

			downloadandUploadProgressDialog.dismiss();
			downloadandUploadProgressDialog.resetAllParameters();
			downloadandUploadProgressDialog=null;

			if(ExceptionOccured){ 
				return;
			} 
			else
			{
				try
				{
					try
					{
						// Reached only on success, so the pending video id is removed only after
						// the file is stored and recorded.
						generalOperations.deleteSharedPreferenceValue(activity.getApplicationContext(),"pref_ownCorporateVideoIdForDownload");
						VyuCallApplication.getInstance().trackEvent("Own Video-tone Downloaded Manually", "true", "");

						Intent i = null;
						if(appConfigurationHappening){
							i = new Intent(activity.getApplicationContext(),EditProfileNewActivity.class);
							// The profile editor is opened with null profile values and an empty
							// contact list.
							i.putExtra("profileId",(String) null);
							i.putExtra("profileValue",(String) null);
							i.putExtra("contact_msisdns_arrayList",(ArrayList<HashMap<String, String>>)new ArrayList());
						}
						else{
							i = new Intent(activity.getApplicationContext(),EditVideoToneNewActivity.class);
						}

						i.putExtra("appConfigurationHappening",appConfigurationHappening);
						i.putExtra("userDetailMap",userDetailMap);
						// The clear-task flags make the started activity the only one in its task;
						// finish then closes the current screen.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						activity.startActivity(i);

						if(appConfigurationHappening){
							activity.overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
						}
						else{
							activity.overridePendingTransition(R.anim.open_activity_fade_in, R.anim.close_activity_fade_out);                   
						}

						activity.finish();
						AsyncTaskResetAllParameters();
					}
					catch (Exception e) 
					{
						Log.d(TAG,""+e);
					}
				}
				catch(Throwable ct)
				{
					throw ct;
				}
			}
		}
		catch (Exception e) 
		{
			Log.d(TAG,""+e);
			AsyncTaskResetAllParameters();
		}
	}

	/**
	 * Drops references to the activity and user data so the finished task keeps none of them
	 * alive; the task must not run again afterwards, since generalOperations and activity are now
	 * null.
	 */
	void AsyncTaskResetAllParameters()
	{
		Log.d(TAG, "DownloadVideo AsyncTaskResetAllParameters");
		generalOperations=null;
		activity=null;
		video_id=null;	
		userDetailMap = null ;	
		imei=null;
		fullMsisdn =null;
	}
}
