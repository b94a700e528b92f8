/*
 * Runs OwnUpdateFromServerOperation.getUpdateFromServer on a background thread and, if it reports
 * new data, refreshes whichever of four screens started the check. activity_value picks the
 * screen: 1 profiles, 2 show status, 3 edit video tone, 4 edit profile photo, and 0 none.
 * onPostExecute refreshes only when that screen's static activity_running flag is set, the given
 * activity is still live and no app configuration is in progress.
 */
package com.elteren.npd.asyncTasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.npd.activities.EditProfilePhotoNewActivity;
import com.elteren.npd.activities.EditVideoToneNewActivity;
import com.elteren.npd.activities.ProfilesNewActivity;
import com.elteren.npd.activities.ShowStatusNewActivity;
import com.elteren.npd.operations.OwnUpdateFromServerOperation;

import java.util.HashMap;

public class CheckOwnUpdateFromServerAsyncTask extends AsyncTask<String, String, String> {
	private String TAG = getClass().getSimpleName();
	private HashMap<String, String> userDetailMap = null;
	private boolean appConfigurationHappening = false;
	private Context context = null;
	private OwnUpdateFromServerOperation ownUpdateFromServerOperation = null;
	private Activity activity = null;
	/**
	 * 0 means no screen to refresh; values above 4 read no flag, so activity_running stays false
	 * and nothing is refreshed.
	 */
	private byte activity_value = 0;
	boolean data_found = false;
	boolean activity_running = false;

	public CheckOwnUpdateFromServerAsyncTask(Context context, boolean appConfigurationHappening,
			HashMap<String, String> userDetailMap, Activity activity, byte activity_value) {
		this.context = context;
		this.userDetailMap = userDetailMap;
		this.appConfigurationHappening = appConfigurationHappening;
		this.activity = activity;
		this.activity_value = activity_value;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "!!!!!!!!!!CheckOwnUpdateFromServerAsyncTask asynctask onPreExecute");
		if (isCancelled()) {
			return;
		}
	}

	@Override
	protected String doInBackground(String... f_url) {
		Log.d(TAG, "!!!!!!!!!!CheckOwnUpdateFromServerAsyncTask asynctask doInBackground");
		if (isCancelled()) {
			return null;
		}
		try {
			ownUpdateFromServerOperation = new OwnUpdateFromServerOperation();
			// An exception leaves data_found false, which blocks any refresh.
			data_found = ownUpdateFromServerOperation.getUpdateFromServer(context, appConfigurationHappening,
					userDetailMap, activity_value);
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
		return null;
	}

	// After completing background task on cancel
	@Override
	protected void onCancelled(String result) {
		Log.d(TAG, "CheckOwnUpdateFromServerAsyncTask Inside onCancelled!!!!!!!!!!");
		AsyncTaskResetAllParameters();
	}

	// After completing background task
	@Override
	protected void onPostExecute(String file_url) {
		try {
			if (isCancelled()) {
				return;
			}
			// Reads the chosen screen class's static flag at completion time, not when the task
			// was started.
			if (activity_value == 1) {
				activity_running = ProfilesNewActivity.activity_running;
			} else if (activity_value == 2) {
				activity_running = ShowStatusNewActivity.activity_running;

			} else if (activity_value == 3) {
				activity_running = EditVideoToneNewActivity.activity_running;
			} else if (activity_value == 4) {
				activity_running = EditProfilePhotoNewActivity.activity_running;

			}
			// All conditions must hold; for example value 3 with EditVideoToneNewActivity running,
			// a live activity and data found restarts that screen.
			if (activity_running && activity != null && !activity.isFinishing() && !appConfigurationHappening
					&& activity_value != 0 && data_found) {
				refresh_activity(activity_value);
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		} finally {
			AsyncTaskResetAllParameters();
		}
	}

	void refresh_activity(byte activity_value) {
		try {
			Intent refresh = null;
			if (activity_value == 1) {
				// The profiles screen is refreshed by fetching the profiles again instead of being
				// restarted, so refresh stays null and the activity is not finished.
				new GetProfilesAsyncTask(activity, userDetailMap, false).execute();
			} else if (activity_value == 2) {
				refresh = new Intent(activity, ShowStatusNewActivity.class);
			} else if (activity_value == 3) {
				refresh = new Intent(activity, EditVideoToneNewActivity.class);
			} else if (activity_value == 4) {
				refresh = new Intent(activity, EditProfilePhotoNewActivity.class);
			}

			// For values 2 to 4 the same screen class is started with userDetailMap and the
			// current instance is finished.
			if (refresh != null) {
				refresh.putExtra("userDetailMap", userDetailMap);
				activity.startActivity(refresh);
				activity.overridePendingTransition(R.anim.open_activity_fade_in, R.anim.close_activity_fade_out);
				activity.finish();
			}

		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}

	/**
	 * Runs after every completion and cancellation; data_found and activity_running are kept.
	 */
	void AsyncTaskResetAllParameters() {
		userDetailMap = null;
		ownUpdateFromServerOperation = null;
		context = null;
		activity = null;
	}
}
