/*
 * Runs each time the service is started to restore the app's background work for a registered
 * user. It re-sends broadcasts to several receivers whose static executionDone flags are false and
 * registers a battery-change receiver. When mobile data or wifi is on and the configuration level
 * is at least 8, it may send a pending battery, idle or normal status to the server through
 * ChangeStatusAsIdleOrLowBatteryAsyncTask. It then starts startBGProcessClass, a background task
 * that syncs contacts, thumbnails and contact data and then fetches the user's own updates from
 * the server. The static SyncOperationsNew.executionInProgress flag is checked before each sync
 * step so the steps do not overlap with a sync already running.
 */
package com.elteren.npd.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.asyncTasks.ChangeStatusAsIdleOrLowBatteryAsyncTask;
import com.elteren.npd.asyncTasks.SyncContactsAsyncTask;
import com.elteren.npd.broadcasters.AccelerometerReceiver;
import com.elteren.npd.broadcasters.AccelerometerScheduleReceiverNew;
import com.elteren.npd.broadcasters.BGProcessServiceScheduleReceiverNew;
import com.elteren.npd.broadcasters.BatteryLevelChangeReceiver;
import com.elteren.npd.broadcasters.BatteryLevelReceiver;
import com.elteren.npd.broadcasters.WifiReceiver;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.OwnUpdateFromServerOperation;
import com.elteren.npd.operations.SyncOperationsNew;

import java.util.LinkedHashMap;

/**
 * This is major service class. onStartCommand sets up all the broadcast receivers
 * and starts the sync operation.
 */
public class BGProcessServiceNew extends Service {
	private String TAG = getClass().getSimpleName();

