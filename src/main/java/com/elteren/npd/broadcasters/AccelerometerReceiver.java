package com.elteren.npd.broadcasters;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.elteren.npd.asyncTasks.ChangeStatusAsIdleOrLowBatteryAsyncTask;
import com.elteren.npd.operations.GeneralOperationsNew;

import java.util.Calendar;

/*
 * This receiver registers an accelerometer listener to obtain the values of the phone acceleration in all three dimensions.
 * If acceleration value is unchanged for 1 hour then phone status shall be changed to Idle state. 
 * If a alarm is already not set then we set a new alarm which is configured to trigger AccelerometerScheduleReceiverNew every 2 minutes.
 * An alarm is set only if user is registered. 
 * */
public class AccelerometerReceiver extends BroadcastReceiver implements SensorEventListener{
	private String TAG = this.getClass().getSimpleName();
	private SensorManager manager;
	private Sensor grav;
	private double calibration = 1.0f;
	/**
	 * Static, so the baseline survives across receiver instances while the process lives. A new
	 * process starts again from 0 and takes a fresh baseline on its first reading.
	 */
	private static long lastTimeOfAccelerationCheck = 0;	//This is set to current time when a new acceleration value is obtained or the phone screen is on
	private static float lastRecordedAcceleration = 0; 
	private float current_acceleration = 0;
	/**
	 * Set true only after a reading goes through the full path. An exception sets it false, and an
	 * early return leaves it unchanged.
	 */
	public static boolean executionDone = false;
	/**
	 * Process-wide guard for the 2-minute alarm. It is cleared when validation code 2 or 3 cancels
	 * the alarm, so the next registered reading schedules it again.
	 */
	public static boolean alarmSet = false;
	private Context context = null;
	/**
	 * Sent only as an extra. PendingIntent matching ignores extras, so the cancel below matches
	 * the schedule made here by component and request code 0.
	 */
	private int alarm_id = 45878;

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			this.context = context;
			Log.d(TAG, "*********onReceive AccelerometerReceiver ********");
			Log.d(TAG, "*********intent of   AccelerometerReceiver ******** "+intent);
			Log.d(TAG, "*********intent startAction of   AccelerometerReceiver ******** "+intent);
			
