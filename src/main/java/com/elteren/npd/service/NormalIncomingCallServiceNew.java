/*
 * Shows a draggable caller-profile window over the screen during an incoming call, driven by
 * "startCall" and "stopCall" intents, and runs as a foreground service while it does so. startCall
 * builds and places the window, wakes the screen, fills in the name and number, then starts
 * GetCallerProfile. That task first shows any profile held in the local store, then asks the
 * server and writes the answer back. finish tears all of it down: wake lock, lookup task, service
 * and window. Instance fields are shared by startCall, the drag listener, the task's UI callbacks
 * and finish, and finish nulls them only after cancelling the task.
 */
package com.elteren.npd.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.broadcasters.PhoneCallStateBroadcasterNew;
import com.elteren.npd.connection.HttpConnection;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class NormalIncomingCallServiceNew extends Service {

	/**
	 * Set to true on a screen-off broadcast and to false on a screen-on broadcast by
	 * PowerButtonPressEventReceiver.
	 */
	private boolean ScreenOff;
	/**
	 * Returned from onBind, so bound clients can reach this instance through MyBinder.getService.
	 */
	private final IBinder mBinder = new MyBinder();

	private String TAG = getClass().getSimpleName();
	private TelephonyManager mTelephony = null;

	private GeneralOperationsNew op = null;
	private LinearLayout addtionalInfoTOPlayOut = null;
	private TextView AdditionalInfo = null, Display_name, Display_Number;
	private String DisplayName = null, phoneNumber = null;

	/**
	 * Holds the last non-null start intent; finish clears its extras and action and passes it to
	 * stopService, so finish relies on onStartCommand having set it.
	 */
	private Intent intentt = null;
	/**
	 * These flags let the window show over the keyguard without taking key focus, and let touches
	 * outside it fall through to the windows behind.
	 */
	private int flags_for_top_activity_background = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
			| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
			| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
			| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

	private String contact_id = null, correctedPhoneNumber = null;

	private Notification.Builder localBuilder = null;
	private LayoutInflater inflater = null;
	private View view1 = null;
	private WindowManager manager = null;
	private WindowManager.LayoutParams params = null;
	private NotificationManager localNotificationManager = null;
	private String appName = null;
	private Notification localNotification = null;
	/**
	 * The lookup currently running; startCall cancels it before starting a new one, and finish
	 * cancels it.
	 */
	private GetCallerProfile getCallerInfo = null;
	/**
	 * Screen-bright wake lock; every acquire in this file first releases the previous lock, so at
	 * most one is held at a time.
	 */
	private PowerManager.WakeLock wakeLock = null;

	private String imagePath = null;

	/**
	 * Table name used by the task's insert, update and query helpers; getUserInfoFromDataBase
	 * spells the same name inline.
	 */
	private String contacts_metadata_table = "contacts_metadata";
	private LinearLayout new_normal_whole = null;

	@Override
	public void onCreate() {
		Log.d(TAG, "Call to onCreate method");
		super.onCreate();
	}

	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "@@@@@ Call to onStartCommand method");
		// op is recreated on each command because finish sets it to null.
		op = new GeneralOperationsNew();
		// keep on checking what intent has arrived for service processing
		if (intent == null)
			return START_STICKY_COMPATIBILITY;

		// Stored before dispatch so that finish, reached from either branch, has an intent to
		// strip and stop.
		intentt = intent;

		final String action = intent.getAction();

		if ("startCall".equals(action)) {
			startCall(intent);

		} else if ("stopCall".equals(action)) {
			stopCall(intent);
		}
		// The system does not recreate the service after it is killed.
		return START_NOT_STICKY;
	}

	private void startCall(Intent intent) {
		Log.d(TAG, "!!!|!!!!!!!!startCall action");
		currentButtonId = -1;

		// phone_number is shown as given, contact_id selects the known-contact path, and
		// correctedPhoneNumber is the key for both the local lookups and the server request.
		phoneNumber = intent.getStringExtra("phone_number");
		contact_id = intent.getStringExtra("contact_id");
		correctedPhoneNumber = intent.getStringExtra("correctedPhoneNumber");

		try {
			imagePath = intent.getStringExtra("imagePath");
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}

		try {
			localBuilder = new Notification.Builder(NormalIncomingCallServiceNew.this);
			appName = getString(R.string.app_name);
			localBuilder.setContentTitle(appName).setContentText(appName);
			localNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			localNotification = localBuilder.getNotification();
			// The same id, 9999, is used for notify and startForeground, so only one notification
			// is shown; stopForeground(true) in onDestroy removes it.
			localNotificationManager.notify(9999, localNotification);
			startForeground(9999, localNotification);

			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			// A start while a popup is showing replaces it: the earlier window and its lookup go
			// first, so neither is left behind when view1 and getCallerInfo are overwritten.
			if (view1 != null && view1.getParent() != null) {
				manager.removeView(view1);
			}
			if (getCallerInfo != null) {
				getCallerInfo.cancel(true);
			}
			view1 = inflater.inflate(R.layout.activity_new_incoming_call, null);
			// manager is fetched only after the removal above, which therefore uses the manager
			// kept from the previous start.
			manager = (WindowManager) NormalIncomingCallServiceNew.this.getSystemService(WINDOW_SERVICE);

			ImageView image_over = (ImageView) view1.findViewById(R.id.image_over_video);
			image_over.setVisibility(View.VISIBLE);
			new_normal_whole = (LinearLayout) view1.findViewById(R.id.new_whole);
			
			addtionalInfoTOPlayOut = (LinearLayout) view1.findViewById(R.id.new_addtionalInfoTOPlayOut);
			
			// popup width: four fifths of the smaller screen dimension
			int widthLCD = getResources().getDisplayMetrics().widthPixels;
			// Integer division is used here; for example, a 1080 by 1920 screen gives 1080 - 216 =
			// 864 and 1920 - 384 = 1536, so the popup is 864 pixels wide.
			widthLCD = (widthLCD - widthLCD/5);
			int halfWidthLCD = getResources().getDisplayMetrics().heightPixels;
			halfWidthLCD = halfWidthLCD - halfWidthLCD/5;
			int whichPixelToPass = 0;
			if(widthLCD < halfWidthLCD){
				whichPixelToPass = widthLCD;
			}else{
				whichPixelToPass = halfWidthLCD;
			}
			
			// The height wraps the layout's content, and TYPE_SYSTEM_ERROR places the window above
			// ordinary application windows.
			params = new WindowManager.LayoutParams(whichPixelToPass, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, flags_for_top_activity_background, PixelFormat.TRANSLUCENT);
			
			// On the very first popup the flag is still false, so the window is centred and the
			// flag is saved. Every later popup opens at the last dragged position.
			boolean isPopupPositionSet = op.getBooleanSharedPreferenceValue(NormalIncomingCallServiceNew.this, "isPopupPositionSet");
			if(isPopupPositionSet){
				mCurrentX = op.getIntSharedPreferenceValue(NormalIncomingCallServiceNew.this, "xPosition");
				mCurrentY = op.getIntSharedPreferenceValue(NormalIncomingCallServiceNew.this, "yPosition");
				params.x = mCurrentX;
				params.y = mCurrentY;
			}else{
				op.setBooleanSharedPreferenceValue(NormalIncomingCallServiceNew.this, "isPopupPositionSet", true);
				params.gravity = Gravity.CENTER;
			}
			params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			// If addView throws, the outer catch calls finish and returns, so no lookup is
			// started.
			manager.addView(view1, params);
			
			// The drag keeps the finger's offset from the window position. For example, with the
			// window at x = 100 and the finger down at rawX 300, mDx is -200. Moving the finger to
			// rawX 350 then puts the window at x = 150. Each move also saves the position, so the
			// next popup opens there.
			touchWindow = new View.OnTouchListener()  {
				private float mDx;
				private float mDy;

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mDx = mCurrentX - event.getRawX();
						mDy = mCurrentY - event.getRawY();
						break;
					case MotionEvent.ACTION_MOVE:
						mCurrentX = (int) (event.getRawX() + mDx);
						mCurrentY = (int) (event.getRawY() + mDy);

						try{
							NormalIncomingCallServiceNew.this.params.x = mCurrentX;
							NormalIncomingCallServiceNew.this.params.y = mCurrentY;
							op.setIntSharedPreferenceValue(NormalIncomingCallServiceNew.this, "xPosition", mCurrentX);
							op.setIntSharedPreferenceValue(NormalIncomingCallServiceNew.this, "yPosition", mCurrentY);
							manager.updateViewLayout(view1, NormalIncomingCallServiceNew.this.params);

						} catch (Exception e) {
							Log.d(TAG, "" + e);

							if (NormalIncomingCallServiceNew.this.view1 != null) {
								manager.removeView(NormalIncomingCallServiceNew.this.view1);
							}
						}
						break;
					}

					// Returning true for every event keeps the MOVE events coming after DOWN.
					return true;
				}
			};
			new_normal_whole.setOnTouchListener(touchWindow);

			try {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

				// Releasing first means a repeated start does not leave the earlier lock held.
				if (wakeLock != null) {
					wakeLock.release();
					wakeLock = null;
				}
				// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time; there is no timeout,
				// so the lock is held until finish or the receiver releases it.
				this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
				this.wakeLock.acquire();
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}

			mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			addtionalInfoTOPlayOut = (LinearLayout) view1.findViewById(R.id.new_addtionalInfoTOPlayOut);
			AdditionalInfo = (TextView) view1.findViewById(R.id.new_AdditionalInfo);

			// The first element is the display name; null means no matching contact, and "Unknown"
			// is then shown.
			ArrayList<String> arr = op.FetchDisplayNameAndPhoto(phoneNumber, NormalIncomingCallServiceNew.this);
			Display_name = (TextView) view1.findViewById(R.id.new_ContactName);
			Display_Number = (TextView) view1.findViewById(R.id.new_IncomingNumber);

			DisplayName = arr.get(0);

			if (DisplayName == null) {
				Display_name.setText("Unknown");
			} else {
				Display_name.setText(DisplayName);
			}

			Display_Number.setText(phoneNumber);
			
			LinearLayout btnClose = (LinearLayout) view1.findViewById(R.id.close_video_incoming);
			// The close button is the only view that onClickListener handles; pressing it calls
			// finish.
			btnClose.setOnClickListener(onClickListener);

			
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				Animation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(500); //You can manage the blinking time with this parameter
				anim.setStartOffset(20);
				anim.setRepeatMode(Animation.REVERSE);
				anim.setRepeatCount(Animation.INFINITE);
			}

		} catch (Exception e) {
			Log.d(TAG, "" + e);
			// finish removes the window if addView had already succeeded, so a failure later in
			// setup does not leave a half-filled popup.
			finish();
			return;
		}

		try {
			getCallerInfo = new GetCallerProfile(NormalIncomingCallServiceNew.this, contact_id, correctedPhoneNumber);
			// THREAD_POOL_EXECUTOR lets the lookup run alongside other AsyncTasks instead of
			// queueing behind them on the default serial executor.
			getCallerInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
		}

	}

	/**
	 * onPreExecute runs on the UI thread and shows the stored profile, doInBackground queries the
	 * server and writes the result to the database, and onPostExecute sets the final text. The
	 * phases pass results through callerInfo, success and exception rather than through return
	 * values.
	 */
	class GetCallerProfile extends AsyncTask<String, String, String> {

		/**
		 * Set when the server gives no usable answer. onPostExecute then shows "no info" only if
		 * callerInfo holds no text.
		 */
		boolean exception = false;
		String res = null, callerInfo = null, success = null;
		NormalIncomingCallServiceNew service = null;
		String contact_id = null, correctedPhoneNumber = null;
		private DataBaseInitializerNew myDbHelper = null;
		GeneralOperationsNew generalOperations = new GeneralOperationsNew();
		/**
		 * Both flags are reported together in the analytics event in onPostExecute.
		 */
		boolean fetched_online = false, fetched = false;

		// The number is kept here: finish or a new start changes the service's field while this
		// task runs.
		GetCallerProfile(NormalIncomingCallServiceNew service, String contact_id, String correctedPhoneNumber) {
			this.service = service;
			this.contact_id = contact_id;
			this.correctedPhoneNumber = correctedPhoneNumber;
		}

		/**
		 * Shows the locally stored profile, if any, before the server lookup
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				AdditionalInfo.setVisibility(View.VISIBLE);
				// The database opened here is kept open for the writes in doInBackground and
				// closed in that method's finally block.
				myDbHelper = new DataBaseInitializerNew(service.getApplicationContext());
				myDbHelper.openDataBase();
				
				if (contact_id != null) {// Fetching IN database
					callerInfo = getUserInfoFromDataBase(service, myDbHelper, contact_id);
					if (callerInfo != null) {
						success = "1";
					}
				} else {// stored profile of an unknown number
					callerInfo = generalOperations.getUnknownNumberProfile(service, correctedPhoneNumber);
					if (callerInfo != null) {
						success = "1";
					}
				}

				if (!exception) {
					if ("1".equals(success)) {
						// When success is "1", the local text is shown in green before the server
						// has answered.
						if (!TextUtils.isEmpty(callerInfo)) {
							AdditionalInfo.setText(callerInfo);
							AdditionalInfo.setTextColor(getResources().getColor(R.color.greenColor));

						} else {
							AdditionalInfo.setText(getString(R.string.searching));

						}
					}
				}

			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
		}

		/**
		 * Fetches the caller profile from the server and stores it
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			try {

				Log.d(TAG, "@@@@@@@@ doInBackground Fetching Info from server");
				HttpConnection con = new HttpConnection();

				try {
					// The request is sent only for a result other than '0'. Otherwise exception
					// stays false and the outcome rests on the local result alone.
					if (generalOperations.is3GOrWifiOn(service) != '0') {

						Log.d(TAG, "Fetching Info from server");

						String URL = PropertiesNew.url_getCallerProfile;

						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						// Sends the device IMEI, the user's stored full msisdn, the app version,
						// the caller's number and the platform name.
						nameValuePairs.add(new BasicNameValuePair("imei", generalOperations.readIMEI(service)));
						nameValuePairs.add(new BasicNameValuePair("msisdn", generalOperations.getStringSharedPreferenceValue(service
								.getApplicationContext(), "pref_user_msisdn_full")));
						nameValuePairs.add(new BasicNameValuePair("version", generalOperations.AppVersion(service)));
						nameValuePairs.add(new BasicNameValuePair("contact_msisdn", correctedPhoneNumber));
						nameValuePairs.add(new BasicNameValuePair("mode", "ANDROID"));
						
						// The two calls differ only in the third argument, which is true when a
						// local profile was found.
						if (callerInfo != null)
							res = con.sendDataFast(URL, nameValuePairs, true, 0);

						else
							res = con.sendDataFast(URL, nameValuePairs, false, 0);

						Log.d(TAG, "profile : " + res);

						// exception occurred while fetching from server
						if (res == null && callerInfo == null) {
							exception = true;
						} else if (res != null) {
							JSONParser parser = new JSONParser();

							JSONObject jsonObject = (JSONObject) parser.parse(res);

							// The reply is expected to look like {"response": {"success": ...,
							// "profileMsg": ..., "profileId": ...}}. A missing key throws, and the
							// catch below then sets exception.
							jsonObject = (JSONObject) jsonObject.get("response");

							success = (String) jsonObject.get("success");
							// Trimming lets a padded value such as " 1" still match "1".
							success = success.trim();

							if ("1".equals(success)) {
								fetched_online = true;
								callerInfo = (String) jsonObject.get("profileMsg");
								// An unknown number's profile goes to the unknown-number store.
								// For a known contact, a profileId of "0" clears the stored
								// profile and any other id is saved with the message.
								if (contact_id == null)// Unknown number profile update
									generalOperations.storeUnknownNumberProfile(service, callerInfo, correctedPhoneNumber);
								else {// Known Number Profile updation
									if (((String) jsonObject.get("profileId")).equals("0")) {
										ContentValues contentValues = new ContentValues();
										if (contentValues != null)
											contentValues.clear();
										contentValues.putNull("profile_info_id");
										contentValues.putNull("profile_info_value");
										setNullValuesInSyncTable(service, myDbHelper, correctedPhoneNumber, contact_id, contentValues);
									} else
										insertOrUpdateProfileInfoOfContact(service, myDbHelper, correctedPhoneNumber, contact_id,
												callerInfo, (String) jsonObject.get("profileId"));
								}
							} else
								exception = true;
						}

					}
					Log.d(TAG, "111 @@@@@@@@ doInBackground Fetching Info from server");
				} catch (Exception e) {
					Log.d(TAG, "" + e);
					exception = true;
				}
			} finally {
				// The finally block runs whether or not a request was made, so the database opened
				// in onPreExecute is closed on every path.
				if (myDbHelper != null)
					myDbHelper.close();
				myDbHelper = null;
				contact_id = null;
				generalOperations = null;

				// A cancelled task drops its text so nothing from it is kept.
				if (isCancelled()) {
					callerInfo = null;
				}
			}

			// Results travel through fields, so the return value is always null.
			return null;
		}

		@Override
		protected void onCancelled(String result) {
			Log.d(TAG, "@@@@@@@@@ onCancelled Fetching Info from server ");

		}

		@Override
		protected void onPostExecute(String file_url) {

			Log.d(TAG, "@@@@@@@@@ onPostExecute Fetching Info from server ");
			// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task.
			if (!isCancelled()) {
				try {
					if (!exception) {
						// success "1" can come from the local store or from the server; either way
						// callerInfo is shown in green.
						if ("1".equals(success)) {
							fetched = true;
							AdditionalInfo.setText(callerInfo);
							AdditionalInfo.setTextColor(getResources().getColor(R.color.greenColor));
						} else {
							if (TextUtils.isEmpty(callerInfo)) {
								AdditionalInfo.setText(getString(R.string.noInfoFound));
								AdditionalInfo.setTextColor(getResources().getColor(R.color.redColor));
							}
						}
					} else {
						if (TextUtils.isEmpty(callerInfo)) {
							AdditionalInfo.setText(getString(R.string.noInfoFound));
							AdditionalInfo.setTextColor(getResources().getColor(R.color.redColor));
						}
					}
					// The label joins fetched and fetched_online. For example, "true__false" means
					// a stored profile was shown but no server profile was received.
					VyuCallApplication.getInstance().trackEvent("Normal Incoming Call with profile displayed and fetched online",
							"" + fetched + "__" + fetched_online, "");
				} catch (Exception e) {
					Log.d(TAG, "" + e);

					if (TextUtils.isEmpty(callerInfo)) {
						AdditionalInfo.setText(getString(R.string.noInfoFound));
						AdditionalInfo.setTextColor(getResources().getColor(R.color.redColor));
					}

				} finally {
					if (myDbHelper != null)
						myDbHelper.close();
					myDbHelper = null;
					contact_id = null;
					generalOperations = null;
					// callerInfo is cleared once it has been displayed.
					callerInfo = null;
				}
			}
		}

		/**
		 * Inserts or updates the row keyed by msisdn. A new row gets a null contact_id along with
		 * the profile id and message.
		 */
		private void insertOrUpdateProfileInfoOfContact(Context context, DataBaseInitializerNew myDbHelper, String contact_msisdn,
				String contact_msisdn_id, String profile_msg, String profile_id) throws Exception {

			ContentValues initialValues = new ContentValues();
			boolean isContactAvailableInTable;
			String[] contact_details = new String[] { contact_msisdn };
			try {
				try {
					isContactAvailableInTable = isContactAvailable(context, myDbHelper, contact_msisdn, contact_msisdn_id);

					// New entry to contact table
					if (!isContactAvailableInTable) {
						initialValues.put("msisdn", contact_msisdn);
						initialValues.putNull("contact_id");
						initialValues.put("profile_info_id", profile_id);
						initialValues.put("profile_info_value", profile_msg);
						myDbHelper.getMyDataBase().insert(contacts_metadata_table, null, initialValues);
					} else
					// Update to contact table
					{
						initialValues.put("profile_info_id", profile_id);
						initialValues.put("profile_info_value", profile_msg);
						myDbHelper.getMyDataBase().update(contacts_metadata_table, initialValues, "msisdn=?", contact_details);
					}
				} catch (Exception e) {
					// Any failure reaches the catch in doInBackground and sets exception.
					// onPostExecute then leaves the text unchanged, because callerInfo is
					// non-empty.
					throw e;
				}
			} catch (Throwable e) {
				throw e;
			}

		}

		/**
		 * Follows the same insert-or-update pattern as insertOrUpdateProfileInfoOfContact, but
		 * writes the values it is given; on insert, msisdn and a null contact_id are added to
		 * them.
		 */
		private void setNullValuesInSyncTable(Context context, DataBaseInitializerNew myDbHelper, String contact_msisdn,
				String contact_msisdn_id, ContentValues initialValues) throws Exception {
			// writes the given (cleared) profile values for the msisdn
			long doneInsert = 0;
			int doneUpdate = 0;
			boolean isContactAvailableInTable;
			try {
				isContactAvailableInTable = isContactAvailable(context, myDbHelper, contact_msisdn, contact_msisdn_id);

				// New entry to contact table
				if (!isContactAvailableInTable) {
					initialValues.put("msisdn", contact_msisdn);
					initialValues.putNull("contact_id");
					// insert returns the new row id or -1 on error, and update returns the number
					// of rows changed; both results are only logged.
					doneInsert = myDbHelper.getMyDataBase().insert(contacts_metadata_table, null, initialValues);
					Log.d(TAG, "&&&&& setNullValuesInSyncTable doneInsert " + doneInsert + " --- " + contact_msisdn);
				} else
				// Update to contact table
				{
					doneUpdate = myDbHelper.getMyDataBase().update(contacts_metadata_table, initialValues, "msisdn=?",
							new String[] { contact_msisdn });
					Log.d(TAG, "&&&&& setNullValuesInSyncTable doneUpdate " + doneUpdate + " --- " + contact_msisdn);
				}
			} catch (Exception e) {
				throw e;
			}

		}

		// Checks whether the msisdn already has a row in the contacts metadata table
		private boolean isContactAvailable(Context context, DataBaseInitializerNew myDbHelper, String contact_msisdn,
				String contact_msisdn_id) {
			Cursor cu = null;

			int cursorCount = -1;
			String[] ids = { "msisdn" };

			String[] contact_details = new String[] { contact_msisdn };

			try {
				// Only the msisdn column is read; any row count above zero means the number
				// already has a row.
				cu = myDbHelper.getMyDataBase().query(contacts_metadata_table, ids, "msisdn=?", contact_details, null, null, null);

				cursorCount = cu.getCount();

				if (cursorCount == 0)
					return false;
				else
					return true;
			} catch (Exception e) {
				Log.d(TAG, "" + e);
				// A failed query reports the number as absent, so the caller inserts a new row.
				return false;
			} finally {
				if (cu != null && !cu.isClosed())
					cu.close();
			}

		}

		private String getUserInfoFromDataBase(Context context, DataBaseInitializerNew myDbHelper, String contact_id) {

			Cursor cu = null;
			String[] ids = { "profile_info_value" };

			// The lookup uses the task's correctedPhoneNumber, not the contact_id parameter. Only
			// the first row is read.
			try {
				cu = myDbHelper.getMyDataBase().query("contacts_metadata", ids,
						"msisdn=? and  profile_info_value is NOT NULL and profile_info_value !='' ",
						new String[] { correctedPhoneNumber }, null, null, null);

				if (cu.getCount() == 0) {
					Log.d(TAG, "@@@ getUserInfoFromDataBase Empty");
					return null;
				} else {
					Log.d(TAG, "@@@@ getUserInfoFromDataBase NON-Empty");
					if (cu.moveToNext()) {
						// The query already excludes null and empty values; this check also treats
						// whitespace-only text as no profile.
						if (cu.getString(0) != null && !"".equals(cu.getString(0).trim())) {
							Log.d(TAG, "getUserInfoFromDataBase NON-Empty @@@ " + cu.getString(0));
							return cu.getString(0);
						} else
							return null;
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			} finally {
				if (cu != null && !cu.isClosed())
					cu.close();
			}
			return null;
		}

	}

	/**
	 * Window position in pixels, shared by startCall and the drag listener and saved as xPosition
	 * and yPosition.
	 */
	int mCurrentX = 0;
	int mCurrentY = 0;
	private View.OnTouchListener touchWindow;
	
	private int currentButtonId;

	/**
	 * The intent's extras are ignored here; any stop request closes the popup.
	 */
	private void stopCall(Intent intent) {
		Log.d(TAG, "!!!!!!!!!!!stopCall action");
		finish();
	}

	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	/**
	 * On screen off it takes a new waking bright lock, which turns the screen back on; on screen
	 * on it only clears ScreenOff.
	 */
	public class PowerButtonPressEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				// A broadcast without an action throws here, and the catch logs it.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					ScreenOff = true;

					Log.d(TAG, "@@@@AAA screen turned OFF");
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

					if (wakeLock != null) {
						wakeLock.release();
						wakeLock = null;
					}
					wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
					wakeLock.acquire();
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					ScreenOff = false;
				}
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
		}

	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy is called");

		try {
			// The true argument also removes the notification posted with id 9999.
			stopForeground(true);
		} catch (Exception e) {
			Log.d(TAG, "@@@@ stopForeground");
		}
		super.onDestroy();
	}

	public class MyBinder extends Binder {
		public NormalIncomingCallServiceNew getService() {
			return NormalIncomingCallServiceNew.this;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "!!!!!! onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * getCallerInfo is cancelled before AdditionalInfo is cleared. A cancelled task does not run
	 * onPostExecute, so it never writes to the cleared view.
	 */
	public void finish() {
		Log.d(TAG, "Finish is being called ");
		intentt.removeExtra("phone_number");
		intentt.removeExtra("correctedPhoneNumber");
		intentt.removeExtra("contact_id");
		intentt.setAction("");
		// Resets the broadcaster's static lollipopAlreadyRinging flag to false when the popup
		// closes.
		PhoneCallStateBroadcasterNew.lollipopAlreadyRinging = false;

		try {
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}

		mTelephony = null;
		op = null;
		Display_name = null;
		Display_Number = null;

		DisplayName = null;
		phoneNumber = null;
		contact_id = null;
		correctedPhoneNumber = null;
		try {
			if (getCallerInfo != null && !getCallerInfo.isCancelled())
				getCallerInfo.cancel(true);
			getCallerInfo = null;
		} catch (Exception e) {
		}

		// stopService ends this service; onDestroy then drops foreground state and its
		// notification.
		stopService(intentt);
		// The overlay must be removed before manager is cleared; otherwise the window stays on
		// screen. A view whose adding failed has no parent and is not removed.
		if (view1 != null && view1.getParent() != null) {
			manager.removeView(view1);
		}

		manager = null;
		localBuilder = null;
		inflater = null;
		view1 = null;
		params = null;
		localNotificationManager = null;
		appName = null;
		localNotification = null;

		AdditionalInfo = null;
		addtionalInfoTOPlayOut = null;

		imagePath = null;
		new_normal_whole= null;
		
		Log.d(TAG, "Finish finished");
	}

	/**
	 * Dispatches on the clicked view's id; any view other than the close button is ignored.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.close_video_incoming:
				finish();
				break;

			default:
				break;
			}
		}
	};


	/**
	 * Sends a headset-hook key-up as an ordered media-button broadcast, which only receivers
	 * holding CALL_PRIVILEGED get, then closes the popup.
	 */
	private void acceptCall(Context context) {

		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		try {
			context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");

		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
		finish();
	}



}