	private final IBinder mBinder = new MyBinder();
	/**
	 * Null until onStartCommand first runs, and then read by the inner task through
	 * BGProcessServiceNew.this.context, so that task only works after a start command.
	 */
	private Context context = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Must be set before anything else, since the preference reads here and the inner task
		// both use this field.
		context = this;
		Log.d(TAG, "LOADING BGProcessService");
		GeneralOperationsNew generalOperations = new GeneralOperationsNew();
		try {
			// Returning START_STICKY even here asks Android to recreate the service if it is
			// killed, so the registration check runs again on the next start.
			if (!generalOperations.getBooleanSharedPreferenceValue(context,
					"pref_is_user_registered")) {
				// If user is not registered, then just return.
				return START_STICKY;
			}

			// Each receiver is triggered by an explicit broadcast to its class only while its
			// static executionDone flag is false, so a receiver that has already run is not
			// triggered again.
			if (!BGProcessServiceScheduleReceiverNew.executionDone) {
				Log.d(TAG,
						"LOADING BGProcessServiceScheduleReceiver after shutdown");
				Intent pushIntent = new Intent(this,
						BGProcessServiceScheduleReceiverNew.class);
				this.sendBroadcast(pushIntent);
			}
			try {
				// Registered at runtime because Android delivers ACTION_BATTERY_CHANGED only to
				// receivers registered in code, not to ones declared in the manifest.
				BatteryLevelChangeReceiver b = new BatteryLevelChangeReceiver();
				registerReceiver(b, new IntentFilter(
						Intent.ACTION_BATTERY_CHANGED));
			} catch (Exception e) {
				Log.d(TAG, e+"");
			}
			if (!AccelerometerScheduleReceiverNew.executionDone) {
				Log.d(TAG,
						"LOADING AccelerometerScheduleReceiverNew after shutdown");
				Intent pushIntent = new Intent(this,
						AccelerometerScheduleReceiverNew.class);
				this.sendBroadcast(pushIntent);
			}

			// Each of these broadcasts has its own try block, so a failure in one still lets the
			// later receivers and the sync logic run.
			if (!WifiReceiver.executionDone) {
				try {
					Intent i = new Intent(this, WifiReceiver.class);
					this.sendBroadcast(i);
				} catch (Exception e) {
					Log.d(TAG, e+"");
				}
			}
			try {
				if (!BatteryLevelReceiver.executionDone) {
					Intent pushIntent = new Intent(this,
							BatteryLevelReceiver.class);
					this.sendBroadcast(pushIntent);
				}
			} catch (Exception e) {
				Log.d(TAG, e+"");
			}
			try {
				if (!AccelerometerReceiver.executionDone) {
					Intent pushIntent = new Intent(this,
							AccelerometerReceiver.class);
					this.sendBroadcast(pushIntent);
				}
			} catch (Exception e) {
				Log.d(TAG, e+"");
			}
			// Start the sync operation only when data or wifi is ON
			if (generalOperations.isMobileDataOrWifiOn(context) != '0'
					&& generalOperations
							.getIntSharedPreferenceValue(getApplicationContext(),
									"pref_app_configuration_level") >= 8) {
				// If mobile data or wifi is on, then only it should run process
				// to check if battery is low (from service),
				// send this battery low information.

				String status_value = generalOperations
						.getStringSharedPreferenceValue(context,
								"pref_phonebatteryLowOrIdleOrNormal");
				// The server report is made only when the commit flag reads "pending", ignoring
				// case; status_value decides whether a normal status or a low-battery or idle
				// message is sent.
				boolean pending2server = "pending"
						.equalsIgnoreCase(generalOperations
								.getStringSharedPreferenceValue(
										context,
										"pref_phonebatteryLowOrIdleOrNormal_commited2Server"));
				if (pending2server && "normal".equals(status_value)) {
					// When Battery Percent is getting normal, so we should fetch the status
					// from Shared Prefernce.
					status_value = generalOperations.getStringSharedPreferenceValue(context, "pref_statusValue");
					String status_duration_value = generalOperations.getStringSharedPreferenceValue(context, "pref_statusDurationValue");
					Log.d(TAG, "### system time and status duration time "+System.currentTimeMillis() + " -- "+status_duration_value);
					// The stored duration is an expiry time in epoch milliseconds, and an empty
					// value counts as 0, so it always counts as expired. If it has expired and the
					// default-status feature is on, the status is reset to "Online" for 43200000
					// ms, which is 12 hours. A value that is not a number makes Long.parseLong
					// throw, and the outer catch then skips the rest of this method, including the
					// sync.
					if (System.currentTimeMillis() > ("".equals(status_duration_value) ? 0 : Long.parseLong(status_duration_value)) 
							&& generalOperations.getBooleanSharedPreferenceValue(getApplicationContext(), "pref_is_default_status_feature_on")){
						status_value = "Online";
						status_duration_value = "43200000";
						Log.d(TAG, "######## @@ 111 status_duration "+status_duration_value);
					} else if ("".equals(status_value)){
						status_value = "Online";
						status_duration_value = "-1";
						Log.d(TAG, "######## @@ 222 status_duration "+status_duration_value);
					} else {
						// Sends the time left rather than the expiry time: an expiry of 1000000 at
						// a current time of 400000 gives "600000". An empty value gives 0 minus
						// the current time, which is a negative number.
						status_duration_value = ( "".equals(status_duration_value) ? 0 : Long.parseLong(status_duration_value) ) - System.currentTimeMillis() + "";
						Log.d(TAG, "######## @@ 333 status_duration "+status_duration_value);						
					}
					ChangeStatusAsIdleOrLowBatteryAsyncTask changeStatusAsIdleOrLowBatteryAsyncTask = new ChangeStatusAsIdleOrLowBatteryAsyncTask(
							context,
							"normal",
							status_duration_value,
							generalOperations
									.getUserRegistrationDetailPreferenceValue(context),
							status_value,
							"normal");
					changeStatusAsIdleOrLowBatteryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else if (pending2server && !"normal".equals(status_value) &&
						generalOperations
						.getBooleanSharedPreferenceValue(context,
								"pref_is_service_on")) {	
					// Any value other than "normal" or "low" is reported with the idle message.
					if ("low".equals(status_value)){
						status_value = "Mobile battery is low";
					} else{
						status_value = "Phone is in idle mode";
					}
					String app_valid_code = generalOperations.getStringSharedPreferenceValue(context, "pref_appValidCode");
					// App codes "2" and "3" suppress this report; the same codes also make the
					// sync task skip every step except the server update.
					if (app_valid_code == null ||(! ("2".equals(app_valid_code) || 
							"3".equals(app_valid_code)))){
						ChangeStatusAsIdleOrLowBatteryAsyncTask changeStatusAsIdleOrLowBatteryAsyncTask = 
								new ChangeStatusAsIdleOrLowBatteryAsyncTask(
								context,
								status_value,
								"43200000",
								generalOperations
										.getUserRegistrationDetailPreferenceValue(context),
								null, generalOperations.getStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal"));
						// The fixed duration "43200000" means 12 hours; the last argument is the
						// raw stored state ("low" or another value), not the readable message.
						changeStatusAsIdleOrLowBatteryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);						
					}
				}
				if (generalOperations.getBooleanSharedPreferenceValue(context,
						"pref_is_service_on")) {
					// If anyhow SyncOperation is not executing execute it.
					if (!SyncOperationsNew.executionInProgress) {
						Log.d(TAG, "LOADING SyncOperations");
						// execute() places the task on AsyncTask's serial executor, so runs
						// started by repeated start commands queue one after another.
						new startBGProcessClass().execute();
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, e+"");
		}
		return START_STICKY;
	}

	/**
	 * Lets a client in the same process that binds to the service call getService and use this
	 * instance directly.
	 */
	public class MyBinder extends Binder {
		public BGProcessServiceNew getService() {
			return BGProcessServiceNew.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "##### BGProcessService onDestroy is called");
		super.onDestroy();
	}

	class startBGProcessClass extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Syncs contacts, thumbnails and then gets updates from server.
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			DataBaseInitializerNew db = null;
			// Made here, as the finally block's server update needs it even when no step runs.
			GeneralOperationsNew generalOperations = new GeneralOperationsNew();
			try {
				// The flag is checked again here because another sync may have started between
				// queuing this task and running it.
				if (!SyncOperationsNew.executionInProgress) {
					generalOperations = new GeneralOperationsNew();
					//delete old cached profile and status information from the db and cache now
					generalOperations.deleteOldCachedProfileAndStatus(BGProcessServiceNew.this.context);
					db = new DataBaseInitializerNew(
							getApplicationContext());
					// Opened before the app-code check, so an early return still passes through
					// finally, which closes the database.
					db.openDataBase();
					String app_valid_code = generalOperations.getStringSharedPreferenceValue(context, "pref_appValidCode");
					if ("2".equals(app_valid_code)
							|| "3".equals(app_valid_code)) {
						//If password is no more valid or user is inactive, then only get updates from server (in finally) and return;
						return null;
					}

					String own_number = generalOperations.getStringSharedPreferenceValue(
							BGProcessServiceNew.this.context,
							"pref_user_msisdn_full");
					SyncOperationsNew syncOperations = new SyncOperationsNew();
					if (!SyncOperationsNew.executionInProgress){
						Log.d(TAG, "@@@@@@@@@@!SyncOperations.executionInProgress");
						// The database is closed and set to null straight after use, so the
						// finally block does not close it a second time.
						syncOperations.syncContactsProfileInfoAndStatusAndVideo(
								BGProcessServiceNew.this.context,
								db.getMyDataBase(), own_number);
						if (db != null) {
							try {
								db.close();
								db = null;
							} catch (Exception e) {
								Log.d(TAG, e+"");
							}
						}
					}
					// Each later step checks the flag again and is skipped if a sync run has
					// marked itself in progress meanwhile.
					if (!SyncOperationsNew.executionInProgress) {
						syncOperations.downloadThumbnails(getApplicationContext(),
								own_number);
					}
					if (!SyncOperationsNew.executionInProgress){
						LinkedHashMap<String, String> map = generalOperations.getUserRegistrationDetailPreferenceValue(context);
						SyncContactsAsyncTask syncContactsAsyncTask = new SyncContactsAsyncTask(context, map, false);
						syncContactsAsyncTask.execute();
					}
				}
			} catch (Exception e) {
				Log.d(TAG, e+"");
			} finally {
				// Closes the database when an exception or the early return left it open; a
				// failure while closing is ignored so the server update below still runs.
				if (db != null) {
					try {
						db.close();
					} catch (Exception e) {
						// ignored
					}
					db = null;
				}
				try {
						// Runs on every path: after the sync, after the early return for codes "2"
						// and "3", after exceptions, and even when the sync steps were skipped
						// because executionInProgress was true.
						OwnUpdateFromServerOperation ownUpdateFromServerOperation = new OwnUpdateFromServerOperation();
						ownUpdateFromServerOperation.getUpdateFromServer(
								BGProcessServiceNew.this.context,
								false,
								generalOperations
										.getUserRegistrationDetailPreferenceValue(BGProcessServiceNew.this.context),(byte)0);
				} catch (Exception e) {
					Log.d(TAG, e+"");
				}
			}
			// The result is always null, and onPostExecute does nothing with it.
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {

		}

	}
}
