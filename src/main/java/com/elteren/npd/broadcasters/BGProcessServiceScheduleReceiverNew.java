package com.elteren.npd.broadcasters;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elteren.npd.operations.GeneralOperationsNew;

import java.util.Calendar;

public class BGProcessServiceScheduleReceiverNew extends BroadcastReceiver{
	private String TAG = this.getClass().getSimpleName();
	public static boolean executionDone = false;
	/**
	 * 1000*60*5 = 300,000 ms, the 5-minute repeat interval.
	 */
	private static final long REPEAT_TIME = 1000*60*5;

	@Override
	public void onReceive(Context context, Intent intent) {
		GeneralOperationsNew generalOperation = new GeneralOperationsNew();
		Log.d(TAG,"BEFORE BGProcessServiceScheduleReceiverNew started");
		
		try{	
			if(generalOperation.getBooleanSharedPreferenceValue(context,"pref_is_user_registered") &&
					generalOperation.getBooleanSharedPreferenceValue(context,"pref_is_service_on")){
				
				Log.d(TAG,"BGProcessServiceScheduleReceiverNew started");
				//enable phone call state broadcaster if it has not run yet
				try{
					if(!PhoneCallStateBroadcasterNew.executionDone){
						Intent phoneCallStateIntent = new Intent(context, PhoneCallStateBroadcasterNew.class);
						context.sendBroadcast(phoneCallStateIntent);
					}
					AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					Intent alarmIntent = new Intent(context, BGProcessServiceReceiverNew.class);	//call this intent every 5 minutes
					// FLAG_CANCEL_CURRENT replaces any earlier pending intent for this receiver.
					// Each broadcast therefore re-arms a single repeating alarm whose first run is
					// 30 seconds from now.
					PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

					// Note that we add 30 seconds to the system current time
					// This is to ensure we give a gap of atleast 30 seconds before the respective receiver's execution is called for the first time
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.SECOND, 30);
					alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
							REPEAT_TIME, alarmPendingIntent);
					executionDone = true;

				}catch (Exception e) {
					executionDone = false;
					Log.d(TAG,""+e);
				}
			}
		}catch (Exception e) {
			Log.d(TAG,""+e);
		}
	}
}
