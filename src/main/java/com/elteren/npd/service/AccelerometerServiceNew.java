/*
 * Passes each start on to AccelerometerReceiver as an explicit broadcast and then stops, so the
 * service does no sampling itself and keeps no state between starts.
 */
package com.elteren.npd.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elteren.npd.broadcasters.AccelerometerReceiver;

/**
 * Started by AccelerometerScheduleReceiverNew on the 2-minute alarm. It hands on to
 * AccelerometerReceiver, which takes one accelerometer sample, and then stops itself.
 */
public class AccelerometerServiceNew extends Service {
	/**
	 * Holds the runtime class's simple name, so log lines carry the class actually running.
	 */
	private String TAG = getClass().getSimpleName();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "LOADING AccelerometerServiceNew");
		try {
			Intent pushIntent = new Intent(this, AccelerometerReceiver.class);
			this.sendBroadcast(pushIntent);
		} catch (Exception e) {
			Log.d(TAG, e+"");
		}
		// Stopping at once is fine because sendBroadcast only queues the broadcast, and
		// START_NOT_STICKY keeps the system from recreating the service after it is killed.
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
