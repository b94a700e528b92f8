/*
 * Uploads a trimmed user video to a server as a multipart POST in the background, shows upload
 * progress in a dialog, and acts on the server's JSON reply. onPreExecute opens the dialog;
 * doInBackground sends the file and leaves the raw reply and an error flag in fields;
 * onProgressUpdate draws the percent and KB counts; onPostExecute parses the reply. On success it
 * copies the trimmed file over the app's private Video.mp4, records it and opens the next screen;
 * otherwise it shows an alert. AsyncTaskResetAllParameters deletes the trimmed file and clears the
 * shared fields before most exits of onPostExecute and on cancellation.
 */
package com.elteren.npd.asyncTasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.activities.EditProfileNewActivity;
import com.elteren.npd.activities.EditVideoToneNewActivity;
import com.elteren.npd.activities.EnterVideoToneDurationNewActivity;
import com.elteren.npd.connection.CustomMultiPartEntity;
import com.elteren.npd.dialogs.DownloadAndUploadProgressNewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.VideoOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Progress values are percent strings, and doInBackground returns null on every path, so
 * onPostExecute works only from the fields it set.
 */
public class UploadingUserVideoAsyncTask extends AsyncTask<String, String, String> {
	
	
	private String TAG = this.getClass().getSimpleName();
			
	private boolean appConfigurationHappening = false;
	private boolean ExceptionOccured = false;
	private String res = null;
	private JSONParser jsonParser = null;
	private JSONObject rootObj = null;
	private JSONObject response = null;
	private String success = null;
	/**
	 * File size in bytes, fixed before the upload starts; total holds the byte count last reported
	 * by the upload listener, and both feed the percent and KB display.
	 */
	private long lenghtOfFile = 0;
	private long total = 0;
	/**
	 * Set only by the progress listener, so the outer catch in doInBackground can tell a user
	 * cancel's IOException from a real failure.
	 */
	private boolean cancelled = false;
	private int myProgress;
	private DownloadAndUploadProgressNewDialog downloadandUploadProgressDialog;
	private String errorMsg = "";
	
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	private EnterVideoToneDurationNewActivity activity = null;
	
	private String fullMsisdn = null;
	private String countryCode = null;
	private String msisdn = null;
	private String imei = null;
	
	private HashMap<String,String> userDetailMap = null;
	
	private String userVideoTrimmedPath = null;
	private boolean isUserVideoSetForSelf = false; 
	private int videoHeight = 0; 
	
	/**
	 * Reads four keys from userDetailMap here, so a null map throws at construction; a null
	 * isUserVideoSetForSelf would also throw when it is unboxed.
	 */
	public UploadingUserVideoAsyncTask(EnterVideoToneDurationNewActivity activity,
			boolean appConfigurationHappening, HashMap<String,String> userDetailMap, Boolean isUserVideoSetForSelf, int videoHeight){
		
		this.appConfigurationHappening = appConfigurationHappening;
		this.activity = activity;
		this.userDetailMap = userDetailMap;
		fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
		msisdn = userDetailMap.get("pref_user_msisdn_value");
		countryCode = userDetailMap.get("pref_user_country_code");
		imei = userDetailMap.get("pref_user_imei");
		this.isUserVideoSetForSelf = isUserVideoSetForSelf; 
		this.videoHeight = videoHeight;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "########### UploadingUserVideoAsyncTask asynctask onPreExecute");
		
		downloadandUploadProgressDialog = new DownloadAndUploadProgressNewDialog(activity, this, activity.getResources().getString(R.string.fileUploading),"");
		downloadandUploadProgressDialog.show();
		myProgress=0;
		downloadandUploadProgressDialog.progressBar.setSecondaryProgress(0);
		
