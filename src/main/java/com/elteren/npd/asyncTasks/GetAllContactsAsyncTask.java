/*
 * Loads the user's contacts, sorted by name, from the local database on a background thread while
 * a progress dialog is shown. It then opens ContactsNewActivity with that list and the user
 * details, and finishes the dashboard. The list moves from doInBackground to onPostExecute through
 * the arrayList field. If loading fails, arrayList is null and the next screen is still started
 * with it. If the dialog was closed before loading ends, nothing is started and the task only
 * clears its fields.
 */
package com.elteren.npd.asyncTasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.activities.ContactsNewActivity;
import com.elteren.npd.activities.DashBoardNewActivity;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.ContactsOperationsNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class GetAllContactsAsyncTask extends AsyncTask<String, String, String> {
	private String TAG = this.getClass().getSimpleName();
	CustomProgressNewDialog customProgressNewDialog = null;
	ContactsOperationsNew contactsOperations = new ContactsOperationsNew();
	DataBaseInitializerNew myDbHelper = null;
	DashBoardNewActivity activity = null;
	/**
	 * Both ArrayList and LinkedHashMap are Serializable, which lets the list be put into the
	 * Intent as-is; LinkedHashMap keeps each contact's keys in insertion order.
	 */
	private ArrayList<LinkedHashMap<String, String>> arrayList;

	private HashMap<String, String> userDetailMap = null;

	public GetAllContactsAsyncTask(DashBoardNewActivity activity, HashMap<String, String> userDetailMap) {
		this.activity = activity;
		this.userDetailMap = userDetailMap;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "!!!!!!!!!!GetAllContactsAsyncTask asynctask onPreExecute");

		customProgressNewDialog = new CustomProgressNewDialog(
				activity, GetAllContactsAsyncTask.this);
		customProgressNewDialog.show();

		if (this.isCancelled()) {

		}

	}

	@Override
	protected String doInBackground(String... params) {
		if (!this.isCancelled()) {
			
			try {
				// A new helper is opened for each run, and the finally block closes it whether or
				// not the query throws.
				myDbHelper = new DataBaseInitializerNew(activity.getApplicationContext());
				myDbHelper.openDataBase();

				arrayList = contactsOperations
						.getSortedByNameContactsPresentsInSync(activity.getApplicationContext(),
								myDbHelper);

			} catch (Exception e) {
				Log.d(TAG, "" + e);
				// A failed load is not reported; the null list is passed on to
				// ContactsNewActivity.
				arrayList = null;
			} finally {
				try {
					if (myDbHelper != null) {
						myDbHelper.close();
					}
					myDbHelper = null;
				} catch (Exception e) {
					Log.d(TAG, "" + e);
				}
			}
		}
		return null;
	}

	@Override
	protected void onCancelled(String result) {
		Log.d(TAG, " ###### GetAllContactsAsyncTask onCancelled");
		AsyncTaskResetAllParameters();

	}

	@Override
	protected void onPostExecute(String result) {
		// A closed dialog means the result is discarded and no navigation happens.
		if (!customProgressNewDialog.isShowing()) {
			Log.d(TAG,
					"GetProfilesAsyncTask customProgressDialog dialog is closed already");
			AsyncTaskResetAllParameters();
		} else {
			// Dismissed before the new activity starts, so the dialog is not left attached to the
			// dashboard, which is finished below.
			customProgressNewDialog.dismiss();
			customProgressNewDialog.resetAllParameters();
			customProgressNewDialog = null;
			try {
				Intent i = new Intent(activity.getApplicationContext(), ContactsNewActivity.class);
				i.putExtra("userDetailMap", userDetailMap);
				i.putExtra("userContactsMap", arrayList);
				// The receiving screen is always opened at index 0.
				i.putExtra("position", 0);

				activity.startActivity(i);
				activity.overridePendingTransition(R.anim.open_activity_right_2_left,R.anim.close_activity_fade_out);				
				// Finishing removes the dashboard from the back stack after the transition starts.
				activity.finish();
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			} finally {
				AsyncTaskResetAllParameters();
			}

		}
	}
	
	/**
	 * Runs after navigation or on cancel. It closes the helper if one is still held and drops
	 * every reference, including activity, so this instance cannot navigate again.
	 */
	void AsyncTaskResetAllParameters(){
		Log.d(TAG, "GetAllContactsAsyncTask AsyncTaskResetAllParameters");
		try {
			if (myDbHelper != null) {
				myDbHelper.close();
				myDbHelper = null;
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}


		this.contactsOperations = null;		
		this.activity = null;		
		this.arrayList = null;
		this.userDetailMap = null;
	}

}
