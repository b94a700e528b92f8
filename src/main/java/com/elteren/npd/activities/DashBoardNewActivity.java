/*
 * Runs the dashboard screen for a background service switch and an auto-sync-on-Wi-Fi switch, read
 * from shared preferences and shown as checkboxes with coloured on/off text. onCreate checks a
 * chain of gates: device language, a stored registration number and a stored validation code. If
 * any gate fails it shows an alert and returns early. Only past the gates does it broadcast to
 * receivers not yet marked done and attach click listeners. Each toggle writes the flipped
 * preference, re-broadcasts to receivers and restarts this activity so the screen re-reads state.
 * Between onResume and onPause it binds to the background service and holds it in bgService.
 */
package com.elteren.npd.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.asyncTasks.GetAllContactsAsyncTask;
import com.elteren.npd.asyncTasks.GetProfilesAsyncTask;
import com.elteren.npd.broadcasters.AccelerometerScheduleReceiverNew;
import com.elteren.npd.broadcasters.BGProcessServiceScheduleReceiverNew;
import com.elteren.npd.broadcasters.BatteryLevelReceiver;
import com.elteren.npd.broadcasters.WifiReceiver;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.UtilitiesNew;
import com.elteren.npd.optionsMenu.OptionsMenuPopUpNew;
import com.elteren.npd.properties.PropertiesNew;
import com.elteren.npd.service.BGProcessServiceNew;

import java.util.LinkedHashMap;

/**
 * One onClick handles every clickable view on the screen and in the custom action bar, dispatching
 * on the view id.
 */
public class DashBoardNewActivity extends Activity implements View.OnClickListener {

