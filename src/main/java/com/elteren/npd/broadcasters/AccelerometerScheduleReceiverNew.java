package com.elteren.npd.broadcasters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elteren.npd.service.AccelerometerServiceNew;

/*Receiver set via acceleration sensing(at AccelerometerReceiver class)'s setting of an alarm which calls this receiver on its expiry.
 * */
public class AccelerometerScheduleReceiverNew extends BroadcastReceiver{
	private String TAG = this.getClass().getSimpleName();
	public static boolean executionDone = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			Log.d(TAG,"AccelerometerScheduleReceiverNew started");
			//enable phone call state broadcaster if it has not run yet
			if(!PhoneCallStateBroadcasterNew.executionDone){
				Intent phoneCallStateIntent = new Intent(context, PhoneCallStateBroadcasterNew.class);
				context.sendBroadcast(phoneCallStateIntent);
			}
			try{
				Intent accIntent = new Intent(context, AccelerometerServiceNew.class);
				context.startService(accIntent);
				executionDone = true;
			}catch (Exception e) {
				executionDone = false;
				Log.d(TAG,""+e);
			}
		}catch (Exception e) {
			Log.d(TAG,""+e);
			executionDone = false;
		}
	}
}
