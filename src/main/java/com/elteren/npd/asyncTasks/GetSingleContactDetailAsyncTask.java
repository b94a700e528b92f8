/*
 * Loads one contact's details from the local database off the UI thread and hands them to the
 * contact-detail activity. onPreExecute shows a progress dialog that is built with this task.
 * doInBackground opens the database, fills contacts_detail_map through ContactsOperationsNew and
 * closes the helper in a finally block. onPostExecute then dismisses the dialog and calls
 * designTheUIElements with the map. If the dialog is no longer showing when the work ends, the
 * activity is not called and the fields are cleared instead, as onCancelled also does.
 */
package com.elteren.npd.asyncTasks;

import android.database.SQLException;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.activities.ContactDetailNewActivityCI;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.ContactsOperationsNew;

import java.util.LinkedHashMap;

public class GetSingleContactDetailAsyncTask extends AsyncTask<String, String, String> {

	private String TAG=this.getClass().getSimpleName();
	CustomProgressNewDialog customProgressDialog=null;
	private ContactDetailNewActivityCI activity=null;
	
	String contact_msisdn=null;
	DataBaseInitializerNew myDbHelper=null;
	LinkedHashMap<String,String> contacts_detail_map=null;
	ContactsOperationsNew contactsOperationsNew=null;
	
	
	public GetSingleContactDetailAsyncTask(ContactDetailNewActivityCI activity, String contact_msisdn){
		this.activity=activity;
		this.contact_msisdn=contact_msisdn;
	}
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "!!!!!!!!!!SyncContacts asynctask onPreExecute");
		
		customProgressDialog=new CustomProgressNewDialog(activity, this, "Loading contact details ...");
		customProgressDialog.show();
		// setCancelable(false) keeps the user from closing the dialog by pressing back while the
		// query runs.
		customProgressDialog.setCancelable(false);
		

	}
	
	
	@Override
	protected String doInBackground(String... f_url) {

		// If the task is cancelled before this runs, no query is made; AsyncTask then calls
		// onCancelled instead of onPostExecute.
		if(!isCancelled()){
							
				contactsOperationsNew=new ContactsOperationsNew();
	    		try{
	    		myDbHelper = new DataBaseInitializerNew(activity.getApplicationContext());

				myDbHelper.openDataBase();
	    		    			
				//To get contact detail with given msidn
				contacts_detail_map=contactsOperationsNew.getSinglecontactInformation(activity, myDbHelper, contact_msisdn);
				
				Log.d(TAG, "The contact detail map in AsyncTask is "+contacts_detail_map.toString());
	    	
				
				}catch(SQLException sqle){
					Log.d(TAG, "############ Inside Exception");
	    				

				}finally{

					// The helper is closed and cleared here so the database is released on both
					// the success and the SQLException paths.
					try{
						if(myDbHelper!=null){
							myDbHelper.close();
							myDbHelper=null;
						}
					}catch(Exception sqle){
						Log.d(TAG, "############ Inside Exception");
		    				

					}

				}

			
		}
		
		return null;
	    		
		

	}

	@Override
	protected void onCancelled() {
		Log.d(TAG, "Inside onCancelled!!!!!!!!!!");
		super.onCancelled();


		// Clearing the fields drops this task's references to the activity and the dialog after
		// cancellation.
		AsyncTaskResetAllParameters();
	}

	@Override
	protected void onPostExecute(String file_url) {


		super.onPostExecute(file_url);


		// A dialog that is no longer showing was closed elsewhere, so only this task's fields are
		// cleared. A showing dialog is dismissed and released here, and the map is then handed to
		// the activity.
		if(!customProgressDialog.isShowing()){
			Log.d(TAG, "customProgressDialog dialog is closed already");
			AsyncTaskResetAllParameters();
			return;
		}else{

			customProgressDialog.dismiss();
			customProgressDialog.resetAllParameters();
			customProgressDialog=null;

		}
		
		activity.designTheUIElements(contacts_detail_map);

		
	
		
	}


	/**
	 * Resetting parameters
	 */
	void AsyncTaskResetAllParameters(){

		contact_msisdn=null;
		contacts_detail_map=null;
		customProgressDialog=null;
		activity=null;
		contactsOperationsNew=null;
		
	}


	
	
}
