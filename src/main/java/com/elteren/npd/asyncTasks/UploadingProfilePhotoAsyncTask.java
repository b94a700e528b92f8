/*
 * Uploads the cached profile image and thumbnail to the server as one multipart POST while a
 * progress dialog shows the bytes sent. On a success reply it copies both temp files over the
 * stored profile photo. It then relaunches the edit activity. The constructor reads the user's
 * identifiers from the map. doInBackground stores the reply body in res and sets ExceptionOccured,
 * and onPostExecute reads both fields. onPostExecute parses the reply's "response" object and
 * branches on its "success" code to copy files, show a server or generic error, or record an app
 * validation code. AsyncTaskResetAllParameters deletes the temp files and clears the fields;
 * onCancelled and most onPostExecute exits call it.
 */
package com.elteren.npd.asyncTasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.activities.EditProfilePhotoNewActivity;
import com.elteren.npd.connection.CustomMultiPartEntity;
import com.elteren.npd.dialogs.DownloadAndUploadProgressNewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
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
 * Progress values are percentage strings that onProgressUpdate parses. The result is always null,
 * so onPostExecute learns the outcome only from the fields set in doInBackground.
 */
public class UploadingProfilePhotoAsyncTask extends AsyncTask<String,String,String>{

	//log tag
	private String TAG = getClass().getSimpleName();
	
	private DownloadAndUploadProgressNewDialog downloadandUploadProgressDialog;
	
	private boolean appConfigurationHappening = false;
	
	/**
	 * Set when the upload, the reply read or the reply handling fails; onPostExecute then shows an
	 * error alert instead of acting on the reply.
	 */
	private boolean ExceptionOccured = false;
	private String res = null;
	private JSONParser jsonParser = null;
	private JSONObject rootObj = null;
	private JSONObject response = null;
	private String success = null;
	private File compressedFile = null;
	/**
	 * Combined byte size of the image and the thumbnail. It is the denominator of the progress
	 * percentage and the count that total must reach for the upload to count as complete.
	 */
	private long lenghtOfFile = 0;
	/**
	 * Last byte count reported by the progress listener on the background thread. It is read by
	 * onProgressUpdate and by the completeness check after the POST.
	 */
	private long total = 0;
	private long totalSize;
	/**
	 * Set only when the listener aborts the transfer on cancellation, so the outer catch does not
	 * treat that abort as an error.
	 */
	private  boolean cancelled = false;
	private String errorMsg = "";
	private boolean connection_error = false;
	private int myProgress;

	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	
	private EditProfilePhotoNewActivity activity =  null; 
	private String fullMsisdn = null;
	private String countryCode = null;
	private String msisdn = null;
	private String imei = null;
	
	private HashMap<String,String> userDetailMap =  null;
	
	/**
	 * userDetailMap must be non-null; a key absent from the map leaves the matching field null.
	 */
	public UploadingProfilePhotoAsyncTask(EditProfilePhotoNewActivity activity, 
			boolean appConfigurationHappening,HashMap<String,String> userDetailMap) {

		this.appConfigurationHappening = appConfigurationHappening;
		this.activity = activity;
		this.userDetailMap = userDetailMap;
		
		fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
		msisdn = userDetailMap.get("pref_user_msisdn_value");
		countryCode = userDetailMap.get("pref_user_country_code");
		imei = userDetailMap.get("pref_user_imei");
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG,"########### UploadingProfilePhotoAsyncTask asynctask onPreExecute");
		
		downloadandUploadProgressDialog = new DownloadAndUploadProgressNewDialog(activity, this, 
				activity.getResources().getString(R.string.fileUploading),"");
		
		downloadandUploadProgressDialog.show();
		
