/*
 * Shows the user's registered name, country code and number, all taken from the HashMap passed in
 * the "userDetailMap" intent extra. onCreate fills the three text views, wires the two change rows
 * and builds a custom action bar whose help area opens a web view on a bundled HTML page. Tapping
 * a change row forwards the same map to an edit screen and finishes this one. Back opens the
 * dashboard explicitly and finishes, instead of using the default back behaviour.
 */
package com.elteren.npd.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;

import java.util.HashMap;

public class ShowRegistrationNewActivity extends Activity implements View.OnClickListener {

	private String TAG = getClass().getSimpleName();

	// Field for action bar
	private ActionBar mActionBar = null;
	private LayoutInflater mInflater = null;
	private View mCustomView = null;
	private TextView NameRegisteredTextView1 = null;
	private TextView CountryCodeRegisteredTextView1 = null;
	private TextView NumberRegisteredTextView1 = null;
	private LinearLayout actionBarRegisteredNumberHelpLayout = null;
	private String countryCodeValue = null;
	private String nameValue = null;
	private String numberValue = null;
	/**
	 * Received map, forwarded unchanged to the edit screens so they start from the values shown
	 * here.
	 */
	private HashMap<String, String> userDetailMap = null;
	private LinearLayout ChangeNameLayout1 = null;
	private LinearLayout ChangeNumberLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "#### ShowRegistrationNewActivity started");
		setContentView(R.layout.activity_new_registered);
		NameRegisteredTextView1 = (TextView) findViewById(R.id.NameRegisteredTextView1);
		CountryCodeRegisteredTextView1 = (TextView) findViewById(R.id.CountryCodeRegisteredTextView1);
		NumberRegisteredTextView1 = (TextView) findViewById(R.id.NumberRegisteredTextView1);
		ChangeNameLayout1 = (LinearLayout) findViewById(R.id.ChangeNameLayout1);
		ChangeNumberLayout = (LinearLayout) findViewById(R.id.ChangeNumberLayout);
		try {
			Bundle extras = getIntent().getExtras();
			// Without extras the text views stay empty and no click listeners or custom action bar
			// are set. Any exception here, such as a missing map making get throw, is only logged.
			if (extras != null) {
				// The map keys read below are "pref_user_name", "pref_user_msisdn_value" and
				// "pref_user_country_code"; a missing key yields null, which setText accepts.
				userDetailMap = (HashMap<String, String>) extras.get("userDetailMap");
				nameValue = userDetailMap.get("pref_user_name");
				numberValue = userDetailMap.get("pref_user_msisdn_value");
				countryCodeValue = userDetailMap.get("pref_user_country_code");
				NameRegisteredTextView1.setText(nameValue);
				CountryCodeRegisteredTextView1.setText(countryCodeValue);
				NumberRegisteredTextView1.setText(numberValue);
				ChangeNameLayout1.setOnClickListener(this);
				ChangeNumberLayout.setOnClickListener(this);
				initializeActionBar();
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}

	private void initializeActionBar() {
		try {
			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);
			mInflater = LayoutInflater.from(this);
			// Inflated with no parent; setCustomView attaches it to the action bar, and the help
			// layout must be looked up in this view, not the activity layout.
			mCustomView = mInflater.inflate(R.layout.actionbar_registered_number, null);
			actionBarRegisteredNumberHelpLayout = (LinearLayout) mCustomView
					.findViewById(R.id.actionBarRegisteredNumberHelpLayout);
			actionBarRegisteredNumberHelpLayout.setOnClickListener(this);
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
		// ga
		VyuCallApplication.getInstance().trackScreenView("Registration detail Screen");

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
	 * Calls super.finish first, then drops view and data references. Back and both change rows
	 * reach here; the help row does not.
	 */
	public void finish() {
		super.finish();
		mActionBar = null;
		mInflater = null;
		mCustomView = null;
		actionBarRegisteredNumberHelpLayout = null;
		NameRegisteredTextView1 = null;
		CountryCodeRegisteredTextView1 = null;
		NumberRegisteredTextView1 = null;
		actionBarRegisteredNumberHelpLayout = null;
		countryCodeValue = null;
		nameValue = null;
		numberValue = null;
		userDetailMap = null;
		ChangeNameLayout1 = null;
		ChangeNumberLayout = null;
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "#### back key pressed");
		try {
			// Starts the dashboard and finishes this screen rather than popping the back stack.
			Intent intent1 = new Intent(getApplicationContext(), DashBoardNewActivity.class);
			startActivity(intent1);
			overridePendingTransition(R.anim.open_activity_left_2_right, R.anim.close_activity_fade_out);
			finish();
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionBarRegisteredNumberHelpLayout:
			try {
				// Help leaves this screen running, unlike the change rows below, and passes the
				// header, asset URL and the 7002 "callingActivity" value as extras.
				Intent i = new Intent(getApplicationContext(), WebViewNewActivity.class);
				i.putExtra("header", "Registration Help");
				i.putExtra("url", "file:///android_asset/htmls/registration_help.html");
				i.putExtra("callingActivity", 7002);
				startActivity(i);
				overridePendingTransition(R.anim.open_activity_slide_down, R.anim.close_activity_fade_out);
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
			break;

		case R.id.ChangeNameLayout1:
			try {
				Intent i = new Intent(getApplicationContext(), EditNameNewActivity.class);
				// Finishing right after starting the edit screen keeps this screen off the back
				// stack.
				i.putExtra("userDetailMap", userDetailMap);
				startActivity(i);
				overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
				finish();
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
			break;

		case R.id.ChangeNumberLayout:
			try {
				Intent i = new Intent(getApplicationContext(), EditRegistrationNewActivity.class);
				// Passed as false so the edit screen gets the flag explicitly for this entry path.
				i.putExtra("appConfigurationHappening", false);
				i.putExtra("userDetailMap", userDetailMap);
				startActivity(i);
				overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
				finish();
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
			break;
		}

	}

}
