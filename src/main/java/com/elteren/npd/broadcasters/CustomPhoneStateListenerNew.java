/*
 * Logs each call-state change reported to this PhoneStateListener, along with the incoming number,
 * and changes no state.
 */
package com.elteren.npd.broadcasters;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CustomPhoneStateListenerNew extends PhoneStateListener{
	private String TAG = this.getClass().getSimpleName();

	public void onCallStateChanged(int state, String incomingNumber) {
		try{
			Log.d(TAG,"Incoming Number inside onCallStateChanged : "+incomingNumber);

			// Only idle, off-hook and ringing are logged by name; any other state value falls
			// through without a log line.
			switch (state) { 
			case TelephonyManager.CALL_STATE_IDLE: 
				Log.d(TAG,"CALL_STATE_IDLE...........");
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK: 
				Log.d(TAG,"CALL_STATE_OFFHOOK...........");
				break;

			case TelephonyManager.CALL_STATE_RINGING: 
				Log.d(TAG,"PHONE RINGING.........TAKE IT.........");
				break;

			}
		}catch (Exception e) {
			Log.d(TAG,""+e);
		}
	}

}
