/*
 * Asks the server to remove the user's profile photo and, when it agrees, deletes the local copies
 * and reopens the edit-photo screen. The constructor reads the number and imei from userDetailMap
 * under its pref_ keys. doInBackground posts them with imageStatus "0", parses the reply and, when
 * success is "1", deletes the photo files through removeProfilePhoto. onPostExecute, on the UI
 * thread, either records that no photo is available, tracks an event and restarts
 * EditProfilePhotoNewActivity with the same extras, or shows an alert chosen from connection_error
 * and success. Fields are cleared after either path or on cancellation.
 */
package com.elteren.npd.asyncTasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.activities.EditProfilePhotoNewActivity;
import com.elteren.npd.connection.HttpConnection;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RemoveProfilePhotoAsyncTask extends AsyncTask<String, String, String>{

	private String TAG=this.getClass().getSimpleName();
	
	private boolean exception=false;
	private String res=null;
	private String success=null;
	
	private CustomProgressNewDialog customProgressNewDialog=null;
	private boolean connection_error=false;
	
	private GeneralOperationsNew generalOperations=new GeneralOperationsNew();
	
	
	private boolean appConfigurationHappening=false;
	private EditProfilePhotoNewActivity activity=null;
	
	private String fullMsisdn=null;
	private String countryCode=null;
	private String msisdn=null;
	
	private JSONParser jsonParser=null;
	private JSONObject rootObj=null;
	private JSONObject response=null;
	
	private String errorMsg="";
	private String msg="";
	
	private String imei=null;
	
	private HashMap<String, String> userDetailMap=null;
	
	
	public RemoveProfilePhotoAsyncTask(EditProfilePhotoNewActivity activity, boolean appConfigurationHappening, HashMap<String, String> userDetailMap){
		this.appConfigurationHappening=appConfigurationHappening;
		this.activity=activity;
		this.userDetailMap=userDetailMap;
		fullMsisdn=userDetailMap.get("pref_user_msisdn_full");
		msisdn=userDetailMap.get("pref_user_msisdn_value");
		countryCode=userDetailMap.get("pref_user_country_code");
		imei=userDetailMap.get("pref_user_imei");	
	}
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "##### RemoveProfilePhotoAsyncTask asynctask onPreExecute");
		customProgressNewDialog=new CustomProgressNewDialog(activity, this);
		// Unlike the OTP task, the dialog is made non-cancelable before it is shown, so back
		// cannot close it while the request runs.
		customProgressNewDialog.setCancelable(false);
		customProgressNewDialog.show();
	}

	
	@Override
	protected String doInBackground(String... f_url) {
		
		Log.d(TAG, "!!!!!!!!!!RemoveProfilePhotoAsyncTask asynctask doInBackground");
		
		HttpConnection con=new HttpConnection();
	    String URL;
		try{
	    	URL=PropertiesNew.url_removingPhoto;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("imei", imei));
			nameValuePairs.add(new BasicNameValuePair("msisdn",fullMsisdn));
			nameValuePairs.add(new BasicNameValuePair("version",generalOperations.AppVersion(activity)));
			nameValuePairs.add(new BasicNameValuePair("imageStatus","0"));
			nameValuePairs.add(new BasicNameValuePair("mode", "ANDROID"));
			
			res=con.sendData(URL, nameValuePairs);
			
			Log.d(TAG, "response : "+res);
			// A null reply sets both flags, so onPostExecute shows the networkError text.
			if(res == null){
				exception = true;
				connection_error = true;
			}else{
				jsonParser=new JSONParser();
				rootObj = (JSONObject) jsonParser.parse(res);
				response =  (JSONObject) rootObj.get("response");
				success = ((String) response.get("success")).trim();
							
				// The local files are deleted only after the server confirms, and on this
				// background thread. If the deletion reports false, exception is set while success
				// stays "1" and connection_error stays false. onPostExecute therefore reaches the
				// some_error text, and the fixed errorMsg set here is not what is shown.
				if(("1").equals(success)){	
					boolean successFull=removeProfilePhoto(activity);
					if( !successFull ){
						exception=true;
						errorMsg="Error Occured while removing profile photo";
					}
				}else{
					// For any success other than "1", the server description is kept for the
					// alert.
					errorMsg =  ((String) response.get("description")).trim();
					exception = true;
				}
			}
			
		} catch (Exception e) {				
			Log.d(TAG, "-------------------------");
			Log.d(TAG, "" + e);
			exception = true;					
			connection_error = true;
		}
		return null;
	}


	@Override
	protected void onCancelled(String result) {
		Log.d(TAG, " ###### RemoveProfilePhotoAsyncTask Inside onCancelled");
		AsyncTaskResetAllParameters();
	}

	@Override
	protected void onPostExecute(String file_url) {
		
		// With the dialog already closed, neither the screen restart nor an alert happens; the
		// fields are only cleared.
		if(!customProgressNewDialog.isShowing()){
			Log.d(TAG, "customProgressNewDialog  is closed already");			
			AsyncTaskResetAllParameters();
		}else{
		
		customProgressNewDialog.dismiss();
		customProgressNewDialog.resetAllParameters();
		customProgressNewDialog=null;
	
		try{
			
		if(!exception){
				
			try{
				// The preference is set to false first so the restarted screen, which receives the
				// same appConfigurationHappening and userDetailMap extras, sees no photo. finish
				// removes the old instance.
				generalOperations.setBooleanSharedPreferenceValue(activity.getApplicationContext(), "pref_is_user_photo_available", false);
				VyuCallApplication.getInstance().trackEvent("Photo Removed", "true", "");
				Intent i=new Intent(activity.getApplicationContext(), EditProfilePhotoNewActivity.class);
			    i.putExtra("appConfigurationHappening", appConfigurationHappening);
				i.putExtra("userDetailMap", userDetailMap);
				activity.startActivity(i);
				activity.overridePendingTransition(R.anim.open_activity_slide_down, R.anim.close_activity_fade_out);
				activity.finish();
			}catch(Exception e){
				Log.d(TAG, ""+e);
			}
		}else{
				
					int error_msg_id=-1;
										
					if(connection_error){
						error_msg_id=R.string.networkError;
					}else{
							
						// success "0" leaves error_msg_id at -1, so the server description in
						// errorMsg is shown; values other than "0", "2" and "3" fall back to
						// some_error.
						if(("0").equals(success)){
							error_msg_id=-1;
						}else if(("2").equals(success)){
							
							generalOperations.setAppValidationCode(activity, "2", errorMsg);
							generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, false, false, activity.getResources().getColor(R.color.redColor));
							// This return is inside the try, so the finally block below still
							// clears the fields.
							return;
							
						}else if(("3").equals(success)){
							
							generalOperations.setAppValidationCode(activity, "3", errorMsg);
							generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, true, false, activity.getResources().getColor(R.color.redColor));
							return;
							
						}else{
							error_msg_id=R.string.some_error;
						}							
					}
					
					if(error_msg_id!=-1){				
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, activity.getResources().getString(error_msg_id), false, true, activity.getResources().getColor(R.color.redColor));
					}else{
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, false, true, activity.getResources().getColor(R.color.redColor));
					}
			
		}
			
		}catch(Exception e){
			Log.d(TAG,""+e);
		}finally{
			AsyncTaskResetAllParameters();
		}
		}
	}


	/**
	 * Resetting parameters
	 */
	void AsyncTaskResetAllParameters(){
		
		res=null;
		success=null;
		customProgressNewDialog=null;
		generalOperations=null;
		jsonParser=null;
		rootObj=null;
		response=null;
		errorMsg=null;
		msg=null;
		fullMsisdn=null;
		countryCode=null;
		msisdn=null;
		imei=null;
		userDetailMap=null;
	}
	
	
	
	/**
	 * Deletes the locally stored profile photo and its thumbnail.
	 * Returns false if an exception occurs.
	 */
	public boolean removeProfilePhoto(Activity activity){
        
		// Returns false only when an exception is thrown; files that are missing are skipped, so a
		// user with no stored photo still gets true.
		try{			
			File ProfilePhoto=null;
			File ProfilePhotoThumb=null;
			
			// Both files live under /data/data/<package name>/media/user; for a package
			// "com.example" the photo path is /data/data/com.example/media/user/image.jpeg.
			ProfilePhoto=new File("/data/data/"+activity.getApplicationContext().getPackageName()+ "/media/user/image.jpeg");
		    ProfilePhotoThumb=new File("/data/data/"+activity.getApplicationContext().getPackageName()+ "/media/user/imageThumb.jpeg");
		
		    if(ProfilePhoto!=null && ProfilePhoto.exists()){		    	
		    	ProfilePhoto.delete();
		    }
		 
			if(ProfilePhotoThumb!=null && ProfilePhotoThumb.exists()){		    	
		    	ProfilePhotoThumb.delete();
		    }	
			return true;
		
		}catch(Exception e){
			Log.d(TAG, ""+e);
			return false;
		}	 
	}
	
	
}
