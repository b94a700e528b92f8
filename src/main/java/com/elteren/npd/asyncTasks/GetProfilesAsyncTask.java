/*
 * Reads all user profiles from the local database on a background thread while a progress dialog
 * is shown. It then opens ProfilesNewActivity with the profiles, the user details and the
 * accessedFromDashBoard flag, and finishes the calling activity. The profiles move from
 * doInBackground to onPostExecute through the arrayList field and are null if the query fails. If
 * the dialog closed before the load ends, the result is discarded and only the fields are cleared.
 * Any Activity can start it, unlike the contacts task.
 */
package com.elteren.npd.asyncTasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.activities.ProfilesNewActivity;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.ProfileOperationsNew;

import java.util.ArrayList;
import java.util.HashMap;

public class GetProfilesAsyncTask extends AsyncTask<String, String, String> {
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Any Activity type is accepted; it is finished once ProfilesNewActivity has been started.
	 */
	Activity activity = null;
	private HashMap<String, String> userDetailMap = null;
	private CustomProgressNewDialog customProgressNewDialog = null;
	private DataBaseInitializerNew myDbHelper = null;
	private ArrayList<HashMap<String, String>> arrayList;
	private ProfileOperationsNew profileOperationsNew = new ProfileOperationsNew();
	/**
	 * Not used by this task beyond being forwarded as an extra.
	 */
	private boolean accessedFromDashBoard = false;
	
	public GetProfilesAsyncTask(Activity activity,
			HashMap<String, String> userDetailMap, boolean accessedFromDashBoard) {
		this.activity = activity;
		this.userDetailMap = userDetailMap;
		this.accessedFromDashBoard = accessedFromDashBoard;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "##### GetProfilesAsyncTask asynctask onPreExecute");

		customProgressNewDialog = new CustomProgressNewDialog(
				activity, GetProfilesAsyncTask.this);
		customProgressNewDialog.show();

		if (this.isCancelled()) {

		}

	}

	@Override
	protected String doInBackground(String... params) {
		Log.d(TAG, "####### GetProfilesAsyncTask asynctask doInBackground");
		if (!this.isCancelled()) {
			
			try {
				// A new helper is opened for each run, and the finally block closes it whether the
				// query succeeds or throws.
				myDbHelper = new DataBaseInitializerNew(activity.getApplicationContext());
				myDbHelper.openDataBase();

				arrayList = profileOperationsNew
						.getAllUserProfileInfo(activity.getApplicationContext(), myDbHelper);

			} catch (Exception e) {
				Log.d(TAG, "" + e);
				// A failed read is passed on as a null userProfilesMap extra rather than reported.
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
		Log.d(TAG, " ###### GetProfilesAsyncTask Inside onCancelled");

		AsyncTaskResetAllParameters();

	}

	@Override
	protected void onPostExecute(String result) {
		// The dialog is used as the signal: if it is no longer showing, the profiles are dropped
		// and no screen is opened.
		if (!customProgressNewDialog.isShowing()) {
			Log.d(TAG,
					"GetProfilesAsyncTask customProgressDialog dialog is closed already");
			AsyncTaskResetAllParameters();
		} else {
			customProgressNewDialog.dismiss();
			customProgressNewDialog.resetAllParameters();
			customProgressNewDialog = null;
			try {
				Intent i = new Intent(activity.getApplicationContext(), ProfilesNewActivity.class);
				i.putExtra("userDetailMap", userDetailMap);
				// ArrayList of HashMap is Serializable, so the whole list travels inside the
				// Intent.
				i.putExtra("userProfilesMap", arrayList);
				i.putExtra("position", 0);
				i.putExtra("accessedFromDashBoard", accessedFromDashBoard);

				activity.startActivity(i);
				activity.overridePendingTransition(R.anim.open_activity_right_2_left,R.anim.close_activity_fade_out);				
				// The calling activity is removed from the back stack after the transition starts.
				activity.finish();
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			} finally {
				AsyncTaskResetAllParameters();
			}
		}

	}
	
	/**
	 * Drops all references after navigation or on cancel; afterwards activity is null, so this
	 * instance cannot be run again.
	 */
	void AsyncTaskResetAllParameters(){
		customProgressNewDialog = null;		
		activity = null;		
		arrayList = null;
		userDetailMap = null;
		customProgressNewDialog = null;

		profileOperationsNew = null;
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