	private String TAG = getClass().getSimpleName();
	private ActionBar mActionBar = null;
	private LayoutInflater mInflater = null;
	private View mCustomView = null;
	private LinearLayout actionBarDashboardOptionsMenuLayout = null;
	private OptionsMenuPopUpNew optionsMenuPopUp = null;
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	/**
	 * Snapshot of the service preference taken once in onCreate; toggles write its inverse, and
	 * refresh_activity rebuilds the screen so the snapshot is re-read rather than updated in
	 * place.
	 */
	private boolean is_service_on = false;
	private boolean is_autoSync_on = false;
	/**
	 * Registration details passed as an extra to the edit screens and async tasks; onCreate
	 * requires the "pref_user_msisdn_full" entry to be non-null.
	 */
	LinkedHashMap<String, String> userDetailMap = null;
	private Button btn_name = null, btn_photo = null, btn_videoTone = null, btn_profiles = null, btn_status = null,
			btn_contacts = null;
	private LinearLayout DashboardServiceLayout = null;
	private CheckBox DashboardServiceCheckBox = null;
	private TextView DashboardServiceValueTextView = null;
	private LinearLayout DashboardAutoSyncLayout = null;
	private CheckBox DashboardAutoSyncCheckBox = null;
	private TextView DashboardAutoSyncValueTextView = null;
	/**
	 * Set by mConnection once the bind completes and reset to null on disconnect, so it is null
	 * before the first bind and after the service goes away.
	 */
	private BGProcessServiceNew bgService;
	/**
	 * True only when the launching intent carried a "startBGService" extra; onPause clears it, so
	 * the screen view is tracked only on the first resume after such a launch.
	 */
	private boolean startBGService = false;
	private int previousVersionCodeValue = 0;
	private String validateApp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "#### DashBoardNewActivity ####");
		setContentView(R.layout.activity_new_dashboard);

		// Done before any gate so the notification is cleared even when a gate below returns
		// early.
		clearOpenNotification();

		initializeActionBar();

		DashboardServiceLayout = (LinearLayout) findViewById(R.id.DashboardServiceLayout);

		DashboardServiceCheckBox = (CheckBox) findViewById(R.id.DashboardServiceCheckBox);
		DashboardServiceValueTextView = (TextView) findViewById(R.id.DashboardServiceValueTextView);
		DashboardAutoSyncLayout = (LinearLayout) findViewById(R.id.DashboardAutoSyncLayout);
		DashboardAutoSyncCheckBox = (CheckBox) findViewById(R.id.DashboardAutoSyncCheckBox);
		DashboardAutoSyncValueTextView = (TextView) findViewById(R.id.DashboardAutoSyncValueTextView);

		btn_name = (Button) findViewById(R.id.btn_name);
		btn_photo = (Button) findViewById(R.id.btn_photo);
		btn_videoTone = (Button) findViewById(R.id.btn_videoTone);
		btn_profiles = (Button) findViewById(R.id.btn_profiles);
		btn_status = (Button) findViewById(R.id.btn_status);
		btn_contacts = (Button) findViewById(R.id.btn_contacts);

		// A failure anywhere in this block is only logged, which can leave the screen drawn but
		// with no click listeners attached.
		try {
			// Returning here, or at any gate below, skips the listener setup at the end, so the
			// dashboard controls stay inert behind the exit alert.
			if (!generalOperations.isDeviceLanguageEnglish()) {
				generalOperations.ExitAppAlert(DashBoardNewActivity.this,
						getResources().getString(R.string.nonEnglishDevice));
				return;
			}

			is_service_on = generalOperations.getBooleanSharedPreferenceValue(getApplicationContext(),
					"pref_is_service_on");
			is_autoSync_on = generalOperations.getBooleanSharedPreferenceValue(getApplicationContext(),
					"pref_is_autoDownloadOnWifi_on");

			// Checkbox, label text and colour all follow the same flag: red with the OFF string
			// for false, green with the On string for true.
			DashboardServiceCheckBox.setChecked(is_service_on);
			DashboardServiceValueTextView.setText(is_service_on == false
					? getResources().getString(R.string.DashboardServiceOFF)
					: getResources().getString(R.string.DashboardServiceOn));
			DashboardServiceValueTextView.setTextColor(is_service_on == false
					? getResources().getColor(R.color.redColor) : getResources().getColor(R.color.greenColor));
			DashboardAutoSyncCheckBox.setChecked(is_autoSync_on);
			DashboardAutoSyncValueTextView.setText(is_autoSync_on == false
					? getResources().getString(R.string.DashboardAutoSyncOFF)
					: getResources().getString(R.string.DashboardAutoSyncOn));
			DashboardAutoSyncValueTextView.setTextColor(is_autoSync_on == false
					? getResources().getColor(R.color.redColor) : getResources().getColor(R.color.greenColor));

			userDetailMap = generalOperations.getUserRegistrationDetailPreferenceValue(getApplicationContext());
			// A missing full number means registration is incomplete; a null map itself would
			// throw here and fall to the outer catch.
			if (userDetailMap.get("pref_user_msisdn_full") == null) {
				generalOperations.ExitAppAlert(DashBoardNewActivity.this,
						getResources().getString(R.string.errorinAppValidation));
				return;
			}

			validateApp = generalOperations.getStringSharedPreferenceValue(getApplicationContext(),
					"pref_appValidCode");
			// Codes "3" and "2" both show the stored message and stop; they differ only in the
			// third alert argument (true for "3", false for "2"). Any other value, null or empty,
			// falls through to normal startup.
			if (validateApp != null && !"".equals(validateApp)
					&& "3".equals(validateApp)) {
				generalOperations.showGenericOrClearDataOrUpdateAppAlert(DashBoardNewActivity.this,
						generalOperations.getStringSharedPreferenceValue(getApplicationContext(),
								"pref_appValidMsg"),
						true, false, getResources().getColor(R.color.redColor));
				return;
			} else if (validateApp != null && !"".equals(validateApp)
					&& "2".equals(validateApp)) {
				generalOperations.showGenericOrClearDataOrUpdateAppAlert(DashBoardNewActivity.this,
						generalOperations.getStringSharedPreferenceValue(getApplicationContext(),
								"pref_appValidMsg"),
						false, false, getResources().getColor(R.color.redColor));
				return;
			}

			Bundle extras = getIntent().getExtras();
			// Any non-null value for the extra sets the flag; its content is not read.
			if (extras != null && extras.get("startBGService") != null) {
				this.startBGService = true;
			}

			// The scheduling receiver is poked only while the service preference is on and its
			// static executionDone flag is still false, so repeated visits do not reschedule it.
			if (is_service_on && !BGProcessServiceScheduleReceiverNew.executionDone) { // scheduling only if not already
																						// scheduled
				Intent i = new Intent(DashBoardNewActivity.this, BGProcessServiceScheduleReceiverNew.class);
				DashBoardNewActivity.this.sendBroadcast(i);
			}

			// These three receivers are broadcast whatever the service state, each in its own try
			// so one failure does not skip the others.
			if (!WifiReceiver.executionDone) { // scheduling only if not already scheduled
				try {
					Intent i = new Intent(DashBoardNewActivity.this, WifiReceiver.class);
					DashBoardNewActivity.this.sendBroadcast(i);
				} catch (Exception ex) {
					Log.d(TAG, "" + ex);
				}
			}

			if (!BatteryLevelReceiver.executionDone) { // scheduling only if not already scheduled
				try {
					Intent i = new Intent(DashBoardNewActivity.this, BatteryLevelReceiver.class);
					DashBoardNewActivity.this.sendBroadcast(i);
				} catch (Exception ex) {
					Log.d(TAG, "" + ex);
				}
			}

			if (!AccelerometerScheduleReceiverNew.executionDone) { // scheduling only if not already scheduled
				try {
					Intent i = new Intent(DashBoardNewActivity.this, AccelerometerScheduleReceiverNew.class);
					DashBoardNewActivity.this.sendBroadcast(i);
				} catch (Exception ex) {
					Log.d(TAG, "" + ex);
				}
			}

			previousVersionCodeValue = generalOperations.getIntSharedPreferenceValue(getApplicationContext(),
					"pref_appPreviousVersion");
			try {
				// Example: stored 5 and current version 7 clears the validation code; stored 7 and
				// current 7 keeps it; a stored value of 1 never clears it.
				if (previousVersionCodeValue != 1
						&& generalOperations.AppVersionCode(DashBoardNewActivity.this) > previousVersionCodeValue) {
					generalOperations.removeAppValidationCodeValue(DashBoardNewActivity.this);
				}
			} catch (Exception ex) {
				Log.d(TAG, "" + ex);
			}

			// Reached only after every gate passes; without these lines no control on the
			// dashboard responds.
			DashboardServiceLayout.setOnClickListener(this);
			DashboardAutoSyncLayout.setOnClickListener(this);
			btn_name.setOnClickListener(this);
			btn_contacts.setOnClickListener(this);
			btn_photo.setOnClickListener(this);
			btn_profiles.setOnClickListener(this);
			btn_status.setOnClickListener(this);
			btn_videoTone.setOnClickListener(this);

		} catch (Exception ex) {
			Log.d(TAG, "" + ex);
		}

	}

	/**
	 * Replaces the default home icon and title with a custom layout whose options-menu and share
	 * views both route to onClick. If getActionBar returns null the exception is logged and the
	 * default bar remains.
	 */
	private void initializeActionBar() {
		try {
			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);

			mInflater = LayoutInflater.from(this);
			mCustomView = mInflater.inflate(R.layout.actionbar_dashboard, null);

			actionBarDashboardOptionsMenuLayout = (LinearLayout) mCustomView
					.findViewById(R.id.actionBarDashboardOptionsMenuLayout);
			actionBarDashboardOptionsMenuLayout.setOnClickListener(this);

			LinearLayout imgShare = (LinearLayout) mCustomView.findViewById(R.id.linear_share_dashboard);
			imgShare.setOnClickListener(this);

			mActionBar.setCustomView(mCustomView);
			mActionBar.setDisplayShowCustomEnabled(true);
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "@@@@ ON RESUME@@@@@@@");
		super.onResume();

		try {
			Intent intent = new Intent(DashBoardNewActivity.this, BGProcessServiceNew.class);
			// Bound on every resume and unbound on every pause; BIND_AUTO_CREATE creates the
			// service if it is not running.
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

			if (startBGService) {
				Log.d(TAG, "##### startBGService ######");
				VyuCallApplication.getInstance().trackScreenView("DashBoard Screen");
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}

	}

	@Override
	protected void onPause() {
		Log.d(TAG, "@@@@ ON PAUSE@@@@@@@");
		super.onPause();
		try {
			// Unbinding a connection that was never bound throws; that case is logged here instead
			// of crashing the pause.
			unbindService(mConnection);
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
		startBGService = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "@@@@@ onDestroy");
		super.onDestroy();
	}

	/**
	 * Fields are dropped right after super.finish(), and the navigation handlers call finish() as
	 * their last step. Code that runs after finish() on this instance must not rely on these
	 * references, generalOperations included.
	 */
	@Override
	public void finish() {
		super.finish();
		mActionBar = null;
		mInflater = null;
		mCustomView = null;
		actionBarDashboardOptionsMenuLayout = null;
		optionsMenuPopUp = null;
		generalOperations = null;
		userDetailMap = null;
		btn_name = null;
		btn_photo = null;
		btn_videoTone = null;
		btn_profiles = null;
		btn_status = null;
		btn_contacts = null;
		DashboardServiceLayout = null;
		DashboardServiceCheckBox = null;
		DashboardServiceValueTextView = null;
		startBGService = false;
		validateApp = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear_share_dashboard:
			try {
				// Shares only through the hard-coded messaging package: plain text made of the
				// share string plus a store link built from this app's package name. Without that
				// package a toast asks the user to install it.
				if (UtilitiesNew.isAppInstalled("com.whatsapp", DashBoardNewActivity.this)) {
					Intent whatsappIntent = new Intent(android.content.Intent.ACTION_SEND);
					whatsappIntent.setType("text/plain");
					whatsappIntent.setPackage("com.whatsapp");
					whatsappIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.Share_text)
							+ "https://play.google.com/store/apps/details?id=" + getPackageName());
					try {
						startActivity(whatsappIntent);
					} catch (android.content.ActivityNotFoundException ex) {
						Log.d("exception>>>>>>", "" + ex);
					}
				} else {
					Toast.makeText(DashBoardNewActivity.this, "Please install Whatsapp to invite friends",
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Log.d("exception>>>>>>", "" + e);
			}
			break;

		case R.id.actionBarDashboardOptionsMenuLayout:
			try {

				// Always true in practice, because the finally block resets the field after every
				// tap; each tap builds a fresh popup.
				if (optionsMenuPopUp == null) {
					int[] location = new int[2];
					// getLocationOnScreen fills [x, y] of the view's top-left corner. For example,
					// a view at (980, 48) with height 112 passes point (980, 48) and 112 so the
					// popup can be placed relative to it.
					v.getLocationOnScreen(location);
					Point point = new Point();
					point.x = location[0];
					point.y = location[1];
					optionsMenuPopUp = new OptionsMenuPopUpNew();
					optionsMenuPopUp.showOptionsMenu(DashBoardNewActivity.this, point, v.getHeight());
				}

			} catch (Exception e) {
				Log.d(TAG, "" + e);
			} finally {
				optionsMenuPopUp = null;
			}

			break;
		case R.id.DashboardServiceLayout:
			try {
				// Writes the inverse of the snapshot. For example, a snapshot of true stores
				// false, and the tracked event value is the string "false".
				generalOperations.setBooleanSharedPreferenceValue(getApplicationContext(),
						"pref_is_service_on", !is_service_on);
				VyuCallApplication.getInstance().trackEvent("Service Switched",
						(!is_service_on) + "", "");
				// is_service_on still holds the old value here, so this branch runs when the
				// service is being switched off. It forces auto-sync off and re-broadcasts so the
				// Wi-Fi receiver sees the new preference.
				if (is_service_on) {
					generalOperations.setBooleanSharedPreferenceValue(getApplicationContext(),
							"pref_is_autoDownloadOnWifi_on", false);
					// Stop the receiver if autoSync is off
					try {
						Intent i = new Intent(DashBoardNewActivity.this, WifiReceiver.class);
						DashBoardNewActivity.this.sendBroadcast(i);
					} catch (Exception ex) {
						Log.d(TAG, "" + ex);
					}
				}

				// scheduling the receiver again
				try {
					// The battery and accelerometer receivers are re-broadcast on every toggle, in
					// either direction.
					Intent i = new Intent(DashBoardNewActivity.this, BatteryLevelReceiver.class);
					DashBoardNewActivity.this.sendBroadcast(i);
				} catch (Exception ex) {
					Log.d(TAG, "" + ex);
				}
				try {
					Intent i = new Intent(DashBoardNewActivity.this, AccelerometerScheduleReceiverNew.class);
					DashBoardNewActivity.this.sendBroadcast(i);
				} catch (Exception ex) {
					Log.d(TAG, "" + ex);
				}
				// Restarting is how the checkboxes and labels pick up the new preference; this
				// instance finishes inside refresh_activity.
				refresh_activity();
			} catch (Exception ex) {
				Log.d(TAG, "" + ex);
			}
			break;

		case R.id.DashboardAutoSyncLayout:
			try {
				// Auto-sync cannot change while the service is off; the alert offers to turn the
				// service on instead, and the return leaves onClick without a break.
				if (!is_service_on) {
					showServiceOffAlert();
					return;
				}
				// Same flip-the-snapshot pattern as the service switch, followed by a Wi-Fi
				// receiver broadcast so it reacts to the stored value.
				generalOperations.setBooleanSharedPreferenceValue(getApplicationContext(),
						"pref_is_autoDownloadOnWifi_on", !is_autoSync_on);
				VyuCallApplication.getInstance().trackEvent("Auto Sync on Wi-fi",
						(!is_autoSync_on) + "", "");
				try {
					Intent i = new Intent(DashBoardNewActivity.this, WifiReceiver.class);
					DashBoardNewActivity.this.sendBroadcast(i);
				} catch (Exception ex) {
					Log.d(TAG, "" + ex);
				}
				refresh_activity();
			} catch (Exception ex) {
				Log.d(TAG, "" + ex);
			}
			break;

		case R.id.btn_name:
			try {
				if (!is_service_on) {
					showServiceOffAlert();
					return;
				}

				// Navigation cases each hand the registration map to the next screen, then finish
				// the dashboard so it is not left on the back stack.
				Intent i = new Intent(getApplicationContext(), ShowRegistrationNewActivity.class);
				i.putExtra("userDetailMap", userDetailMap);

				startActivity(i);
				overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
				finish();
			} catch (Exception ex) {
				Log.d(TAG, "" + ex);
			}
			break;
		case R.id.btn_photo:
			try {
				if (!is_service_on) {
					showServiceOffAlert();
					return;
				}

				Intent i = new Intent(getApplicationContext(), EditProfilePhotoNewActivity.class);
				// The photo and video tone screens are told this is not first-time configuration
				// and that they were opened from the dashboard.
				i.putExtra("appConfigurationHappening", false);
				i.putExtra("userDetailMap", userDetailMap);
				i.putExtra("accessedFromDashBoard", true);
				startActivity(i);
				overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
				finish();
			} catch (Exception ex) {
				Log.d(TAG, "" + ex);
			}
			break;

		case R.id.btn_videoTone:
			try {
				if (!is_service_on) {
					showServiceOffAlert();
					return;
				}

				Intent i = new Intent(getApplicationContext(), EditVideoToneNewActivity.class);
				i.putExtra("appConfigurationHappening", false);
				i.putExtra("userDetailMap", userDetailMap);
				i.putExtra("accessedFromDashBoard", true);
				startActivity(i);
				overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
				finish();
			} catch (Exception ex) {
				Log.d(TAG, "" + ex);
			}
			break;
		case R.id.btn_profiles:
			try {
				if (!is_service_on) {
					showServiceOffAlert();
					return;
				}

				// Profiles and contacts start async tasks with this activity as context instead of
				// switching screens, so the dashboard stays open; the tasks get an empty parameter
				// array.
				new GetProfilesAsyncTask(DashBoardNewActivity.this, userDetailMap, true).execute(new String[0]);

			} catch (Exception ex) {
				Log.d(TAG, "" + ex);
			}
			break;
		case R.id.btn_status:
			try {
				if (!is_service_on) {
					showServiceOffAlert();
					return;
				}
				Intent i = new Intent(getApplicationContext(), ShowStatusNewActivity.class);
				i.putExtra("userDetailMap", userDetailMap);
				i.putExtra("accessedFromDashBoard", true);
				startActivity(i);
				overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
				finish();
			} catch (Exception ex) {
				Log.d(TAG, "" + ex);
			}
			break;

		case R.id.btn_contacts:
			try {
				if (!is_service_on) {
					showServiceOffAlert();
					return;
				}

				new GetAllContactsAsyncTask(DashBoardNewActivity.this, userDetailMap).execute(new String[0]);

			} catch (Exception ex) {
				Log.d(TAG, "" + ex);
			}
			break;
		}
	}

	/**
	 * Starts a new instance of this activity and finishes the current one, so onCreate reruns all
	 * gates, preference reads and receiver broadcasts; both transitions fade.
	 */
	public void refresh_activity() {
		Intent refresh = new Intent(this, DashBoardNewActivity.class);
		startActivity(refresh);
		overridePendingTransition(R.anim.open_activity_fade_in, R.anim.close_activity_fade_out);
		finish();
	}

	/**
	 * Shown whenever a feature needs the service while it is off. "Turn it ON" only stores the
	 * preference and refreshes; the restarted onCreate then broadcasts to the scheduling receiver
	 * if it is not yet done.
	 */
	private void showServiceOffAlert() {
		AlertDialog.Builder builder = null;
		try {
			builder = new AlertDialog.Builder(DashBoardNewActivity.this);
			View CustomView = getLayoutInflater().inflate(R.layout.dialog_new_custom, null);
			builder.setView(CustomView);
			TextView textMsgView = (TextView) CustomView.findViewById(R.id.dialog_custom_msg);
			textMsgView.setText("Service is OFF right now");
			textMsgView.setTextColor(getResources().getColor(R.color.redColor));
			builder.setCancelable(true);
			builder.setPositiveButton("Turn it ON", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						VyuCallApplication.getInstance().trackEvent("Service Switched",
								"true", "");
						generalOperations.setBooleanSharedPreferenceValue(getApplicationContext(),
								"pref_is_service_on", true);
						dialog.dismiss();
						refresh_activity();
					} catch (Exception e) {
						Log.d(TAG, "" + e);
					}
				}
			}).setNegativeButton("Keep it OFF", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).setInverseBackgroundForced(true);

			AlertDialog alert = builder.create();
			// Touches outside do not close the dialog, but the back key still cancels it because
			// setCancelable is true.
			alert.setCanceledOnTouchOutside(false);
			generalOperations.dimTheBackground(alert);
			alert.show();

			// Buttons exist only after show(), so styling follows it; the null checks cover a
			// dialog built without that button.
			Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			Button bn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);

			// The font asset is loaded on each call and applied to both buttons with a 19sp size
			// and the action bar colours.
			Typeface type = Typeface.createFromAsset(getAssets(), "fonts/new_Roboto-Medium.ttf");
			if (bp != null) {
				bp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
				bp.setBackgroundColor(getResources().getColor(R.color.actionBarBGColor));
				bp.setTextColor(getResources().getColor(R.color.actionBarTextColor));
				bp.setTypeface(type, Typeface.NORMAL);
			}
			if (bn != null) {
				bn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
				bn.setBackgroundColor(getResources().getColor(R.color.actionBarBGColor));
				bn.setTextColor(getResources().getColor(R.color.actionBarTextColor));
				bn.setTypeface(type, Typeface.NORMAL);
			}
		} catch (Exception ex) {
			Log.d(TAG, "" + ex);
		}

	}

	/**
	 * Expects the service's binder to be its MyBinder type and keeps the service instance it
	 * returns for as long as the connection lasts.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			BGProcessServiceNew.MyBinder my_binder = (BGProcessServiceNew.MyBinder) binder;
			bgService = my_binder.getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			bgService = null;
		}
	};

	/**
	 * Removes the notification posted under PropertiesNew.notification_id, if it is still
	 * showing. Cancelling an id with no notification does nothing.
	 */
	private void clearOpenNotification() {
		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(PropertiesNew.notification_id);
		} catch (Exception e) {
			// ignored: nothing to clear
		}
	}

}
