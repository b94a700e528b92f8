/*
 * Asks the server to delete one of the user's profiles. If the server agrees, the task deletes the
 * profile locally and removes it from the shared profile list. It then opens ProfilesNewActivity
 * with the shortened list. doInBackground records its outcome in the exception, connection_error,
 * success and errorMsg fields, and onPostExecute reads those fields to choose between navigating
 * away and showing one of several alerts. The database helper opened in the background step is
 * closed only by AsyncTaskResetAllParameters, which runs after every outcome and after
 * cancellation.
 */
package com.elteren.npd.asyncTasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.activities.ProfilesNewActivity;
import com.elteren.npd.activities.UserProfileDetailNewActivity;
import com.elteren.npd.connection.HttpConnection;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.ProfileOperationsNew;
import com.elteren.npd.operations.SyncOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DeleteProfileNewAsynckTask extends AsyncTask<String, String, String>{

	private String TAG = this.getClass().getSimpleName();
	boolean exception = false; String res = null, success = null; 
   	private CustomProgressNewDialog customProgressNewDialog = null;
	 boolean connection_error = false;
	 GeneralOperationsNew generalOperations = new GeneralOperationsNew(); 
	 UserProfileDetailNewActivity activity = null;
	 String info_id =null;
	JSONParser jsonParser=null;
	JSONObject rootObj=null, response=null;	
	ProfileOperationsNew profileInfoOperations=new ProfileOperationsNew();
	DataBaseInitializerNew myDbHelper = null;
	int position =0;
	String errorMsg="";
	private HashMap<String,String> userDetailMap=null;
	private String fullMsisdn = null, imei = null;
	private ArrayList<HashMap<String, String>> userProfilesMapList;
	
	public DeleteProfileNewAsynckTask(UserProfileDetailNewActivity activity,String info_id, HashMap<String,String> userDetailMap, ArrayList<HashMap<String, String>> userProfilesMapList, int position) {
        this.activity = activity;
        this.info_id = info_id;
        this.position = position;
        this.userDetailMap = userDetailMap;
		this.userProfilesMapList = userProfilesMapList;
		
		// userDetailMap must not be null, or the constructor throws. Both values are sent as form
		// fields in doInBackground.
		fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
		imei = userDetailMap.get("pref_user_imei");
    }
	
	@Override
	protected void onPreExecute() {		
		super.onPreExecute();
		Log.d(TAG,"!!!!!!!!!!DeleteProfile asynctask onPreExecute");
        customProgressNewDialog = new CustomProgressNewDialog(activity, this);
        customProgressNewDialog.setCancelable(false);
        customProgressNewDialog.show();
        
        if (isCancelled()) {
		}
	}

	@Override
	protected String doInBackground(String... f_url) {
		
		Log.d(TAG,"!!!!!!!!!!DeleteProfile asynctask doInBackground");
		// A task cancelled before this point skips the request. AsyncTask then calls
		// onCancelled(String) instead of onPostExecute.
		if(!isCancelled()){
				
			HttpConnection con = new HttpConnection();
			try {
			
				String URL = PropertiesNew.url_deleteProfileInfo;
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Sends five form fields to the delete URL. The profile to delete is identified by
				// info_id.
				nameValuePairs.add(new BasicNameValuePair("imei", imei));
				nameValuePairs.add(new BasicNameValuePair("msisdn", fullMsisdn));
				nameValuePairs.add(new BasicNameValuePair("version", generalOperations.AppVersion(activity)));
				nameValuePairs.add(new BasicNameValuePair("profileId", info_id));
				nameValuePairs.add(new BasicNameValuePair("mode", "ANDROID"));
				
				res = con.sendData(URL, nameValuePairs);				
				Log.d(TAG, "response : " + res);							
		
				// A null reply is the only case that sets connection_error, which makes
				// onPostExecute show the network error text.
				if (null == res) {				
					exception = true;
					connection_error = true;
				} else {
				
				jsonParser = new JSONParser();
				// Expects a body such as {"response":{"success":"1",...}}. Any other shape throws,
				// and the catch below sets exception while success stays null, so onPostExecute
				// falls through to the generic some_error alert.
				rootObj = (JSONObject)jsonParser.parse(res);
				response = (JSONObject)rootObj.get("response");
				
				success = (String) response.get("success");
				success = success.trim();
				
				// Only the code "1" leads to local deletion. Every other code keeps its
				// description in errorMsg for the alert.
				if("1".equals(success)){
				
					// Wait until a running sync has finished; stop waiting if the sleep is interrupted
					while(SyncOperationsNew.executionInProgress){
						try{
						   Thread.sleep(1000);
						}catch(Exception e){
						   Log.d(TAG,""+e);	
						   break;
						}
					 }
					
					
					myDbHelper = new DataBaseInitializerNew(activity.getApplicationContext());
					myDbHelper.openDataBase();
					// This helper is left open on purpose; AsyncTaskResetAllParameters closes it.
					// If the local delete fails, success is still "1", so the alert shown is the
					// generic some_error text.
					boolean successFull=profileInfoOperations.deleteUserInfo(myDbHelper,info_id);
					if(!successFull){
						exception = true;
						return null;
					}
					// Removed only after the local delete succeeded, so the list passed on to
					// ProfilesNewActivity matches the database. position must be a valid index.
					userProfilesMapList.remove(position);
					
				}else{
					errorMsg=(String) response.get("description");
					errorMsg=errorMsg.trim();
					exception = true;
				}
			
			  }
			} catch (Exception e) {
				Log.d(TAG,"-------------------------");
				Log.d(TAG,""+e);
				exception = true;
			}
		}
		return null;
	}
	
	@Override
	protected void onCancelled(String result) {
		Log.d(TAG,"DeleteProfile Inside onCancelled!!!!!!!!!!");
		AsyncTaskResetAllParameters();
	}
	

	@Override
	protected void onPostExecute(String file_url) {
	
		if(!customProgressNewDialog.isShowing()){
			Log.d(TAG,"DeleteProfile customProgressDialog dialog is closed already");
			AsyncTaskResetAllParameters();
			return;
		}
		
        customProgressNewDialog.dismiss();
        customProgressNewDialog.resetAllParameters(); 
        customProgressNewDialog = null;
        
        try{
       
        if(exception){
        	
   		// Chooses the alert from the recorded outcome. A connection error uses networkError. Code
   		// "0" uses the server's description (-1 means "use errorMsg"). Codes "2" and "3" store the
   		// validation code and show their own alert, and differ only in the first boolean flag. Any
   		// other code, or a parse failure, uses some_error.
   		int error_msg_id = -1;   		
   		
   		if(connection_error){
			error_msg_id = R.string.networkError;
   		} else if("0".equals(success)){
			error_msg_id = -1;
		} else if("2".equals(success)){
			generalOperations.setAppValidationCode(activity, "2",errorMsg);
			generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg , false, false, activity.getResources().getColor(R.color.redColor));
			// This return still runs the finally block below, so the fields are reset on this path
			// too.
			return;
		} else if("3".equals(success)){
			generalOperations.setAppValidationCode(activity, "3",errorMsg);
			generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg , true, false, activity.getResources().getColor(R.color.redColor));
			return;
		} else {
	   		 error_msg_id = R.string.some_error;
   		}
   		
   		if(error_msg_id != -1){
	   		generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity,activity.getResources().getString(error_msg_id), false, true, activity.getResources().getColor(R.color.redColor));    				   				
   	    } else {
   	    	generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity,errorMsg, false, true, activity.getResources().getColor(R.color.redColor));
   	    }
   		
   	  } else{
   		try{
			// On success the event is tracked first. The list without the removed profile and the
			// position are then passed to ProfilesNewActivity before this screen finishes.
			VyuCallApplication.getInstance().trackEvent("Profile Removed", "true", "");
   			Intent i = new Intent(activity.getApplicationContext(), ProfilesNewActivity.class);
			i.putExtra("userDetailMap", userDetailMap);
			i.putExtra("userProfilesMap", userProfilesMapList);
			i.putExtra("position", position);
			activity.startActivity(i);
			activity.overridePendingTransition(R.anim.open_activity_left_2_right,R.anim.close_activity_fade_out);
			activity.finish();

   		}catch (Exception e) {
   			Log.d(TAG,""+e);
   		}
   	  }
 		
                    
       } catch (Exception e) {
           Log.d(TAG,""+e);
       } finally{
         AsyncTaskResetAllParameters(); 
       }
 }
	
   /**
    * Closes the helper left open by doInBackground on both the success path and the failed-delete
    * path, and nulls every reference the task holds so it can be discarded.
    */
   void AsyncTaskResetAllParameters() {   	  
	   try{
  		  if(myDbHelper != null){
  			  myDbHelper.close();
  			  Log.d(TAG, "!!!!! Db connection closed ");
  		  }
		 }catch (Exception e) {
			 Log.d(TAG,""+e);
		 }
		 
		 myDbHelper = null;
		res = null; success = null;	    	
		customProgressNewDialog = null;
		generalOperations = null;	
		activity = null;
		info_id =null;
		jsonParser=null;
		rootObj=null;
		response=null;
		profileInfoOperations=null;	
		errorMsg = null;
		userDetailMap = null;
		userProfilesMapList = null;
		fullMsisdn = null; imei = null;
		
    }
}