		if(isCancelled()){
			return;
		}
	}

	@Override
	protected String doInBackground(String... arg0) {
		Log.d(TAG, "########### UploadingUserVideoAsyncTask asynctask doInBackground");
		if(isCancelled()){
			return null;
		}
		// Points to the app's private data directory under media/user, where Video_trimmed.mp4 is
		// read from and later deleted by the reset.
		userVideoTrimmedPath = "/data/data/"+ activity.getApplicationContext().getPackageName()+"/media/user/";
		
		File sourceFile = new File(userVideoTrimmedPath, "Video_trimmed.mp4");

		if(sourceFile != null){
			if(sourceFile.exists()){
				Log.d(TAG, "########## sourceFile : "+sourceFile);
			}
		}
		// Taken once before sending; a missing file gives 0.
		lenghtOfFile = sourceFile.length();
		InputStream is = null;
		BufferedReader reader = null;
		HttpEntity resEntity = null;
		HttpClient httpClient = null;
		try {
			// Publishing "0" first resets the bar before any bytes are sent.
			if(downloadandUploadProgressDialog.isShowing()){
				publishProgress("0");
			}
			httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(PropertiesNew.url_uploadingFile);
			httpPost.setHeader("Cache-Control", "no-cache");
			// 20000 ms, so a connection that takes over 20 seconds to open fails; this sets no
			// limit on reading the reply.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000);
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
				new CustomMultiPartEntity.ProgressListener() {
					@Override
					public void transferred(long num) throws IOException {
						// Called as bytes are written; throwing aborts the POST. Example:
						// 2,621,440 of 5,242,880 bytes sent publishes "50".
						if(isCancelled()){
							cancelled = true;
							throw new IOException("Cancelled");
						}
						else{
							total = num;
							publishProgress(""+(int)((num / (float) lenghtOfFile) * 100));
						}
					}
				});
			
			// Part names are the form fields the upload URL receives; videoStatus and mode are
			// fixed values.
			multipartContent.addPart("uploaded_file", new FileBody(sourceFile));
			multipartContent.addPart("imei", new StringBody(imei));
			multipartContent.addPart("msisdn", new StringBody(fullMsisdn));
			multipartContent.addPart("version", new StringBody(generalOperations.AppVersion(activity)));
			multipartContent.addPart("videoStatus", new StringBody("1"));
			multipartContent.addPart("videoHeight", new StringBody(videoHeight+""));
			multipartContent.addPart("mode", new StringBody("ANDROID"));
			httpPost.setEntity(multipartContent);
			
			HttpResponse response = httpClient.execute(httpPost, httpContext);
			if(isCancelled()){
				return null;
			}
			// Once a reply has arrived, the dialog can no longer be cancelled, so a late cancel
			// cannot interrupt the result handling.
			downloadandUploadProgressDialog.setCancelable(false);
			try {
				resEntity = response.getEntity();
					// Even with a server reply, fewer counted bytes than the file size is treated
					// as a failed upload.
					if(total < lenghtOfFile){
						throw new Exception("!!!!! Exception : whole Video not uploaded");
					}
				if (resEntity != null) {
					is = resEntity.getContent();
					// Decodes the reply as ISO-8859-1 and re-adds a newline after each line, so
					// res is the whole body as text.
					reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}

					res = sb.toString();
				}

			} catch (Exception io) {
				Log.d(TAG, ""+io);
				// Failures only set the flag; onPostExecute turns it into the generic upload-error
				// alert.
				ExceptionOccured = true;;
			}finally{
				try {
					if(reader != null){
						reader.close();
					}
					if(is != null){
						is.close();
					}
				} catch (Exception ee) {
					Log.d(TAG, ""+ee);
					ExceptionOccured = true;;
				}
			}
		} catch (Exception ex) {
			// A cancel raises IOException("Cancelled") through the listener and lands here, but
			// with cancelled set it leaves ExceptionOccured false.
			if(cancelled == false){
				Log.d(TAG, ""+ex);
				ExceptionOccured = true;
			}
		} finally{
			try {
				// Shuts down the client's connections; if the client was never created, the
				// resulting exception is swallowed.
				httpClient.getConnectionManager().shutdown();
			} catch (Exception ff) {
			}
		}
		return null;
	}
	
	@Override
	protected void onCancelled(String result) {
		Log.d(TAG, "############## Inside UploadingUserVideoAsyncTask onCancelled");
		AsyncTaskResetAllParameters();
	}
	
	@Override
	protected void onProgressUpdate(String... value){
		downloadandUploadProgressDialog.progressBar.setProgress(Integer.parseInt(value[0]));
		downloadandUploadProgressDialog.progressBar.setSecondaryProgress(Integer.parseInt(value[0]));
		// Clamps the byte count so the label never shows more than the file size, e.g. 3,150,000
		// of 3,000,000 bytes reads "2929KB / 2929KB".
		if(total > lenghtOfFile){
			total = lenghtOfFile;
		}
		downloadandUploadProgressDialog.textView_transfer.setText((total/1024)+"KB / "+(lenghtOfFile/1024) +"KB");
	}

	protected void onPostExecute(String updateCallerTone) {
		
		// With the dialog no longer showing, the reply is ignored and only cleanup runs.
		if(downloadandUploadProgressDialog.isShowing() == false){
			Log.d(TAG, "downloadandUploadProgressDialog  is closed already");
			AsyncTaskResetAllParameters();
			return;
		}
		
		downloadandUploadProgressDialog.dismiss();
		downloadandUploadProgressDialog.resetAllParameters();
		downloadandUploadProgressDialog = null;
		
		// Default alert text; code "0" switches it to the server's own description.
		int error_msg_id = R.string.errorInVideoUploading;
		
		if (ExceptionOccured == false) {
			try{
				Log.d(TAG, res);
				jsonParser = new JSONParser();
				rootObj = (JSONObject) jsonParser.parse(res);
				response = (JSONObject) rootObj.get("response");
				// Missing "response", "success" or "description" keys throw and are caught below,
				// ending in the generic error alert.
				success = ((String) response.get("success")).trim();
				errorMsg = ((String) response.get("description")).trim();
				
				if ("1".equals(success)) {
					
					// This local shadows the field; the copy result is only logged, then replaced
					// by the database insert result.
					boolean success = deleteOldUserVideoAndSetNewOne(activity, userVideoTrimmedPath, "Video_trimmed.mp4", "Video.mp4");
					
					Log.d(TAG, "!!!! success : "+success);
					
					try{
						
						VideoOperationsNew videoOperationsNew = new VideoOperationsNew(); 
						success = videoOperationsNew.insertVideoInfoIntoDB(activity.getApplicationContext(), true, isUserVideoSetForSelf, true);
						
						generalOperations.deleteSharedPreferenceValue(activity.getApplicationContext(), "pref_ownCorporateVideoIdForDownload");
						// Advances the configuration level to 5 only while initial configuration
						// runs and the insert succeeded.
						if(success && appConfigurationHappening){
							success = generalOperations.setIntSharedPreferenceValue(activity.getApplicationContext(), "pref_app_configuration_level", 5);
						}
					}catch(Exception ff){
						Log.d(TAG, ""+ff);
					}
					
					if (success == true) {
						
						try{
							VyuCallApplication.getInstance().trackEvent("User Video-tone Uploaded","true", "");
							
							Intent i = null;
							// During initial configuration the profile editor opens with empty
							// profile extras; otherwise the video tone editor opens.
							if(appConfigurationHappening){
								i = new Intent(activity.getApplicationContext(), EditProfileNewActivity.class);
								i.putExtra("profileId", (String) null);
								i.putExtra("profileValue", (String) null);
								i.putExtra("contact_msisdns_arrayList", new ArrayList<String>());
							}else{
								i = new Intent(activity.getApplicationContext(), EditVideoToneNewActivity.class);
							}
			
							i.putExtra("appConfigurationHappening", appConfigurationHappening);
							i.putExtra("userDetailMap",userDetailMap);
							// Clearing the task makes the new screen the root, so back does not
							// return to the upload screen.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							activity.startActivity(i);
							if(appConfigurationHappening){
				    	    	activity.overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);	
				    	    }else{
				    	    	activity.overridePendingTransition(R.anim.open_activity_fade_in, R.anim.close_activity_fade_out);
				    	    }
							activity.finish();
							AsyncTaskResetAllParameters();						
							return;
						}catch(Exception pp){
							Log.d(TAG, ""+pp);
							return;
						}	
					} else{
						ExceptionOccured = true;
					}
				} else if ("0".equals(success)){ 
			    	// -1 tells the alert step below to show the server's description instead of a
			    	// string resource.
			    	error_msg_id = -1;
			    	ExceptionOccured = true;
			    	
			    }  else if ("2".equals(success)){
					
					// Codes "2" and "3" both store the validation code and show the server's
					// message; they differ only in the third alert argument.
					generalOperations.setAppValidationCode(activity, "2", errorMsg);
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, false, false, activity.getResources().getColor(R.color.redColor));
					AsyncTaskResetAllParameters();
					return;
				}else if ("3".equals(success)){
					
					generalOperations.setAppValidationCode(activity, "3", errorMsg);
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, true, false, activity.getResources().getColor(R.color.redColor));
					AsyncTaskResetAllParameters();
					return;
				}else{
					ExceptionOccured = true;
				}
			} catch (Exception je) {
				Log.d(TAG, ""+je);
				ExceptionOccured = true;
			}
		} 
		
		if (ExceptionOccured == true) {
			try{
				// Alerts here pass true as the fourth argument, unlike the "2" and "3" alerts.
				if(error_msg_id != -1){
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, activity.getResources().getString(error_msg_id), false, true, activity.getResources().getColor(R.color.redColor));
				}else{
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, false, true, activity.getResources().getColor(R.color.redColor));
				}
			}catch(Exception oo){
				Log.d(TAG, ""+oo);
			}
		}
	
		
		AsyncTaskResetAllParameters();
	}

	/**
	 * Clears every field, so the task cannot continue afterwards. If doInBackground never ran, the
	 * path is null and new File treats the name as relative.
	 */
	private void AsyncTaskResetAllParameters() {
		Log.d(TAG, "UploadingUserVideoAsyncTask AsyncTaskResetAllParameters");
		
		File trimmedVideoFile = new File(userVideoTrimmedPath,"Video_trimmed.mp4");
		
		try{
			if(trimmedVideoFile != null){
				if(trimmedVideoFile.exists()){
					trimmedVideoFile.delete();
				}
			}
		}catch(Exception uu){
			
		}
		
		downloadandUploadProgressDialog = null;
		res = null;
		jsonParser = null;
		rootObj = null;
		response = null;
		success = null;
		errorMsg = null;
	
		generalOperations = null;
		
		fullMsisdn = null;
		countryCode = null;
		msisdn = null;
		imei = null;
		userDetailMap = null;
		userVideoTrimmedPath = null;
	}
	
	/**
	 * Copies newFile into the app's private file OldFile, overwriting it through MODE_PRIVATE;
	 * returns true only if the copy loop finishes without an exception. The source file is left
	 * for the reset to delete.
	 */
	private boolean deleteOldUserVideoAndSetNewOne(Activity targetActivity, String newpath, String newFile, String OldFile){
		
		
		FileInputStream fis = null;  
	    FileOutputStream targetF = null;  
	   
	    try {  
	    	File new_File = new File(newpath, newFile);  
	    	
	        fis = new FileInputStream(new_File);  
	        targetF = targetActivity.openFileOutput(OldFile, Context.MODE_PRIVATE);
	        
	        int bufSize = 1024*1024; /* 1024 KB */
	        
	        // create buffer
	        byte[] buf = new byte[bufSize];
	        int len;
	        // Each read asks for at most the smaller of available() and 1 MiB; a 2.5 MiB file
	        // copies as 1 MiB, 1 MiB and 0.5 MiB, then a read of 0 ends the loop.
	        int bufSizecntr = Math.min(fis.available(), bufSize);
	        while((len = fis.read(buf, 0, bufSizecntr)) > 0) {
	        	targetF.write(buf, 0, len);
	        	bufSizecntr = Math.min(fis.available(), bufSize);
	        }
	        return true;
	    } catch (Exception e) {  
	    	Log.d(TAG, ""+e);  
	    } finally {  
	        // Runs even after return true, so the output is flushed and closed before the caller
	        // sees the result.
	        try {  
	            if (fis != null){  
	            	fis.close();  
	            }  
	            if (targetF != null) {  
	            	targetF.flush();  
	            	targetF.close();
	            }  
	        } catch (Exception e) {  
	        	Log.d(TAG, ""+e);
	        }  
	    } 
		return false;
	}

}
