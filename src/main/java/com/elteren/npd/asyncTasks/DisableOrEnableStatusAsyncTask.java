/*
 * Runs one request that turns the user's status on or off, first on the server and then in the
 * local app database. A non-cancelable progress dialog is shown first. The background step waits
 * for any running sync, posts the request and parses the JSON reply, then records the outcome in
 * the exception, connection_error, success and errorMsg fields. onPostExecute reads those fields
 * to show an error alert or to relaunch the status screen, and then clears the task's references.
 */
package com.elteren.npd.asyncTasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.activities.ShowStatusNewActivity;
import com.elteren.npd.connection.HttpConnection;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.StatusOperationsNew;
import com.elteren.npd.operations.SyncOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DisableOrEnableStatusAsyncTask extends AsyncTask<String, String, String> {
	
	private String TAG=this.getClass().getSimpleName();
	/**
	 * Set for any failed outcome. connection_error narrows it to "no reply or a thrown error",
	 * which onPostExecute reports as a network error before looking at any server code.
	 */
	private boolean exception = false;
	private String res = null;
	/**
	 * Trimmed "success" string from the reply's "response" object; onPostExecute branches on "0",
	 * "2" and "3".
	 */
	private String success = null;
	private CustomProgressNewDialog customProgressDialog = null;
	private boolean connection_error = false;
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	private ShowStatusNewActivity activity = null;
	private JSONParser jsonParser = null;
	private JSONObject rootObj = null;
	private JSONObject response = null;
	private StatusOperationsNew statusOperations = new StatusOperationsNew();
	private String errorMsg = "";
	private String imei = null;
	private HashMap<String, String> userDetailMap = null;
	private String fullMsisdn = null;
	
	/**
	 * "1" when enabling and "0" when disabling; sent to the server as msgStatus.
	 */
	String statusTypeServer = null;
	Boolean  enableOrDisable = false;
	
	public DisableOrEnableStatusAsyncTask(ShowStatusNewActivity activity,Boolean enableOrDisable,
			HashMap<String, String> userDetailMap) {
		this.activity = activity;
		this.userDetailMap = userDetailMap;
		this.fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
		this.imei = userDetailMap.get("pref_user_imei");
		this.enableOrDisable=enableOrDisable;
		statusTypeServer = (enableOrDisable) ? "1" : "0";
	}
	
	
	@Override
	protected void onPreExecute() {	
		super.onPreExecute();
		Log.d(TAG, "!!!!!!!!!!DisableOrEnableStatusAsyncTask asynctask onPreExecute");
		// The dialog gets a reference to this task, and onPostExecute later uses isShowing() to
		// decide whether the result should still be acted on.
		customProgressDialog = new CustomProgressNewDialog(activity,this);
		customProgressDialog.setCancelable(false);
		customProgressDialog.show();
	}

	@Override
	protected String doInBackground(String... f_url) {
		Log.d(TAG, "!!!!!!!!!!DisableOrEnableStatusAsyncTask asynctask doInBackground");
		HttpConnection con = new HttpConnection();
		try {
			//Check if user update or register is in progress
			while(SyncOperationsNew.executionInProgress)
			{
				try{
					Thread.sleep(1000);
				}catch(Exception e)
				{
					Log.d(TAG, ""+e);
					break;
				}
			}
			
			String URL = PropertiesNew.url_disableOrEnableStatus;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();	
			nameValuePairs.add(new BasicNameValuePair("imei", imei));
			nameValuePairs.add(new BasicNameValuePair("msisdn", fullMsisdn));
			nameValuePairs.add(new BasicNameValuePair("version", generalOperations.AppVersion(activity)));
			nameValuePairs.add(new BasicNameValuePair("msgStatus", statusTypeServer));
			nameValuePairs.add(new BasicNameValuePair("mode", "ANDROID"));
			//send the request to the server
			res = con.sendData(URL,nameValuePairs);
			Log.d(TAG, "response : "+res);
			
			// A null reply is treated the same as a thrown exception, as a network failure.
			if(res==null){
				exception=true;
				connection_error = true;
			}else{
				jsonParser = new JSONParser();
				rootObj =  (JSONObject) jsonParser.parse(res);
				response = (JSONObject) rootObj.get("response");
				// A missing "response" or "success" key makes this throw a NullPointerException,
				// and a non-object value throws ClassCastException; both are caught below, so a
				// malformed reply ends up reported as a connection error.
				success = (((String) response.get("success")).trim());
				if ("1".equals(success)) {
					//check if user register or update is in progress
					while(SyncOperationsNew.executionInProgress)
					{
						try{
							Thread.sleep(1000);
						}catch(Exception e)
						{
							Log.d(TAG, ""+e);
							break;
						}
					}
					VyuCallApplication.getInstance().trackEvent("Enable/Disable Status",enableOrDisable?"enable":"disable", "");
					boolean successFull = statusOperations.EnableOrDisableStatusInAppDB(activity.getApplicationContext(),generalOperations,enableOrDisable);
					// A local write failure sets exception but not connection_error while success
					// stays "1", so onPostExecute falls through to the generic some_error message.
					if (!successFull)
						exception = true;
				}
				else {
					// The server's description is kept for display; for success "0" it is shown
					// word for word.
					errorMsg = ((String) response.get("description")).trim();	
					exception = true;
				}
			}
		} catch (Exception e) {
			Log.d(TAG , "-------------------------");
			Log.d(TAG, ""+e);
			exception=true;
			connection_error = true;
		}
		// The result is always null, and the outcome is carried only in the fields.
		return null;		
	}
	
	@Override
	protected void onCancelled(String result) {
		Log.d(TAG, "EditStatusAsyncTask Inside onCancelled!!!!!!!!!!");
		// Cancellation only releases references; the dialog is not dismissed here.
		AsyncTaskResetAllParameters();
	}
	
	@Override
	protected void onPostExecute(String file_url) {
		// If the dialog is already closed, the result is dropped and only the references are
		// cleared.
		if(customProgressDialog.isShowing()==false)
		{
			Log.d(TAG, "EditStatusAsyncTask customProgressDialog dialog is closed already");
			AsyncTaskResetAllParameters();
		}
		else{
			customProgressDialog.dismiss();
			customProgressDialog.resetAllParameters();
			customProgressDialog = null;
			try
			{
				if (exception) {
					// -1 means "show the server's errorMsg rather than a string resource", e.g.
					// success "0" with description "Busy" gives an alert reading "Busy".
					int error_msg_id = -1;
					if (connection_error) {
						error_msg_id = R.string.networkError;
					}
					else if ("0".equals(success)) 
						error_msg_id=-1;
					else if ("2".equals(success)) {
						// Codes "2" and "3" store the validation code and show the server message,
						// differing only in the third alert argument (false for "2", true for
						// "3"); the return still runs the finally block.
						generalOperations.setAppValidationCode(activity, "2", errorMsg);
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, false, false,activity.getResources().getColor(R.color.redColor));
						return;
					}
					else if ("3".equals(success)) {
						generalOperations.setAppValidationCode(activity, "3", errorMsg);
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, true, false,activity.getResources().getColor(R.color.redColor));
						return;
					}
					else
						error_msg_id = R.string.some_error;
						
					if(error_msg_id!=-1){
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity,activity.getResources().getString(error_msg_id), false, true,activity.getResources().getColor(R.color.redColor));
						return;
					}
					else
					{
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, false, true,activity.getResources().getColor(R.color.redColor));
						return;
					}	
				}
				else{
					try{
						// On success the same activity is relaunched with clear-task flags, so it
						// reloads showing the new status, and the current instance is finished.
						Intent i = new Intent(activity.getApplicationContext(), ShowStatusNewActivity.class);
						i.putExtra("userDetailMap", userDetailMap);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                    activity.startActivity(i);	
	                    activity.overridePendingTransition(R.anim.open_activity_fade_in, R.anim.close_activity_fade_out);
	                    activity.finish();
					}catch(Exception e)
					{
						Log.d(TAG, ""+e);
					}
				}
			}catch(Exception e)
			{
				Log.d(TAG, ""+e);
			}finally{
				// Runs after every branch, including the early returns above.
				AsyncTaskResetAllParameters();
			}
		}
	}
	
	
	/**
	 * Only object references are nulled; exception, connection_error, activity and enableOrDisable
	 * keep their values.
	 */
	void AsyncTaskResetAllParameters() {
		res = null;
		success = null;
		customProgressDialog = null;
		generalOperations = null;
		jsonParser = null;
		rootObj = null;
		response = null;
		statusOperations = null;
		errorMsg = null;
		imei = null;
		userDetailMap = null;
		fullMsisdn = null;
		statusTypeServer =null;
	}
}
