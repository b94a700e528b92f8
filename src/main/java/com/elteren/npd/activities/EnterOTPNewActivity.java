/*
 * Collects a one-time password typed by the user and starts its validation or a request for a new
 * one. A code waiting in the "otpValue" shared preference is prefilled and then cleared, so it is
 * offered only once. The name, country code, number and reference number come from intent extras
 * and are passed unchanged to the async tasks. Done checks the minimum length and connectivity
 * before starting ValidateOTPAsyncTask; the regenerate link clears the field and starts
 * ReGenerateOTPAsyncTask.
 */
package com.elteren.npd.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.asyncTasks.ReGenerateOTPAsyncTask;
import com.elteren.npd.asyncTasks.ValidateOTPAsyncTask;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

public class EnterOTPNewActivity extends Activity implements View.OnClickListener{
	
	private String TAG =  this.getClass().getSimpleName();
	private ActionBar mActionBar = null;
	private LayoutInflater mInflater = null;
	private View mCustomView = null;
	private boolean appConfigurationHappening = false;
	private EditText OTPEditText = null;
	private TextView RegenerateOTPTextView = null;
	private LinearLayout actionBarEnterOTP_helpLayout = null;
	private LinearLayout actionBarEnterOtpDoneLayout = null;
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	/**
	 * The first four values come from intent extras; OTP_value is read from the field on each Done
	 * press.
	 */
	private String countryCodeValue = null,nameValue = null,NumberValue = null,refNumberValue = null,OTP_value= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "#### EnterOTPNewActivity started");
		setContentView(R.layout.activity_new_enter_otp);

		OTPEditText = (EditText)findViewById(R.id.OTPEditText);
		RegenerateOTPTextView = (TextView)findViewById(R.id.RegenerateOTPTextView);
		RegenerateOTPTextView.setOnClickListener(this);
		
		//getting OTP value from shared preferences
		try {
			// This local instance shadows the generalOperations field within this block.
			GeneralOperationsNew  generalOperations = new GeneralOperationsNew();
			String otpValue = generalOperations.getStringSharedPreferenceValue(EnterOTPNewActivity.this, "otpValue");
			if(!TextUtils.isEmpty(otpValue)){
				OTPEditText.setText(otpValue);
				OTPEditText.setSelection(otpValue.length());
				// Cleared right after use so a later launch of this screen does not prefill the
				// same code again.
				generalOperations.setStringSharedPreferenceValue(EnterOTPNewActivity.this, "otpValue", "");
			}
		} catch (Exception e) {
		}
		
		try 
		{
			Bundle extras = getIntent().getExtras();
			if (extras != null) 
			{
				try 
				{
					appConfigurationHappening = extras.getBoolean("appConfigurationHappening");
					nameValue = extras.getString("userName");
					countryCodeValue = extras.getString("userCountryCode");
					NumberValue = extras.getString("userMsisdn");
					refNumberValue = extras.getString("ReferenceNumber");
					// The action bar is set up only when extras exist, so without them the Help
					// and Done buttons are never wired.
					initializeActionBar();

				} catch (Exception e) {
					Log.d(TAG, ""+e);
				}
			}
			else{
				return;
			}
		}
		catch(Exception e)
		{
			Log.d(TAG, ""+e);
		}
	}

	private void initializeActionBar(){
		try {
			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);

			mInflater = LayoutInflater.from(this);
			mCustomView = mInflater.inflate(R.layout.actionbar_enter_otp, null);
			actionBarEnterOTP_helpLayout = (LinearLayout)mCustomView.findViewById(R.id.actionBarEnterOTP_helpLayout);
			actionBarEnterOtpDoneLayout = (LinearLayout)mCustomView.findViewById(R.id.actionBarEnterOtpDoneLayout);
			actionBarEnterOTP_helpLayout.setOnClickListener(this);
			actionBarEnterOtpDoneLayout.setOnClickListener(this);

			mActionBar.setCustomView(mCustomView);
			mActionBar.setDisplayShowCustomEnabled(true);

		} catch (Exception e) {
			Log.d(TAG,""+e);
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "#### ON RESUME");
		super.onResume();
		
		VyuCallApplication.getInstance().trackScreenView("OTP Screen");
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

	@Override
	public void finish() {
		super.finish();
		mActionBar = null;
		mInflater = null;
		mCustomView = null;
		appConfigurationHappening = false;
		OTPEditText = null;
		actionBarEnterOTP_helpLayout = null;
		actionBarEnterOtpDoneLayout = null;
		generalOperations = null;
		countryCodeValue = null;
		nameValue = null;
		NumberValue = null;
		RegenerateOTPTextView = null;
		OTP_value = null;
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "#### back key pressed");
		super.onBackPressed();
		// The slide animation replaces the default one for the transition back to the previous
		// screen.
		overridePendingTransition(R.anim.open_activity_left_2_right, R.anim.close_activity_fade_out);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) 
		{
		case R.id.actionBarEnterOTP_helpLayout:

			Intent i = new Intent(getApplicationContext(), WebViewNewActivity.class);
			i.putExtra("header", "OTP Help");
			i.putExtra("url", "file:///android_asset/htmls/registration_help.html");
			i.putExtra("callingActivity", PropertiesNew.ACTIVITY_ENTER_OTP);
			startActivity(i);
			overridePendingTransition(R.anim.open_activity_slide_down, R.anim.close_activity_fade_out);
		
			break;

		case R.id.actionBarEnterOtpDoneLayout:
			
			OTP_value = OTPEditText.getText().toString();

			try {
				
				if(validateOTP())
				{
					// A result of '0' means neither mobile data nor Wi-Fi is active, so only the
					// red alert is shown.
					char signalType = generalOperations.isMobileDataOrWifiOn(this);
					if(signalType == '0')
					{
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(EnterOTPNewActivity.this, getResources().getString(R.string.mobileDataNotActive), false, true, getResources().getColor(R.color.redColor));	

					}else{

						// The code is trimmed before sending, matching the trimmed length check in
						// validateOTP.
						ValidateOTPAsyncTask validateOTPAsyncTask = new ValidateOTPAsyncTask(this, appConfigurationHappening, nameValue,countryCodeValue, NumberValue, OTP_value.trim(),refNumberValue);
						validateOTPAsyncTask.execute();
					}
				}
				else{
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(EnterOTPNewActivity.this, getResources().getString(R.string.otpValidationMSG), false, true, getResources().getColor(R.color.redColor));	

				}
			} catch (Exception e) {
				Log.d(TAG, ""+e);
			}
			break;

		case R.id.RegenerateOTPTextView:

			try {
				
				char signalType = generalOperations.isMobileDataOrWifiOn(this);
				// The field is cleared before the connectivity check, so it is emptied even when
				// no request can be made.
				OTPEditText.setText("");

				if(signalType == '0')
				{
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(EnterOTPNewActivity.this, getResources().getString(R.string.mobileDataNotActive), false, true, getResources().getColor(R.color.redColor));	

				}else{

					// Unlike validation, regeneration is not given the reference number.
					ReGenerateOTPAsyncTask reGenerateOTPAsyncTask = new ReGenerateOTPAsyncTask(this, appConfigurationHappening, nameValue,countryCodeValue, NumberValue);
					reGenerateOTPAsyncTask.execute();
				}

			} catch (Exception e) {
				Log.d(TAG, ""+e);
			}

			break;
		
		}
	}

	/**
	 * Returns true only when the trimmed code is at least otp_min_length characters long; a null
	 * value or a failed resource lookup gives false.
	 */
	private boolean validateOTP() {
		boolean result = false;
		try {
			
			if((OTP_value != null) && (OTP_value.trim().length() >= getResources().getInteger(R.integer.otp_min_length)))
			{
				result = true;
			}
		} catch (Exception e) {
			Log.d(TAG, ""+e);
		}
		
		return result;
	}


	
}
