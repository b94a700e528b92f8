/*
 * Downloads a contact's video from a server and stores it as a local `.mp4`, showing a progress
 * dialog while it runs. `onPreExecute` shows the dialog. `doInBackground` POSTs the user and video
 * identifiers, streams the reply into external app storage or private internal storage, and
 * records the file in the local database. `onProgressUpdate` draws the percentage and the KB
 * counts, reading the `total` and `lenghtOfFile` fields that the background loop writes.
 * `onPostExecute` dismisses the dialog and refreshes the activity. That method and `onCancelled`
 * both end by calling `AsyncTaskResetAllParameters`, which drops every held reference.
 */
package com.elteren.npd.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.npd.activities.ContactDetailNewActivityCI;
import com.elteren.npd.dialogs.DownloadAndUploadProgressNewDialog;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class DownloadVideoToneAsyncTaskCI extends AsyncTask<String, String, String>{
	private String TAG = this.getClass().getSimpleName();
	private com.elteren.npd.operations.ContactsOperationsNew contactsOperations = new com.elteren.npd.operations.ContactsOperationsNew();
	ContactDetailNewActivityCI activity = null;
	String video_id = null;
	String video_path = null;
	String contact_msisdn = null; 
	private String imei = null;
	private String fullMsisdn = null;
	com.elteren.npd.operations.GeneralOperationsNew generalOperations = new com.elteren.npd.operations.GeneralOperationsNew();
	HashMap<String, String> userDetailMap = null;
	private ArrayList<LinkedHashMap<String,String>> userContactsMapList = null;
	private com.elteren.npd.DB.DataBaseInitializerNew myDbHelper = null;
	private long  total = 0;
	private long lenghtOfFile = 0;
	private int myProgress;
	private LinkedHashMap<String,String> map = new LinkedHashMap<String, String>();
	private DownloadAndUploadProgressNewDialog downloadandUploadProgressDialog;
     /**
      * Reads the user registration preferences once, on the calling thread, so `imei` and
      * `fullMsisdn` are fixed before the background work starts.
      */
     public DownloadVideoToneAsyncTaskCI(ContactDetailNewActivityCI activity,String video_id,String video_path,String contact_msisdn) {
	      this.activity = activity;
	      this.video_id = video_id;
	      this.video_path = video_path;
	      this.contact_msisdn = contact_msisdn;
	      userDetailMap = generalOperations.getUserRegistrationDetailPreferenceValue(activity);
	      fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
	      imei = userDetailMap.get("pref_user_imei");
	}
     
	 @Override protected void onPreExecute() {
		    super.onPreExecute();
		    Log.d(TAG,"!!!!!!!!!!DownloadVideo asynctask onPreExecute");
		    downloadandUploadProgressDialog = new DownloadAndUploadProgressNewDialog(activity,this,activity.getResources().getString(R.string.fileDownloading),"");
		    downloadandUploadProgressDialog.show();
		    // Resets the progress state so the dialog always starts from zero, whatever earlier
		    // values it held.
		    myProgress=0;
	        downloadandUploadProgressDialog.progressBar.setSecondaryProgress(0);
			if(isCancelled()){
			}
		  }
     @Override
     protected String doInBackground(String... init_value) {
    	 String install_path = null;
    	 // Builds the name from the current time in milliseconds, so each download gets a new
    	 // file. The same name is used later to build the stored path on success and to find the
    	 // partial file for deletion on failure.
    	 String file_name = System.currentTimeMillis()+".mp4";
    	 boolean isInternalMemoryUsed = false;
    	 String fullVideoPath = null;
    	 int count;
    	 BufferedInputStream in = null;
    	 boolean inputOpened = false;
    	 FileOutputStream fileOutputStream = null; 
    	 boolean outOpened = false;
    	 DataOutputStream dos = null;
    	 boolean dos_opened = false;
    	 URL url = null;
    	 HttpURLConnection urlConnection = null;
    	 boolean urlConnectionInit = false;
    	 boolean download_cancelled = false;
    	 try{
    	    // Builds the POST body as concatenated `&key=value` pairs starting with `&`. It is
    	    // written to the connection only after the connection is opened.
    	    StringBuilder data = new StringBuilder();
    	    data.append("&imei="+imei);
    	    data.append("&msisdn="+fullMsisdn);
    	    data.append("&version="+generalOperations.AppVersion(activity));
    	    data.append("&videoId="+video_id);
    	    data.append("&mode=ANDROID");
    	    url = new URL(com.elteren.npd.properties.PropertiesNew.url_downloadingFile);
    	    Log.d(TAG, "############# URL  "+url);
    	    Log.d(TAG, "############# The url parameters is "+data.toString());
    	    //Setting of Path of video be downlaoded
		   if ((android.os.Environment.getExternalStorageState()).equals(android.os.Environment.MEDIA_MOUNTED)) {
			 install_path = Environment.getExternalStorageDirectory() + "/Android/data/"+activity.getApplicationContext().getPackageName()+"/media/user/";
		   }
		   else{
			   isInternalMemoryUsed = true;
		   }
		   if(!isInternalMemoryUsed){
			    File file = new  File(install_path);
				if (!file.exists()){
						file.mkdirs();
				}
		   }
    	    //#################################### Set parameters of http connection
    	   if(isCancelled()) {
    	    	return null;
    	    }
    	    urlConnection = (HttpURLConnection) url.openConnection();
			urlConnectionInit = true;
			// Both timeouts are 20 seconds, so a stalled server raises an exception that lands in
			// the cleanup catch below.
			urlConnection.setConnectTimeout(20000);
			urlConnection.setReadTimeout(20000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.connect();
			if(isCancelled()) {
    	    	return null;
    	    }
    	    // Open connection for sending data
				dos = new DataOutputStream(urlConnection.getOutputStream());
				dos_opened= true;
			    dos.write(data.toString().getBytes());
				dos.flush();
				dos.close();
				dos = null;
				dos_opened= false;
				// Process response
				if(isCancelled()) {
		    		return null;
		    	}
				// A JSON reply is treated as a server-side refusal and turned into an exception. A
				// missing content type also throws here, because `equals` is called on null, and
				// reaches the same catch.
				if (!urlConnection.getContentType().equals("application/json")  ) {
					lenghtOfFile = urlConnection.getContentLength();
					// Rejects bodies under 1 KB. This includes the -1 that `getContentLength`
					// returns when the server sends no length, so progress never divides by an
					// unknown size.
					if(lenghtOfFile < 1024){
						throw new Exception("file size 0");
					}
					in = new BufferedInputStream(urlConnection.getInputStream(),8192);
					inputOpened = true;
					if(isInternalMemoryUsed){
						fileOutputStream = activity.openFileOutput(file_name, Context.MODE_PRIVATE);
					}
					else{
						fileOutputStream = new FileOutputStream(install_path+"/"+file_name);
					}
					outOpened = true;
					byte data_[] = new byte[1024];
					total = 0;
					// Copies in 1 KB chunks and publishes a percentage after each one. For
					// example, 512000 bytes of 1024000 gives (512000*100)/1024000 = 50. The
					// product is computed as a long, so large files do not overflow before the
					// division.
					while ((count = in.read(data_, 0,1024)) != -1 && !download_cancelled ) {
						if(isCancelled())	{
							download_cancelled = true;
			    			break;
			    		}
						total += count;
						fileOutputStream.write(data_, 0, count);
						publishProgress(""+(int)((total*100)/lenghtOfFile));
					}
					// Flushes and closes the streams here so the file is complete before its path
					// is recorded. If `flush` throws, the closes are skipped, the flags stay set,
					// and the `finally` block closes the streams instead.
					try{
						fileOutputStream.flush();
					try{
						if(inputOpened)
							in.close();
					}catch(Exception ex){
						Log.d(TAG, ""+ex);
					}
					try{
						if(outOpened)
							fileOutputStream.close();
					}catch(Exception ex){
						Log.d(TAG, ""+ex);
					}
					try{
						if(dos_opened)
							dos.close();
					}
					catch(Exception ex){
							Log.d(TAG, ""+ex);
					}
					inputOpened = false;
					outOpened = false;
					dos_opened = false;
					dos = null;
					in = null;
					fileOutputStream = null;
					}catch(Exception e){
						Log.d(TAG, ""+e);
					}
					// Turning cancellation into an exception sends control to the catch, which
					// deletes the partly written file.
					if(download_cancelled){
						throw new Exception("download Cancelled");
					}
					// `install_path` already ends with a slash, so this path names the same file
					// that was written through `install_path + "/" + file_name`.
					if(isInternalMemoryUsed){
						File file = activity.getFileStreamPath(file_name);
						fullVideoPath = file.getAbsolutePath();
						
					}
					else{
						fullVideoPath = install_path+file_name;
					}
					// A short read is checked after `fullVideoPath` is set, so the catch deletes
					// the incomplete file by that path.
					if(total < lenghtOfFile)
						throw new Exception("!!!!! Exception : whole video not downloaded");
					Log.d(TAG, "fullVideoPath "+fullVideoPath);
		    		//#################################### If Sync Process in Execution, Wait till it end
					while(com.elteren.npd.operations.SyncOperationsNew.executionInProgress){
						try{
							Thread.sleep(1000);
						}catch(Exception ex){
							Log.d(TAG, ""+ex);
							break;
						}
					}
					while(com.elteren.npd.operations.SyncOperationsNew.executionInProgress){
						try{
							Thread.sleep(1000);
						}catch(Exception ex){
							Log.d(TAG, ""+ex);
							break;
						}
					}
				}
	    		else{
	    			throw new Exception("content type json");
	    		}
	       
	    	    
	    		//#################################### Update Data Base with the downloaded video
		    	myDbHelper = new  com.elteren.npd.DB.DataBaseInitializerNew(activity.getApplicationContext());
				myDbHelper.openDataBase();
				boolean isAddToDeviceDoneSuccessfully = contactsOperations.insertVideoSyncDetail(activity, myDbHelper,fullMsisdn,video_id,file_name,fullVideoPath);
				// The tracking event is sent whatever the insert returned.
				com.elteren.Vyucall.VyuCallApplication.getInstance().trackEvent("Contact Video-Tone Downloaded manually", "true", "");
				if(isAddToDeviceDoneSuccessfully){
					try{
						// Records the state after the download: playable, deletable, no longer
						// downloadable, and stored at the new path.
						map.put("play_possible", "1");
			    		map.put("download_possible", "0");
			    		map.put("video_path", fullVideoPath);
			    		map.put("delete_possible", "1");
					}catch(Exception ex){
						Log.d(TAG, ""+ex);
					}
		    		// The earlier file at `video_path` is removed only after the new one is
		    		// recorded in the database, so a failed insert keeps the old video.
		    		if(video_path!=null){
			    		try{
			        		 File file = new File(video_path);
			        		 if(file.exists())
			        			 file.delete();
			        	 }catch(Exception ex){
			        		 Log.d(TAG, ""+ex);
			        	 }
		    		}
				}
    	    
    	 }catch (Exception e) {
    		 Log.d(TAG, ""+e);
    		 // If the failure happened before the path was set, rebuilds the path from `file_name`
    		 // so a partial file can still be found and deleted.
    		 if(fullVideoPath == null){
    			 //#################################### Delete File from path
    			 if(isInternalMemoryUsed){
					File file = activity.getFileStreamPath(file_name);
					fullVideoPath = file.getAbsolutePath();	
				 }
				 else{
					fullVideoPath = install_path+file_name;
				 }  
    		 }
    		 if(fullVideoPath != null){
	    		 File file = new  File(fullVideoPath);
	    		 try{
	        		 if(file.exists())
	        			 file.delete();
	        	 }catch(Exception ex){
	        		 Log.d(TAG, ""+ex);
	        	 }
    		 }
		}finally{
			//#################################### Release streams, connection and Data Base Resoureces
			if(inputOpened){
				try{
					in.close();
				}catch(Exception ex){
					Log.d(TAG, ""+ex);
				}
				in = null;
			}
			if(outOpened){
				try{
					fileOutputStream.close();
				}catch(Exception ex){
					Log.d(TAG, ""+ex);
				}
				fileOutputStream = null;
			}
			if(dos_opened){
				try{
					dos.close();
				}
				catch(Exception ex){
						Log.d(TAG, ""+ex);
				}
				dos = null;
			}
			if(urlConnectionInit){
				try
				{
					urlConnection.disconnect();
				}
				catch (Exception ex) {
					Log.d(TAG, ""+ex);
				}
				urlConnection = null;
			}
			try{
				if(myDbHelper != null)
					myDbHelper.close();
				myDbHelper = null;
			}catch(Exception ex){
				Log.d(TAG, ""+ex);
			}
			
		}   
   	    
		   // Always returns null. `onPostExecute` does not read the result and infers nothing from
		   // it.
		   return null;
     }
     
     @Override
     protected void onCancelled() {
     	super.onCancelled();
     	Log.d(TAG,"DownloadVideo Inside onCancelled!!!!!!!!!!");
     	AsyncTaskResetAllParameters();
     }
     @Override
     protected void onProgressUpdate(String... values) {
     	// `values[0]` is the percentage string built in the download loop. The text divides the
     	// shared byte counts by 1024, so 524288 of 1048576 bytes shows "512KB / 1024KB".
     	downloadandUploadProgressDialog.progressBar.setProgress(Integer.parseInt(values[0]));
     	downloadandUploadProgressDialog.progressBar.setSecondaryProgress(Integer.parseInt(values[0]));
		downloadandUploadProgressDialog.textView_transfer.setText(""+(total/1024)+"KB"+" / "+(lenghtOfFile/1024)+"KB");
     }
     
     @Override
     protected void onPostExecute(String result) {
       	 super.onPostExecute(result);
       	 
       	try{
       		// If the dialog is no longer showing, the activity is not refreshed and only the
       		// task's fields are cleared.
       		if(!downloadandUploadProgressDialog.isShowing()){
           		Log.d(TAG, "downloadandUploadProgressDialog  is closed already");
           		AsyncTaskResetAllParameters();
           		return;
           	}
       		downloadandUploadProgressDialog.dismiss();
       		downloadandUploadProgressDialog.resetAllParameters();
       		downloadandUploadProgressDialog = null;
           	
           	// Reloads the contact screen so it reflects the newly recorded video.
           	activity.refreshActivity(contact_msisdn);
           	
       	}catch(Exception ex){
       		Log.d(TAG, ""+ex);
       	}
     	AsyncTaskResetAllParameters();
     }
     /**
      * Closes any open database helper and nulls the references to the activity, dialog, helpers
      * and request data, so the finished task no longer holds the activity or its views.
      */
     void AsyncTaskResetAllParameters(){
    	 Log.d(TAG, "DownloadVideo AsyncTaskResetAllParameters");
    	 try{
    		 if(myDbHelper != null){
    			 myDbHelper.close();
    			 myDbHelper = null;
    		 }
         	}catch(Exception ex){
         		Log.d(TAG, "############ Inside Exception of AsyncTaskResetAllParameters");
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
    	    contact_msisdn = null;
    	    downloadandUploadProgressDialog = null;
     }
    
}