		// Start the dialog's bars at zero before any progress arrives.
		myProgress = 0;
		downloadandUploadProgressDialog.progressBar.setSecondaryProgress(0);
		if(this.isCancelled()){
		}
	}

	@Override
	protected String doInBackground(String... f_url) {
		
		Log.d(TAG,"########### UploadingProfilePhotoAsyncTask asynctask doInBackground");
		
		if(!this.isCancelled()){
			// Both images use fixed names in the cache directory. The same names are copied in
			// overwriteTheExistingProfilePhotoIfAny and deleted in AsyncTaskResetAllParameters.
			File sourceFile = new File(activity.getCacheDir().getAbsolutePath(), "image_temp.jpeg");
			File sourceFileThumb = new File(activity.getCacheDir().getAbsolutePath(), "imageThumb_temp.jpeg");
			if(sourceFile.exists()){
				Log.d(TAG,"########## sourceFile : "+sourceFile);
			}
			// A missing file has length 0. Example: a 200000-byte image and a 20000-byte thumbnail
			// give 220000.
			lenghtOfFile = sourceFile.length();
			lenghtOfFile = lenghtOfFile + sourceFileThumb.length();
			
    		HttpClient client = null;

    		try{
    			if (downloadandUploadProgressDialog.isShowing()) {
    				// onProgressUpdate shows "0KB / ...KB" on the UI thread.
    				publishProgress("0");
    			}
    			client = new DefaultHttpClient();
			
				HttpContext context = new BasicHttpContext();
				HttpPost httpPost = new HttpPost(PropertiesNew.url_uploadingPhoto);
				httpPost.setHeader("Cache-Control", "no-cache");

				// Only the connect timeout is set here, at 20 seconds.
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 20000); // Timeout Limit
				
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
						new CustomMultiPartEntity.ProgressListener() {
									
							@Override
							public void transferred(long num) throws IOException {
								
								// Throwing from inside the listener stops the body write partway.
								// The cancelled flag keeps the outer catch from flagging it as a
								// failure.
								if(isCancelled()){
									cancelled = true;
									throw new IOException("Cancelled");
								}
								
								total = num;
								// Float division keeps the fraction; integer division would give 0
								// until the end. Example: num 110000 of 220000 gives 0.5, which
								// publishes "50".
								publishProgress(""+(int) ((num / (float) lenghtOfFile) * 100));
							}
						});
				multipartContent.addPart("uploaded_image", new FileBody(sourceFile));
				multipartContent.addPart("uploaded_thumbnail", new FileBody(sourceFileThumb));
				multipartContent.addPart("imei", new StringBody(imei));
				multipartContent.addPart("msisdn", new StringBody(fullMsisdn));
				multipartContent.addPart("version",new StringBody(generalOperations.AppVersion(activity)));
				multipartContent.addPart("mode", new StringBody("ANDROID"));
				httpPost.setEntity(multipartContent);

    			// Blocks until the server replies or the request throws.
    			HttpResponse response = client.execute(httpPost, context);

    			if(!this.isCancelled()){
    			
    				// Once a reply has arrived the dialog can no longer be cancelled.
    				downloadandUploadProgressDialog.setCancelable(false);
    				
    				InputStream inputStream = null;
    				BufferedReader reader = null;
    				try{
    					HttpEntity resEntity = response.getEntity();
        	            
    					// A reply that arrives after fewer bytes than both files together is
    					// treated as a failed upload.
    					if(total<lenghtOfFile){
    						throw new Exception("!!!!! Exception : whole Image not uploaded");
    					}
    					
    					if (resEntity != null) { 
		    					inputStream = resEntity.getContent();

		    					// The body is decoded as ISO-8859-1 and read line by line, with a
		    					// newline put back after each line.
		    					reader = new BufferedReader( new InputStreamReader(inputStream, "iso-8859-1"), 8);

		    					StringBuilder sb = new StringBuilder();
		    					String line = null;
		    					while ((line = reader.readLine()) != null) { 
		    						sb.append(line + "\n");
		    					}
		    					
		    					res = sb.toString();
    					}
    				
				} catch (Exception e) {
						Log.d(TAG , e+"");
						ExceptionOccured = true;
				}finally {
					try{
						if(reader!=null)reader.close();
						if(inputStream!=null)inputStream.close();
					}catch(Exception e){
						Log.d(TAG , e+"");
						ExceptionOccured = true;
					}
				}

				
    			}//else
    			
    		} catch (Exception e) {
		    		
    			// An abort caused by cancellation is neither logged nor flagged.
    			if(!cancelled){
    				
    				Log.d(TAG , e+"");
    				ExceptionOccured = true;
    			}
    		}finally{
    			
    			try {
    				client.getConnectionManager().shutdown();
				} catch (Exception e1) {
				}
    		}

    		return null;
		}else{
    		return null;	
    	}
		
	}

	@Override
	protected void onCancelled(String file_url) {
		Log.d(TAG, "############## Inside UploadingProfilePhotoAsyncTask onCancelled");
		// When the task is cancelled this runs instead of onPostExecute, so only cleanup happens
		// and no alert is shown.
		AsyncTaskResetAllParameters();
	}

	@Override
	protected void onProgressUpdate(String... value) {
		// setting progress percentage

		downloadandUploadProgressDialog.progressBar.setProgress(Integer.parseInt(value[0]));
		// The same percentage drives both the primary and the secondary bar.
		downloadandUploadProgressDialog.progressBar.setSecondaryProgress(Integer.parseInt(value[0]));
		
		// Clamping keeps the shown sent size from passing the file total. Example: total 110000 of
		// 220000 shows "107KB / 214KB" after integer division by 1024.
		if(total>lenghtOfFile){
			total = lenghtOfFile;
		}
		downloadandUploadProgressDialog.textView_transfer.setText(""+total/1024+"KB / "+lenghtOfFile/1024+"KB");
	
	}

	@Override
	protected void onPostExecute(String file_url) {
		
		// With the dialog already closed the reply is ignored and only cleanup runs.
		if(!downloadandUploadProgressDialog.isShowing()){
			Log.d(TAG, "downloadandUploadProgressDialog  is closed already");
			AsyncTaskResetAllParameters();
		}else{
			
			downloadandUploadProgressDialog.dismiss();
			downloadandUploadProgressDialog.resetAllParameters();
			downloadandUploadProgressDialog = null;

			// The generic upload error string is the default. The value -1 switches the alert to
			// the server's description.
			int error_msg_id = R.string.errorInImageUploading;
			if(!ExceptionOccured){
				try{		
					Log.d(TAG, res);
					 jsonParser = new JSONParser();	
					
						rootObj = (JSONObject) jsonParser.parse(res);
						
						response = (JSONObject) rootObj.get("response"); //root directory
						// Both "success" and "description" must be strings; a missing or
						// non-string value throws, and the catch below turns it into the generic
						// error.
						success = ((String) response.get("success")).trim();
						errorMsg = ((String) response.get("description")).trim();

						// Code 1 is success, 0 is a server-described error, and 2 and 3 record a
						// validation code. Any other value falls to the generic error.
						if ("1".equals(success)) {
							
							// The stored photo must be replaced before the preferences mark a
							// photo as available.
							boolean fileCopyStatus = overwriteTheExistingProfilePhotoIfAny();
							
							if(fileCopyStatus){
								
								try{
									
									generalOperations.deleteSharedPreferenceValue(activity.getApplicationContext(), "pref_ownCorporateImageIdForDownload");
									generalOperations.setBooleanSharedPreferenceValue(activity.getApplicationContext(), "pref_is_user_photo_available", true);
								
									VyuCallApplication.getInstance().trackEvent("Photo Uploaded", "true", "");
									
									// Starts a new instance of the edit activity with the same
									// extras and finishes the current one.
									Intent intent = new Intent(activity.getApplicationContext(), EditProfilePhotoNewActivity.class);
									
									intent.putExtra("appConfigurationHappening", appConfigurationHappening);
									intent.putExtra("userDetailMap", userDetailMap);
					        		activity.startActivity(intent);
					        		activity.overridePendingTransition(R.anim.open_activity_fade_in,R.anim.close_activity_fade_out);
					        		activity.finish();
					        		
					        		AsyncTaskResetAllParameters();
					        		
					        		return;
								}catch(Exception e){
									Log.d(TAG, ""+e);
									return;
								}
								
							}else{
								ExceptionOccured = true;
							}
							
						} else if ("0".equals(success)) {

							ExceptionOccured = true;
							// For code 0 the alert shows the server's description instead of the
							// generic string.
							error_msg_id = -1;
						} else if ("2".equals(success)) {

							String error = errorMsg;
							// Codes 2 and 3 differ only in the stored code and in the third alert
							// argument, which is true only for 3.
							generalOperations.setAppValidationCode(activity, "2",error);
							generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, error,false,false,activity.getResources().getColor(R.color.redColor));
							
							AsyncTaskResetAllParameters();
							
							return;
						} else if ("3".equals(success)) {

							String error = errorMsg;
							generalOperations.setAppValidationCode(activity, "3", error);
							generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, error,true,false,activity.getResources().getColor(R.color.redColor));
							
							AsyncTaskResetAllParameters();
							
							return;
						}else{

							ExceptionOccured = true;
						}
					
				}catch(Exception e){
					Log.d(TAG, ""+e);

					ExceptionOccured = true;
				}
			}
			
			// The -1 check picks between the server's description and the string resource.
			if(ExceptionOccured){
				
				try{
					if (error_msg_id != -1) {

						generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, activity.getResources().getString(error_msg_id),false,true,activity.getResources().getColor(R.color.redColor));
					}else{

						generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity,errorMsg,false,true,activity.getResources().getColor(R.color.redColor));
					}		
				}catch(Exception e){
					Log.d(TAG, ""+e);
				}
			}
			
			// Runs after every error alert as well as on the path with no error.
			AsyncTaskResetAllParameters();
			
		}//downloadandUploadProgressDialog isShowing else end
	
	}
	
	/**
	 * Deletes both temp images and nulls the dialog, generalOperations and the user fields. It
	 * must be the task's last step, since later code using those fields would meet nulls.
	 */
	private void AsyncTaskResetAllParameters(){
		
		Log.d(TAG, "#### UploadingProfilePhotoAsyncTask AsyncTaskResetAllParameters");
		
		File sourceFile = new File(activity.getCacheDir().getAbsolutePath(), "image_temp.jpeg");
		File sourceFileThumb = new File(activity.getCacheDir().getAbsolutePath(), "imageThumb_temp.jpeg");
		
		try{
			if(sourceFile.exists()){
				
				sourceFile.delete();
			}
	    }catch(Exception e){
	    	Log.d(TAG, ""+e);
	    }
		
		try{
			if(sourceFileThumb.exists()){
				
				sourceFileThumb.delete();
			}
	    }catch(Exception e){
	    	Log.d(TAG, ""+e);
	    }
		
		downloadandUploadProgressDialog = null;
		res = null;
		jsonParser = null;
		rootObj = null;
		response = null;
		success = null;
		compressedFile = null;
		errorMsg = null;
		
		generalOperations = null;

		fullMsisdn = null;
		countryCode = null;
		msisdn = null;
		imei = null;
		
		userDetailMap = null;
	}
	
	/**
	 * Copies both cached temp images over the stored profile photo and thumbnail. It returns false
	 * if an exception escapes here, copy errors inside replaceExistingPhoto included.
	 */
	private boolean overwriteTheExistingProfilePhotoIfAny(){

		String targetLocation = null;
		
		try{
			// Target folder is media/user/ under the app's data directory; mkdirs creates any
			// missing parents.
			targetLocation = "/data/data/"+activity.getApplicationContext().getPackageName()+"/media/"+"user/";
			
			File targetFolder = new File(targetLocation);
			
			if (!targetFolder.exists()){
				
				targetFolder.mkdirs();
			}
			
			File sourceFile = new File(activity.getCacheDir().getAbsolutePath(), "image_temp.jpeg");
			File sourceFileThumb = new File(activity.getCacheDir().getAbsolutePath(), "imageThumb_temp.jpeg");
			
			File targetFile = new File(targetLocation+ "image.jpeg");
			File targetFileThumb = new File(targetLocation+ "imageThumb.jpeg");
			
			if(!targetFile.exists()){
				
				targetFile.createNewFile();
			}
			
			if(!targetFileThumb.exists()){
				
				targetFileThumb.createNewFile();
			}
			
			// If the thumbnail copy fails after the main image was copied, the main image stays
			// replaced while this method returns false.
			replaceExistingPhoto(sourceFile, targetFile);
			replaceExistingPhoto(sourceFileThumb, targetFileThumb);

			return true;
			
		}catch(Exception e){
			
			Log.d(TAG,""+e);
			
			return false;
		}
		
	}
	
	/**
	 * Opening the FileOutputStream truncates dst, then transferFrom writes the source's bytes from
	 * position 0. Errors are logged and rethrown so the caller reports failure.
	 */
	private void replaceExistingPhoto(File src,File dst) throws Exception{
		
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try{

			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			if(outChannel!=null && inChannel!=null){
				outChannel.transferFrom(inChannel, 0, inChannel.size());
			}
			
		}catch(Exception e){
			Log.d(TAG,""+e);
			throw e;
		}finally{
			// Each channel is closed in its own try, so a failing close on one still lets the
			// other close.
			if (inChannel != null) {
				try {
					inChannel.close();
				} catch (IOException e) {
					Log.d(TAG,""+e);
				}
			}
			
			if (outChannel != null) {
				try {
					outChannel.close();
				} catch (IOException e) {
					Log.d(TAG,""+e);
				}
			}
		}

	}
}