			// Taken from the application context so the listener outlives this onReceive call.
			manager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
			grav = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			manager.registerListener(this, grav, SensorManager.SENSOR_DELAY_NORMAL);
		}catch (Exception e) {
			Log.d(TAG,""+e);
			executionDone = false;
		}
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}


	@Override
	public void onSensorChanged(SensorEvent event) {
		Log.d(TAG,"####### onSensorChanged");
		GeneralOperationsNew generalOperation = new GeneralOperationsNew();
		try{
			double x = event.values[0];
			double y = event.values[1];
			double z = event.values[2];
			//magnitude of acceleration minus the calibration value
			double double_acceleration = Math.sqrt(Math.pow(x, 2) +Math.pow(y, 2) +Math.pow(z, 2));
			double_acceleration = Math.round(double_acceleration*100000)/100000.0;
			// Absolute difference from calibration, e.g. (0, 0, 9) gives |9 - 1| = 8.
			current_acceleration = Math.abs((float)(double_acceleration-calibration));
			Log.d(TAG,"####### currentAcceleration "+current_acceleration);

			if(generalOperation.getBooleanSharedPreferenceValue(context,"pref_is_user_registered")==true){

				if(!alarmSet){
					//an alarm id not already set, then we set it here:
					try{	
						AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
						Intent alarmIntent = new Intent(context, AccelerometerScheduleReceiverNew.class);
						alarmIntent.putExtra("alarmId", alarm_id);
						PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

						// Note that we add 50 seconds to the system current time
						// This is to ensure we give a gap of atleast 50 seconds before the respective receiver's execution is called for the first time
						Calendar calendar = Calendar.getInstance();
						calendar.add(Calendar.SECOND, 50);
						alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
								2*60*1000L, alarmPendingIntent);
					}catch (Exception e) {
						Log.d(TAG,""+e);
					}
					// Set even if scheduling threw, so a failed schedule is not retried until the
					// flag is cleared or the process restarts.
					alarmSet = true;
				}

				//acceleration values are compared exactly, without tolerance

				char netState = generalOperation.isMobileDataOrWifiOn(context);
				// The first reading in this process only records the baseline; no status decision
				// is made.
				if(lastTimeOfAccelerationCheck==0 ){

					Log.d(TAG,"######### lastTimeOfAccelerationCheck 0 ");
					lastTimeOfAccelerationCheck = System.currentTimeMillis();
					lastRecordedAcceleration = current_acceleration;
				}

				else{
					String status_value = generalOperation.getStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal");

					// Taken only when the reading equals the baseline and the screen is off.
					// Otherwise the else branch resets the baseline.
					if((current_acceleration == lastRecordedAcceleration) && 
							( ( current_acceleration != lastRecordedAcceleration) ||
									(!isScreenOn(context.getApplicationContext())))){
						// 60*60*1000 = 3,600,000 ms. The reading must have stayed unchanged with
						// the screen off for a full hour since the baseline was last reset.
						if(((System.currentTimeMillis() - lastTimeOfAccelerationCheck)>=60*60*1000L) && 
								(current_acceleration==lastRecordedAcceleration)&&
								!"low".equalsIgnoreCase(status_value) && !"idle".equalsIgnoreCase(status_value) //to block redundant data tranmission in case of the app already having sent the server the information on battery low/phone going to sleep mode.
								&& generalOperation.getBooleanSharedPreferenceValue(context,"pref_is_service_on")
								){
							//so the phone is dead i.e in sleep mode/put down on a static suface/going in pocket

							Log.d(TAG,"######### lastTimeOfAccelerationCheck PhoneSleeping");
							
							String appValidateCode = generalOperation.getStringSharedPreferenceValue(context, "pref_appValidCode");
							// Validation codes 2 and 3 stop the schedule instead of reporting
							// idle. The return skips setting executionDone, but finally still
							// unregisters the listener.
							if(appValidateCode != null && ("2".equals(appValidateCode) || "3".equals(appValidateCode))){
								if(AccelerometerReceiver.alarmSet){
									try{
										AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
										Intent alarmIntent = new Intent(context, AccelerometerScheduleReceiverNew.class);
										alarmIntent.putExtra("alarmId", alarm_id);
										PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
										alarmMgr.cancel(alarmPendingIntent);
									}catch (Exception e) {
										Log.d(TAG,""+e);
									}
									// Cleared so the next registered reading re-creates the alarm.
									AccelerometerReceiver.alarmSet = false;
								}
								
								return;
							}
							
							
							// Saved before the network check, so a phone without a connection
							// still records idle with the server commit marked pending.
							generalOperation.setStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal", "idle");
							generalOperation.setStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal_commited2Server", "pending");
							if(netState!='0'){
								// Idle is reported for AlarmManager.INTERVAL_HALF_DAY, 43,200,000
								// ms (12 hours).
								new ChangeStatusAsIdleOrLowBatteryAsyncTask(context,"Phone is in idle mode",AlarmManager.INTERVAL_HALF_DAY+"",generalOperation.getUserRegistrationDetailPreferenceValue(context),
										null,"idle").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					}
					else{
						// Any change in the reading, or the screen being on, restarts the one-hour
						// window from now.
						Log.d(TAG,"######### lastTimeOfAccelerationCheck new acceleration value OR \n" +
								" ######### lastTimeOfAccelerationCheck Phone screen is ON  this time ");
						
						//we also have to now check if the phone was earlier in
						//idle mode, which means there was a change of state 
						//after phone going into sleep. So we set status value 
						//to last known value or online. and send the update to 
						//server
						lastTimeOfAccelerationCheck = System.currentTimeMillis();
						lastRecordedAcceleration = current_acceleration;

						// Only leaving idle is reported here; a low status set by the battery
						// receivers is left as it is.
						if("idle".equalsIgnoreCase(status_value)){
							//so the phone has come out of sleep. 
							Log.d(TAG,"######### lastTimeOfAccelerationCheck Phone awake after sleep");
							generalOperation.setStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal", "normal");
							generalOperation.setStringSharedPreferenceValue(context, "pref_phonebatteryLowOrIdleOrNormal_commited2Server", "pending");
							if(netState!='0'){		
								// status_value is reused: from here on it holds the user's status,
								// not the idle/normal flag.
								status_value = generalOperation.getStringSharedPreferenceValue(context, "pref_statusValue");
								// Holds an absolute expiry time in ms, and empty counts as 0,
								// which is always past. A non-numeric value throws, and the outer
								// catch sets executionDone false.
								String status_duration = generalOperation.getStringSharedPreferenceValue(context, "pref_statusDurationValue");
								Log.d(TAG,"### system time and status duration time "+System.currentTimeMillis() +" -- "+status_duration);
								//an expired status falls back to the default Online status for 12 hours
								if(System.currentTimeMillis()>(("".equals(status_duration))?0:Long.parseLong(status_duration))
										&& generalOperation.getBooleanSharedPreferenceValue(context.getApplicationContext(), "pref_is_default_status_feature_on")){
									status_value = "Online";
									status_duration = AlarmManager.INTERVAL_HALF_DAY+"";
									Log.d(TAG,"########!!! 111 status_duration "+status_duration);
								}
								else if("".equals(status_value)){
									status_value = "Online";
									// An empty status with the default feature off is sent as
									// Online with duration -1.
									status_duration = -1+"";
									Log.d(TAG,"########!!! 222 status_duration "+status_duration);

								}
								else{
									// Converts the expiry to remaining ms, e.g. expiry
									// 1,000,600,000 at now 1,000,000,000 gives 600,000 (10
									// minutes).
									status_duration = ((("".equals(status_duration))?0:Long.parseLong(status_duration))
											-System.currentTimeMillis())+"";
									Log.d(TAG,"########!!! 333 status_duration "+status_duration);
								}
								new ChangeStatusAsIdleOrLowBatteryAsyncTask(context,"normal",status_duration,
										generalOperation.getUserRegistrationDetailPreferenceValue(context),
										status_value,"normal").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					}
				}
			}	
			executionDone = true;
		}
		catch (Exception e) {
			Log.d(TAG,""+e);
			executionDone = false;
		}
		finally{
			Log.d(TAG,"## final");
			try {
				// Unregistered after the first event so each broadcast yields a single sample.
				manager.unregisterListener(this);
				Log.d(TAG,"### accelerometerListener unregistered");
			} catch (Exception e) {
				Log.d(TAG,""+e);
			}
			// Cleared so this receiver holds no context or sensor after its sample is handled.
			manager = null;
			grav = null;
			context = null;
		}
	}

	@SuppressLint("NewApi")
	public boolean isScreenOn(Context context) {
		try{
			PowerManager pm = (PowerManager) context.getSystemService(
					Context.POWER_SERVICE);

			// isInteractive exists from API 20; older releases use isScreenOn, hence the NewApi
			// suppression.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
				return pm.isInteractive();
			} else {
				return pm.isScreenOn();
			}
		}catch (Exception e) {
			Log.d(TAG,""+e);
		}
		return true;	//return true in case of any exception thus voiding the impact of the function
	}
}
