/*
 * Shows the user's status: the stored status text with its remaining time, or a message when the
 * feature is off or no status is stored, plus a checkbox reflecting the "pref_is_status_on"
 * preference. onCreate reads two boolean preferences, opens the database only long enough to load
 * the status list, then closes it in a finally block. When opened from the dashboard with the
 * connectivity check not returning '0', it also starts a background update check. Every action
 * that leaves or changes state (help, edit, toggle) first cancels that check through
 * cancelAsyncTask; finish does the same and clears the static activity_running flag.
 */
package com.elteren.npd.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.asyncTasks.CheckOwnUpdateFromServerAsyncTask;
import com.elteren.npd.asyncTasks.DisableOrEnableStatusAsyncTask;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.StatusOperationsNew;

import java.util.ArrayList;
import java.util.HashMap;

public class ShowStatusNewActivity extends Activity implements View.OnClickListener {

	private String TAG = getClass().getSimpleName();

	/**
	 * Public static flag, set true in onCreate and false in finish and cancelAsyncTask.
	 */
	public static boolean activity_running = false;
	// Field for action bar
	private ActionBar mActionBar = null;
	private LayoutInflater mInflater = null;
	private View mCustomView = null;
	private TextView UserStatusTextView2 = null;
	private TextView UserStatusDurationTextView2 = null;
	private LinearLayout actionBarStatusHelpLayout = null;
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	private HashMap<String, String> userDetailMap = null;
	private LinearLayout EditStatusLayout = null;
	private LinearLayout enableOrDisableStatuslayout = null;
	private CheckBox enableOrDisableStatusCheckBox = null;
	private boolean is_status_on = false;
	private boolean is_default_status_feature_on = false;
	/**
	 * Status row from the database: index 0 is the status id, 1 the text shown, and 3 the end time
	 * read as epoch milliseconds.
	 */
	private ArrayList<String> statusDetailList = null;
	DataBaseInitializerNew myDbHelper = null;
	private StatusOperationsNew statusOperationsNew = new StatusOperationsNew();
	private String status_id = null;
	private TextView UserStatusDurationTextView1 = null;
	private View UserStatusDurationTextView1_separator = null;
	/**
	 * Read from the optional "accessedFromDashBoard" extra; it decides whether the background
	 * update check is started.
	 */
	private boolean accessedFromDashBoard = false;
	private CheckOwnUpdateFromServerAsyncTask checkOwnUpdateFromServerAsyncTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "#### ShowStatusNewActivity started");
		setContentView(R.layout.activity_new_user_status_detail);
		activity_running = true;
		UserStatusTextView2 = (TextView) findViewById(R.id.UserStatusTextView2);
		UserStatusDurationTextView2 = (TextView) findViewById(R.id.UserStatusDurationTextView2);
		UserStatusDurationTextView1 = (TextView) findViewById(R.id.UserStatusDurationTextView1);
		UserStatusDurationTextView1_separator = findViewById(R.id.UserStatusDurationTextView1_separator);
		enableOrDisableStatuslayout = (LinearLayout) findViewById(R.id.enableOrDisableStatuslayout);
		EditStatusLayout = (LinearLayout) findViewById(R.id.EditStatusLayout);
		enableOrDisableStatusCheckBox = (CheckBox) findViewById(R.id.enableOrDisableStatusCheckBox);
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				userDetailMap = (HashMap<String, String>) extras.get("userDetailMap");
				// Checked for null first because a missing extra cannot be cast and unboxed to
				// boolean.
				if (extras.get("accessedFromDashBoard") != null) {
					accessedFromDashBoard = (Boolean) extras.get("accessedFromDashBoard");
				}
				is_status_on = generalOperations.getBooleanSharedPreferenceValue(getApplicationContext(),
						"pref_is_status_on");
				is_default_status_feature_on = generalOperations.getBooleanSharedPreferenceValue(
						getApplicationContext(), "pref_is_default_status_feature_on");
				// open db
				myDbHelper = new DataBaseInitializerNew(getApplicationContext());
				// The helper is used only for the single getUserStatus call; the finally block
				// below closes it.
				myDbHelper.openDataBase();
				// get status

				statusDetailList = statusOperationsNew.getUserStatus(myDbHelper);

				// display the stored status

				enableOrDisableStatusCheckBox.setChecked(is_status_on);
				// stored status is off or not
				if (!is_status_on) {
					UserStatusTextView2.setText("Status feature is disabled right now ...");
					UserStatusTextView2.setTextColor(getResources().getColor(R.color.redColor));
					UserStatusDurationTextView2.setVisibility(View.GONE);
					UserStatusDurationTextView1.setVisibility(View.GONE);
					UserStatusDurationTextView1_separator.setVisibility(View.GONE);
				}
				// stored status is available or not
				else if (statusDetailList != null) {
					status_id = statusDetailList.get(0);
					UserStatusTextView2.setText(statusDetailList.get(1));
					UserStatusTextView2.setTextColor(getResources().getColor(R.color.greenColor));
					displayTheStatusDuration();
				}
				// is default status feature is on or not
				else if (is_default_status_feature_on && statusDetailList == null) {
					UserStatusTextView2.setText("Online");
					UserStatusTextView2.setTextColor(getResources().getColor(R.color.greenColor));
					UserStatusDurationTextView2.setVisibility(View.GONE);
					UserStatusDurationTextView1.setVisibility(View.GONE);
					UserStatusDurationTextView1_separator.setVisibility(View.GONE);
				} else if (!is_default_status_feature_on && statusDetailList == null) {
					UserStatusTextView2.setText("No status found ...");
					UserStatusTextView2.setTextColor(getResources().getColor(R.color.redColor));
					UserStatusDurationTextView2.setVisibility(View.GONE);
					UserStatusDurationTextView1.setVisibility(View.GONE);
					UserStatusDurationTextView1_separator.setVisibility(View.GONE);
				}

				initializeActionBar();
				// on click
				enableOrDisableStatuslayout.setOnClickListener(this);
				EditStatusLayout.setOnClickListener(this);
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		} finally {
			// close db and null the reference
			try {
				// Runs whether or not loading failed, so the database is never left open by
				// onCreate.
				if (myDbHelper != null) {
					myDbHelper.close();
				}
				myDbHelper = null;
			} catch (Exception e) {
				// DO NOTHING
			}
			// sure that mobile data is on or wifi is on
			try {
				// Runs from finally, so the check starts even if loading the status threw.
				// THREAD_POOL_EXECUTOR lets it run in parallel with other AsyncTasks instead of on
				// the serial default executor.
				if (accessedFromDashBoard && generalOperations.isMobileDataOrWifiOn(this) != '0') {
					checkOwnUpdateFromServerAsyncTask = new CheckOwnUpdateFromServerAsyncTask(this, false,
							userDetailMap, this, (byte) 2);
					checkOwnUpdateFromServerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] {});
				}
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}

		}
	}

	private void initializeActionBar() {
		try {
			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);
			mInflater = LayoutInflater.from(this);
			mCustomView = mInflater.inflate(R.layout.actionbar_status, null);
			actionBarStatusHelpLayout = (LinearLayout) mCustomView.findViewById(R.id.actionBarStatusHelpLayout);
			actionBarStatusHelpLayout.setOnClickListener(this);
			mActionBar.setCustomView(mCustomView);
			mActionBar.setDisplayShowCustomEnabled(true);
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "#### ON RESUME");
		super.onResume();
		VyuCallApplication.getInstance().trackScreenView("Status detail Screen");

	}

	@Override
	protected void onPause() {
		Log.d(TAG, "#### ON PAUSE####");
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "##### onDestroy");
		super.onDestroy();
	}

	/**
	 * Closes the database again in case it is still open, cancels the update check, then resets
	 * fields; every path away from this screen except help goes through here.
	 */
	public void finish() {
		super.finish();
		try {
			if (myDbHelper != null) {
				myDbHelper.close();
			}
			myDbHelper = null;
		} catch (Exception e) {
			// DO NOTHING
		}
		cancelAsyncTask();
		activity_running = false;
		mActionBar = null;
		mInflater = null;
		mCustomView = null;
		actionBarStatusHelpLayout = null;
		generalOperations = null;
		userDetailMap = null;
		EditStatusLayout = null;
		enableOrDisableStatuslayout = null;
		enableOrDisableStatusCheckBox = null;
		is_status_on = false;
		is_default_status_feature_on = false;
		statusDetailList = null;
		myDbHelper = null;
		statusOperationsNew = null;
		status_id = null;
		UserStatusTextView2 = null;
		UserStatusDurationTextView2 = null;
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "#### back key pressed");
		try {
			// Starts the dashboard explicitly and finishes, replacing the default back behaviour.
			Intent intent1 = new Intent(getApplicationContext(), DashBoardNewActivity.class);
			startActivity(intent1);
			overridePendingTransition(R.anim.open_activity_left_2_right, R.anim.close_activity_fade_out);
			finish();
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}

	/**
	 * Cancels only a task that is RUNNING; a PENDING or FINISHED task is left alone.
	 * activity_running is cleared whenever a task reference exists, and accessedFromDashBoard is
	 * reset so the check is not treated as pending again.
	 */
	void cancelAsyncTask() {
		try {
			if (checkOwnUpdateFromServerAsyncTask != null) {
				activity_running = false;
				if (!checkOwnUpdateFromServerAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)
						&& !checkOwnUpdateFromServerAsyncTask.getStatus().equals(AsyncTask.Status.PENDING)) {
					checkOwnUpdateFromServerAsyncTask.cancel(true);
				}
			}
			checkOwnUpdateFromServerAsyncTask = null;
			accessedFromDashBoard = false;
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionBarStatusHelpLayout:
			try {
				Intent i = new Intent(getApplicationContext(), WebViewNewActivity.class);
				i.putExtra("header", "Status Help");
				i.putExtra("url", "file:///android_asset/htmls/status_help.html");
				// Cancels the update check before opening help, but this screen is not finished,
				// so help returns here.
				i.putExtra("callingActivity", 7006);
				cancelAsyncTask();
				startActivity(i);
				overridePendingTransition(R.anim.open_activity_slide_down, R.anim.close_activity_fade_out);
			} catch (Exception e) {
				// DO NOTHING
			}
			break;
		case R.id.EditStatusLayout:
			try {
				// With the feature off, shows an alert and stays here instead of opening the
				// editor.
				if (!is_status_on) {
					generalOperations.showAlertWithoutButtons(ShowStatusNewActivity.this,
							"Status feature is disabled right now ...");
				} else {
					Intent i = new Intent(getApplicationContext(), EditStatusNewActivity.class);
					i.putExtra("appConfigurationHappening", false);
					i.putExtra("userDetailMap", userDetailMap);
					// Passes the loaded status row, which may be null when none is stored.
					i.putExtra("statusDetailList", statusDetailList);
					cancelAsyncTask();
					startActivity(i);
					overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
					finish();
				}
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
			break;
		case R.id.enableOrDisableStatuslayout:
			try {
				// Requests the opposite of the checkbox's current state: checked sends false,
				// unchecked sends true.
				disableStatusMethod(enableOrDisableStatusCheckBox.isChecked() ? false : true, userDetailMap, status_id);
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
			break;
		}

	}

	/**
	 * When the connectivity check returns '0', only the mobileDataNotActive alert is shown.
	 * Otherwise the update check is cancelled first so it does not run alongside the toggle, and
	 * the toggle task runs through execute() on the default executor.
	 */
	private void disableStatusMethod(boolean value, HashMap<String, String> userDetailMap, String status_id) {
		if (generalOperations.isMobileDataOrWifiOn(ShowStatusNewActivity.this) == '0') {
			generalOperations.showGenericOrClearDataOrUpdateAppAlert(ShowStatusNewActivity.this, getResources()
					.getString(R.string.mobileDataNotActive), false, true, getResources().getColor(R.color.redColor));
		} else {
			cancelAsyncTask();
			DisableOrEnableStatusAsyncTask disableOrEnableStatusAsyncTask = new DisableOrEnableStatusAsyncTask(
					ShowStatusNewActivity.this, value, userDetailMap);
			disableOrEnableStatusAsyncTask.execute();
		}
	}

	private void displayTheStatusDuration() {
		try {
			// Remaining time is the stored end time minus now, in milliseconds; a past end time
			// gives a negative value.
			long duration_left_in_milliseconds = Long.parseLong(statusDetailList.get(3)) - System.currentTimeMillis();
			String fullMsg = null;
			// Minutes are the remainder within the hour, hours are whole hours. Example: 9,000,000
			// ms left gives 150 total minutes, so minute = 30 and hour = 2, which picks
			// durationLeft3.
			long minute = ((duration_left_in_milliseconds / (1000 * 60)) % 60);
			long hour = (duration_left_in_milliseconds / (1000 * 60 * 60));
			// The four branches cover every combination of hour and minute against 1, so fullMsg
			// is always set; negative values fall into the first branch.
			if (hour <= 1 && minute <= 1) {
				fullMsg = getResources().getString(R.string.durationLeft);
			} else if (hour <= 1 && minute > 1) {
				fullMsg = getResources().getString(R.string.durationLeft1);
			} else if (hour > 1 && minute <= 1) {
				fullMsg = getResources().getString(R.string.durationLeft2);
			} else if (hour > 1 && minute > 1) {
				fullMsg = getResources().getString(R.string.durationLeft3);
			}
			// Both hour and minute are always passed; a chosen string that uses fewer placeholders
			// leaves the extra arguments unused by String.format.
			fullMsg = String.format(fullMsg, hour, minute);
			UserStatusDurationTextView2.setText(fullMsg);
			UserStatusDurationTextView2.setTextColor(getResources().getColor(R.color.greenColor));
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}
}
