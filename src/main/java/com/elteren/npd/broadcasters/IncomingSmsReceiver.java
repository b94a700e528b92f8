/*
 * Reads the PDUs of an incoming SMS broadcast and looks for messages whose sender address contains
 * "MLDNPD". From each such message it takes the last run of digits as an OTP. It sends that OTP in
 * a "SET_OTP_VALUE" broadcast limited to this app's package, but only when the front task has one
 * activity whose class name contains "EditRegistrationNewActivity". Exceptions are logged and
 * swallowed at two levels.
 */
package com.elteren.npd.broadcasters;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IncomingSmsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		// Retrieves a map of extended data from the intent.
		Bundle bundle = intent.getExtras();

		try {
		
		if (bundle != null) {

			// Holds one byte array per PDU. If the key is missing, the null array throws at its
			// length and the outer handler catches it.
			Object[] pdusObj = (Object[]) bundle.get("pdus");
			
			for (int i = 0; i < pdusObj.length; i++) {
			
				// This parse is outside the inner try, so a failure here ends the whole loop
				// through the outer catch.
				SmsMessage currentMessage = SmsMessage.createFromPdu((byte[])pdusObj[i]);
				String senderNum = currentMessage.getDisplayOriginatingAddress();
				final String message = currentMessage.getDisplayMessageBody();
					if (senderNum != null) {
						try {
							// Messages from any other sender are ignored.
							if (senderNum.contains("MLDNPD")) {
								String otpValue = null;
								if (!TextUtils.isEmpty(message)) {
									// the last number in the message is taken as the OTP
									Pattern pattern = Pattern.compile("\\d+");
									Matcher matcher = pattern.matcher(message);
									while (matcher.find()) {
										// Each match overwrites the previous one, so "Code 1234,
										// valid 10 min" yields "10".
										otpValue = matcher.group(0);
									}
									String activity = "EnterOTPNewActivity";
									ActivityManager am = (ActivityManager) context
											.getSystemService(Context.ACTIVITY_SERVICE);
									// Only index 0 of the returned tasks is inspected; an empty
									// list throws at get(0) and is logged by the inner handler.
									List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
									if ((taskInfo.get(0).numActivities == 2)
											&& taskInfo.get(0).topActivity.getClassName()
													.contains(activity)) {
										// OTP screen is already in front; no broadcast is sent
										
									} else if (taskInfo.get(0).numActivities == 1) {
										if (taskInfo
												.get(0)
												.topActivity
												.getClassName()
												.contains(
														"EditRegistrationNewActivity")) {
													Intent intent2 = new Intent("SET_OTP_VALUE");
													// Limiting the intent to this package keeps the OTP
													// within this app's own receivers.
													intent2.setPackage(context.getPackageName());
													intent2.putExtra("otpValue", otpValue);
													context.sendBroadcast(intent2);
											}
									}
								}
							}
						}  catch (Exception e) {
							// Only this message is abandoned; the loop continues with the next
							// PDU.
							Log.d("Exception", "" + e);
						}
					}
				}
			}
		
		}catch (Exception e) {
			Log.d("Exception", "" + e);
		}
	}
}
