/*
 * Reports low and normal phone status from the system's battery-low and battery-okay broadcasts,
 * storing it in "pref_phonebatteryLowOrIdleOrNormal" and sending it through
 * ChangeStatusAsIdleOrLowBatteryAsyncTask. The stored value makes each transition happen once: low
 * only when not already low, normal only when currently low. Unlike BatteryLevelChangeReceiver, it
 * reads the intent action instead of a percentage, and it never unregisters itself.
 */
package com.elteren.npd.broadcasters;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.npd.asyncTasks.ChangeStatusAsIdleOrLowBatteryAsyncTask;
import com.elteren.npd.operations.GeneralOperationsNew;

/*
 * This Reciver is set off on phone battery low and phone battery okay states.
 * This receiver sets off an AsyncTask which sends the server information that phone's battery is low along with the user's
 * registration details. Same is done when battery state returns to normal.
 * 
 * */
public class BatteryLevelReceiver extends BroadcastReceiver{
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Set true in finally on every exit, including early returns and caught exceptions, so it
	 * shows that onReceive ran, not that it succeeded.
	 */
	public static boolean executionDone = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG,"*********onReceive BatteryLevelReceiver ********");
		GeneralOperationsNew generalOperation = new GeneralOperationsNew();
		try{
			String appValidateCode = generalOperation.getStringSharedPreferenceValue(context, "pref_appValidCode");

			Log.d(TAG,"######### Intent "+intent );
			if(generalOperation.getBooleanSharedPreferenceValue(context,"pref_is_user_registered") && 
					generalOperation.getIntSharedPreferenceValue(context.getApplicationContext(),"pref_app_configuration_level")>=8 &&
					intent.getAction()!=null){
				// Any other action leaves both flags false, so the call only logs.
				boolean batteryLow = intent.getAction().equals(Intent.ACTION_BATTERY_LOW);
				boolean batteryOkay = intent.getAction().equals(Intent.ACTION_BATTERY_OKAY);

				char netState = generalOperation.isMobileDataOrWifiOn(context);

				if(batteryLow && generalOperation.getBooleanSharedPreferenceValue(context,"pref_is_service_on")
						&& !"low".equals(
								generalOperation.getStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal"))){

					Log.d(TAG,"###### BATTERY low #####");
					// Codes "2" or "3" skip the low update entirely; finally still sets
					// executionDone.
					if(appValidateCode != null && ("2".equals(appValidateCode) || "3".equals(appValidateCode))){
						return;
					}
					
					generalOperation.setStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal", "low");
					generalOperation.setStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal_commited2Server","pending");
					// Low is sent only when status sharing is on, while the okay branch sends
					// whenever the network check passes.
					if(netState!='0' && generalOperation.getBooleanSharedPreferenceValue(context,"pref_is_status_on")){
						new ChangeStatusAsIdleOrLowBatteryAsyncTask(context,"Mobile battery is low",AlarmManager.INTERVAL_HALF_DAY+"",
								generalOperation.getUserRegistrationDetailPreferenceValue(context),null,"low").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
				else if(batteryOkay && //Battery Okay condition
						"low".equals(
								generalOperation.getStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal"))){

					Log.d(TAG,"###### BATTERY OK #####");
					generalOperation.setStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal", "normal");
					generalOperation.setStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal_commited2Server", "pending");
					if(netState!='0'){		

						String status_value = generalOperation.getStringSharedPreferenceValue(context, "pref_statusValue");
						// An empty deadline reads as 0, which counts as passed; a non-numeric one
						// throws into the catch after the preferences already say normal.
						String status_duration = generalOperation.getStringSharedPreferenceValue(context, "pref_statusDurationValue");
						Log.d(TAG,"### system time and status duration time "+System.currentTimeMillis() +" -- "+status_duration);
						//an expired status falls back to the default Online status for 12 hours
						if(System.currentTimeMillis()>(("".equals(status_duration))?0:Long.parseLong(status_duration))
								&& generalOperation.getBooleanSharedPreferenceValue(context.getApplicationContext(), "pref_is_default_status_feature_on")){
							status_value = "Online";
							status_duration = AlarmManager.INTERVAL_HALF_DAY+"";
						}
						else if("".equals(status_value)){
							// An empty stored status is sent as "Online" with the remaining time
							// instead of -1. A deadline of now+600000 sends "600000", and an empty
							// deadline with the feature off gives a value near minus now.
							status_value = "Online";
							status_duration = (((("".equals(status_duration))?0:Long.parseLong(status_duration))
									-System.currentTimeMillis())+"");
						}
						else{
							status_duration = (((("".equals(status_duration))?0:Long.parseLong(status_duration))
									-System.currentTimeMillis())+"");
						}

						new ChangeStatusAsIdleOrLowBatteryAsyncTask(context,"normal",status_duration,
								generalOperation.getUserRegistrationDetailPreferenceValue(context),status_value,"normal").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
		}catch (Exception e) {
			Log.d(TAG,""+e);
		}finally{
			executionDone = true;
		}

	}
}
