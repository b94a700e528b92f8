/*
 * Turns a battery broadcast into a low or normal phone status, stored in shared preferences and
 * sent to the server through ChangeStatusAsIdleOrLowBatteryAsyncTask. onReceive works out a
 * percentage from the level and scale extras and compares it with PropertiesNew.batteryMinLevel.
 * The stored "pref_phonebatteryLowOrIdleOrNormal" value makes each transition happen once: it
 * moves to low only when not already low, and to normal only when currently low. The finally block
 * unregisters this instance after every call.
 */
package com.elteren.npd.broadcasters;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.util.Log;

import com.elteren.npd.asyncTasks.ChangeStatusAsIdleOrLowBatteryAsyncTask;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

/* This Reciver is set off on change in phone's battery level.
 * The battery percentage is computed as (level*100/scale).
 * When it drops below 15% the status is set to low and an AsyncTask reports it to the server. 
 * When it returns to 15% or above the status is set back to normal and reported again. 
 * The receiver unregisters itself after each run.
 * */
public class BatteryLevelChangeReceiver extends BroadcastReceiver{
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Set false when an exception escapes the checks; the early return for codes "2" or "3" skips
	 * both assignments and leaves the previous value.
	 */
	public static boolean executionDone = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG,"*********onReceive BatteryLevelChangeReceiver ********");
		GeneralOperationsNew generalOperation = new GeneralOperationsNew();
		try{
			String appValidateCode = generalOperation.getStringSharedPreferenceValue(context, "pref_appValidCode");

			Log.d(TAG,"######### Intent "+intent );
			// If the user is not registered, the configuration level is below 8, or the intent has
			// no action, only the unregister in finally runs.
			if(generalOperation.getBooleanSharedPreferenceValue(context,"pref_is_user_registered") && 
					generalOperation.getIntSharedPreferenceValue(context.getApplicationContext(),"pref_app_configuration_level")>=8 &&
					intent.getAction()!=null){
				int level = 0;
				float percentage = 0.0f;
				boolean batteryChange = intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED);
				try{
					level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
					int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);

					// Float division, so level 7 with scale 50 gives 14.0. When both extras are
					// missing, the -1 defaults give (-100)/(-1) = 100.0, which reads as a full
					// battery. If this block throws, percentage stays 0.0 and counts as below the
					// minimum.
					percentage = (float) (level*100) / (float) scale;

					Log.d(TAG,"######### batteryChange="+batteryChange+"\n" +
							"  level="+level+
							"  temp="+temperature+
							"  scale="+scale+
							"  voltage="+voltage);

				}catch (Exception e) {
					Log.d(TAG,""+e);
				}

				char netState = generalOperation.isMobileDataOrWifiOn(context);

				// The not-already-low test keeps repeated broadcasts below the minimum from
				// resetting the pending flag and sending low again.
				if((percentage)<PropertiesNew.batteryMinLevel && generalOperation.getBooleanSharedPreferenceValue(context,"pref_is_service_on")
						&& !"low".equals(
								generalOperation.getStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal"))){

					// For these codes nothing is stored or sent, but finally still unregisters the
					// receiver.
					if(appValidateCode != null && ("2".equals(appValidateCode) || "3".equals(appValidateCode))){
						return;
					}
					
					// The preferences are written before the network check, so the low state and
					// its pending flag persist even when no task is started.
					generalOperation.setStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal", "low");
					generalOperation.setStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal_commited2Server","pending");
					// The low branch sends only when "pref_is_status_on" is set; the normal branch
					// below has no such check.
					if(netState!='0' && generalOperation.getBooleanSharedPreferenceValue(context,"pref_is_status_on")){
						new ChangeStatusAsIdleOrLowBatteryAsyncTask(context,"Mobile battery is low",AlarmManager.INTERVAL_HALF_DAY+"",
								generalOperation.getUserRegistrationDetailPreferenceValue(context),null,"low").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
				else if((percentage)>=PropertiesNew.batteryMinLevel && //Battery Okay condition
						"low".equals(
								generalOperation.getStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal"))){

					// Only a low state is restored here, so an idle state set elsewhere is left
					// alone.
					generalOperation.setStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal", "normal");
					generalOperation.setStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal_commited2Server", "pending");
					if(netState!='0'){		

						String status_value = generalOperation.getStringSharedPreferenceValue(context, "pref_statusValue");
						// The stored duration is an absolute deadline in epoch ms, and an empty
						// string is read as 0, which counts as already passed. A non-numeric value
						// makes Long.parseLong throw into the outer catch after the preferences
						// already say normal.
						String status_duration = generalOperation.getStringSharedPreferenceValue(context, "pref_statusDurationValue");
						Log.d(TAG,"### system time and status duration time "+System.currentTimeMillis() +" -- "+status_duration);
						//an expired status falls back to the default Online status for 12 hours
						if(System.currentTimeMillis()>(("".equals(status_duration))?0:Long.parseLong(status_duration))
								&& generalOperation.getBooleanSharedPreferenceValue(context.getApplicationContext(), "pref_is_default_status_feature_on")){
							status_value = "Online";
							status_duration = AlarmManager.INTERVAL_HALF_DAY+"";
							Log.d(TAG,"######## 111 status_duration "+status_duration);
						}
						else if("".equals(status_value)){
							status_value = "Online";
							// This branch is reached only when the deadline is still ahead or the
							// default-status feature is off; an empty status is then sent as
							// "Online" with -1.
							status_duration = -1+"";
							Log.d(TAG,"######## 222 status_duration "+status_duration);

						}
						else{
							// The remaining time is the deadline minus now, so a deadline of
							// now+3600000 sends "3600000". A passed deadline with the feature off
							// gives a negative value.
							status_duration = ((("".equals(status_duration))?0:Long.parseLong(status_duration))
									-System.currentTimeMillis())+"";
							Log.d(TAG,"######## 333 status_duration "+status_duration);
						}

						new ChangeStatusAsIdleOrLowBatteryAsyncTask(context,"normal",status_duration,
								generalOperation.getUserRegistrationDetailPreferenceValue(context),status_value,"normal").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
			executionDone = true;
		}catch (Exception e) {
			executionDone = false;
			Log.d(TAG,""+e);
		}finally{
			try{
				// If this instance was not registered through Context.registerReceiver, Android
				// throws IllegalArgumentException, which is only logged.
				context.unregisterReceiver(BatteryLevelChangeReceiver.this);
			}catch (Exception e) {
				Log.d(TAG,""+e);
			}
		}

	}
}
