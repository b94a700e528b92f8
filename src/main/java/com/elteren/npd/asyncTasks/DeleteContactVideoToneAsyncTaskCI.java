/*
 * Deletes a contact's video tone in the background for ContactDetailNewActivityCI and then asks
 * that activity to refresh itself for the contact's msisdn. The structure matches the other video
 * tone task. A non-cancelable progress dialog is shown first. The background step waits for
 * SyncOperationsNew.executionInProgress to clear, opens the database, calls deleteVideoSyncDetail
 * with the video id and path, and always closes the database. onPostExecute dismisses the dialog,
 * calls refreshActivity and then clears the task's references.
 */
package com.elteren.npd.asyncTasks;

import android.os.AsyncTask;
import android.util.Log;

import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.activities.ContactDetailNewActivityCI;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.ContactsOperationsNew;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.SyncOperationsNew;

import java.util.HashMap;

public class DeleteContactVideoToneAsyncTaskCI extends AsyncTask<String, String, String> {
	
	private String TAG = this.getClass().getSimpleName();
	private boolean exception = false;
	private CustomProgressNewDialog customProgressDialog = null;
	private ContactDetailNewActivityCI activity = null;
	private String video_id = null,video_path = null,contact_msisdn=null;
	private DataBaseInitializerNew myDbHelper = null;
	private ContactsOperationsNew contactsOperations = new ContactsOperationsNew();
	private HashMap<String,String> userDetailMap=null;
	
	GeneralOperationsNew generalOperations = new GeneralOperationsNew(); 
	

   public DeleteContactVideoToneAsyncTaskCI(ContactDetailNewActivityCI activity, String video_id, String video_path, String contact_msisdn) {
        this.activity = activity;
        this.video_id = video_id;
        this.video_path = video_path;
        // generalOperations is set by its field initializer, which runs before this constructor
        // body, so it is already non-null here.
        this.userDetailMap = generalOperations.getUserRegistrationDetailPreferenceValue(this.activity);
        this.contact_msisdn = contact_msisdn;
        
    }
	
	
	@Override
	protected void onPreExecute() {		
		super.onPreExecute();
		Log.d(TAG,"!!!!!!!!!!DeleteVideo asynctask onPreExecute");
        customProgressDialog = new CustomProgressNewDialog(activity, this);
        customProgressDialog.setCancelable(false);
        customProgressDialog.show();
	}

	@Override
	protected String doInBackground(String... params) {

		Log.d(TAG, "!!!!!!!!!!DeleteVideo asynctask doInBackground");
		
		try {

			// Wait until a running sync has finished; stop waiting if the sleep is interrupted
			while (SyncOperationsNew.executionInProgress) {
				try {
					// Sleeps one second per check. If the sleep is interrupted, the wait stops and
					// the delete goes ahead.
					Thread.sleep(1000);
				} catch (Exception e) {
					Log.d(TAG, "" + e);
					break;
				}
			}

			myDbHelper = new DataBaseInitializerNew(activity.getApplicationContext());
			myDbHelper.openDataBase();
			contactsOperations.deleteVideoSyncDetail(myDbHelper, video_id, video_path);
			
		} catch (Exception e) {
			Log.d(TAG, "-------------------------");
			Log.d(TAG, "" + e);
			exception = true;
		} finally {
			// The database is closed on both the success path and the failure path.
			try {
				if (myDbHelper != null) {
					myDbHelper.close();
				}
				myDbHelper = null;
			} catch (Exception e) {
				Log.d(TAG, "############ Inside Exception");
			}
		}
		return null;
	
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String result) {
		
		super.onPostExecute(result);
		
		// If the dialog is no longer showing, the task skips the refresh and only resets its
		// fields.
		if(!customProgressDialog.isShowing()){
			Log.d(TAG,"DeleteVideo customProgressDialog dialog is closed already");
			AsyncTaskResetAllParameters();
			return;
		}

		customProgressDialog.dismiss();
		customProgressDialog.resetAllParameters(); 
		customProgressDialog = null;
		
		try {

			// Runs whether or not the background step set exception, because this method never
			// reads that flag. Any failure here is logged, and the finally block still resets the
			// fields.
			activity.refreshActivity(contact_msisdn);
			
		} catch (Exception e) {
			Log.d(TAG,""+e);
		} finally{
			AsyncTaskResetAllParameters();
		}
	}
	
	/**
	 * Closes the helper only if it is still open and logs any failure from close. It then nulls
	 * the activity, the ids and the helper objects.
	 */
	void AsyncTaskResetAllParameters() {
		
		try{
			if(myDbHelper != null){
	    		  myDbHelper.close();
	    		  myDbHelper = null;
	    		  Log.d(TAG, "!!!!! Db connection closed ");
	    	}
		}catch(Exception e){
			Log.d(TAG, "############ Inside Exception");
		}
		customProgressDialog = null;
		activity = null;
		video_id = null;video_path = null;  
		contactsOperations = null; generalOperations = null; userDetailMap = null; 
		
	}

}
