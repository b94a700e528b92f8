package com.elteren.npd.broadcasters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elteren.npd.service.BGProcessServiceNew;

/*Receiver called by the 5-minute alarm set in BGProcessServiceScheduleReceiverNew; it starts BGProcessServiceNew, whose onStartCommand does the background pass.
 * */
public class BGProcessServiceReceiverNew extends BroadcastReceiver{
	private String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			Log.d(TAG,"BGProcessServiceReceiverNew started");
			context.startService(new Intent(context, BGProcessServiceNew.class));
		}catch (Exception e) {
			Log.d(TAG,""+e);
		}
	}
}
