/*
 * Handles Wi-Fi state broadcasts and its own repeating alarm to decide whether video-tone
 * downloads should run. Static fields carry state between calls within one process: the connection
 * flag, whether the alarm is scheduled, and the running download task. When preference
 * "pref_appValidCode" is "2" or "3", it only cancels an alarm it believes is set. Otherwise, if
 * the registration, service and auto-download preferences are all true and Wi-Fi is connected, it
 * schedules an alarm that re-delivers to this receiver and starts downloads. On disconnection, or
 * when a preference is false, it stops the downloads and cancels the alarm.
 */
package com.elteren.npd.broadcasters;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.npd.asyncTasks.DownloadAllVideoTonesAsyncTask;
import com.elteren.npd.operations.ContactsOperationsNew;
import com.elteren.npd.operations.GeneralOperationsNew;

import java.util.Calendar;

public class WifiReceiver extends BroadcastReceiver
{
    /**
     * Resolves at runtime to this class's simple name, "WifiReceiver".
     */
    private String TAG = getClass().getSimpleName();
    /**
     * These static flags live only as long as the process, so a fresh process starts with all
     * false and no task.
     */
    public static boolean WiFiConnected = false;
    public static boolean alarmSet = false;
    public static boolean executionDone = false;
    public static DownloadAllVideoTonesAsyncTask downloadAllVideoTonesAsyncTask =null;
	@Override
	public void onReceive( Context context, Intent intent )
	{
		Log.d(TAG, "*********onReceive WifiReceiver ********");	
		GeneralOperationsNew operation = new GeneralOperationsNew();
	    try {
	            // Alarm ticks carry only "alarmId" and no network info, so for them the Wi-Fi
	            // state is read from ConnectivityManager instead.
	            NetworkInfo mWifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	            if ( mWifiInfo == null )
		    	{
		    		ConnectivityManager cm = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
					mWifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    	}

	            //checking validation of app//
	            int myAlarmId = 45678;
         	   	String app_valid_code = operation.getStringSharedPreferenceValue(context, "pref_appValidCode");
         	   	// A code of "2" or "3" skips the download logic entirely, including the call that
         	   	// starts or stops downloads.
         	   	if (app_valid_code != null && ("2".equals(app_valid_code) || "3".equals(app_valid_code))) {
         	   		if (alarmSet) {
						try {
							AlarmManager alarmManger = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);		
				    		Intent alarmintent = new Intent(context, WifiReceiver.class);
				    		alarmintent.putExtra("alarmId", myAlarmId);
				    		PendingIntent p_i = PendingIntent.getBroadcast(context, 0, alarmintent,PendingIntent.FLAG_CANCEL_CURRENT);
				    		alarmManger.cancel(p_i);
						} catch (Exception e) {
				    		Log.d(TAG,""+ e);
						}
						alarmSet = false;
						// Clearing both flags lets a later valid state schedule the alarm again.
						executionDone = false;
					}	
         	   	} else {
	            // If any of the three preferences is false, the else branch clears WiFiConnected,
	            // so downloads are stopped and the alarm is cancelled below.
	            if(operation.getBooleanSharedPreferenceValue(context,"pref_is_user_registered") && operation.getBooleanSharedPreferenceValue(context,"pref_is_service_on") && operation.getBooleanSharedPreferenceValue(context,"pref_is_autoDownloadOnWifi_on"))
	            {
	                if((operation.getBooleanSharedPreferenceValue(context,"pref_is_user_registered") && operation.getBooleanSharedPreferenceValue(context,"pref_is_service_on") && operation.getBooleanSharedPreferenceValue(context,"pref_is_autoDownloadOnWifi_on")))
	                {

	                Log.d(TAG, "*********WIFI info******** " + mWifiInfo);
	                if(mWifiInfo != null )
	                {
		                if( mWifiInfo.isConnected() )
		                {
			                // The flag changes only on a transition, so repeated broadcasts while
			                // connected leave it as is.
			                if(!WiFiConnected)
			                {
			                	WiFiConnected = true;
			                	Log.d(TAG, "*********WIFI CONNECTED********");
			                }
			                // The flag prevents rescheduling on every broadcast and every tick;
			                // with FLAG_CANCEL_CURRENT a reschedule would replace the pending
			                // alarm and push back its first run.
			                if(!alarmSet)
			                {
				                try {
								AlarmManager alarmManger = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);		
					    		Intent alarmintent = new Intent(context, WifiReceiver.class);
					    		alarmintent.putExtra("alarmId", myAlarmId);
					    		PendingIntent p_i = PendingIntent.getBroadcast(context, 0, alarmintent,PendingIntent.FLAG_CANCEL_CURRENT);
								Calendar calendar = Calendar.getInstance();										
								calendar.add(Calendar.SECOND, 40);
								// The first run is 40 seconds from now, then roughly every
								// 20*60*1000 = 1,200,000 ms (20 minutes). It is inexact, so the
								// system may batch it, and RTC_WAKEUP wakes the device for it.
								alarmManger.setInexactRepeating(AlarmManager.RTC_WAKEUP  , calendar.getTimeInMillis() , 20*60*1000, p_i);
								} catch (Exception e) {
									Log.d(TAG,""+e);
								}
			                	// The flag is set even when scheduling threw, so a failed attempt
			                	// is not retried until something clears it.
			                	alarmSet = true;
				            }
		                }
		                else
		                {
		                	WiFiConnected = false;
		                	Log.d(TAG, "*********WIFI DISCONNECTED********");
		                }
		             }
	                else
	                {
	                	WiFiConnected = false;
	                	Log.d(TAG, "*********WIFI DISCONNECTED********");
	                }
	                }
	            }
                else 
                {
                	WiFiConnected = false;                    
                }
                // Runs on every pass outside the invalid-code branch, so each alarm tick while
                // connected restarts a download that has finished.
                startOrStopVideoDownloadsOverWifi(context, WiFiConnected, operation);
	            // The alarm is dropped on disconnect so it stops waking the device. A tick of the
	            // alarm itself shows it is set, even when a new process has lost the flag.
	            if((alarmSet || intent.hasExtra("alarmId")) && !WiFiConnected)
	            {
	            	try {
						AlarmManager alarmManger = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);		
			    		Intent alarmintent = new Intent(context, WifiReceiver.class);
			    		alarmintent.putExtra("alarmId", myAlarmId);
			    		PendingIntent p_i = PendingIntent.getBroadcast(context, 0, alarmintent,PendingIntent.FLAG_CANCEL_CURRENT);
			    		alarmManger.cancel(p_i);
					} catch (Exception e) {
			    		Log.d(TAG,""+ e);
					}
	            	alarmSet =  false;
	            }
	            executionDone = true;
         }
      }
	    catch( Exception e )
	    {
	    	Log.d(TAG,""+ e);
	    	// Any failure is treated as a disconnection, which means the next broadcast
	    	// re-evaluates from scratch.
	    	WiFiConnected = false;
	    	executionDone = false;
	    }
	}

	
	/**
	 * When disconnected, it cancels the shared task only if that task is RUNNING. Otherwise it
	 * builds and starts a new task when there is none, or when the previous one is FINISHED or
	 * PENDING, so a running download is never duplicated.
	 */
	private void startOrStopVideoDownloadsOverWifi(Context context, boolean wiFiConnected, GeneralOperationsNew generalOperationsNew) {
		try {
			if (!wiFiConnected) {
				
				Log.d(TAG, "*******111111111 downloadAllVideoTonesAsyncTask execution before  cancellation*****");
				if (downloadAllVideoTonesAsyncTask != null) {
					Log.d(TAG, "downloadAllVideoTonesAsyncTask.getStatus() " + downloadAllVideoTonesAsyncTask.getStatus());
				}
				if ((downloadAllVideoTonesAsyncTask != null) && (downloadAllVideoTonesAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) ) {
					Log.d(TAG, "*******downloadAllVideoTonesAsyncTask execution  cancelled*****");
					// Passing true interrupts the worker thread; the task itself has to observe
					// cancellation for the download to actually stop.
					downloadAllVideoTonesAsyncTask.cancel(true);
				}
				
			} else {
				ContactsOperationsNew contactsOperationsNew = new ContactsOperationsNew();
				
				if ((downloadAllVideoTonesAsyncTask == null) || (downloadAllVideoTonesAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) ||  (downloadAllVideoTonesAsyncTask.getStatus().equals(AsyncTask.Status.PENDING)) ) {
					try {
						// Registration details and the contact list are captured when the task is
						// built, so contacts added later wait for the next start.
						downloadAllVideoTonesAsyncTask = new DownloadAllVideoTonesAsyncTask(context, generalOperationsNew.getUserRegistrationDetailPreferenceValue(context), contactsOperationsNew.getContactsForVideoToneDownloads(context));
						Log.d(TAG, "*******downloadAllVideoTonesAsyncTask execution  starts*****");
						// THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of
						// queuing behind them on the default serial executor.
						downloadAllVideoTonesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} catch (Exception e) {
						Log.d(TAG, "" + e);
					}
				}
			}
			
		} catch (Exception e) {
			Log.d(TAG, e + "\n startOrStopVideoDownloadsOverWifi : ");
		}
		
		
	}
	
}
