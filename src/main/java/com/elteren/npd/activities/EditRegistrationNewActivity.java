/*
 * Collects a name, a phone number with country code and an optional reference number, validates
 * them, then requests an OTP and leads on to OTP checking. onCreate wires the views and prefills
 * them from a passed userDetailMap or from the network country code. The Next button runs a chain
 * of checks that ends in executeCodeAfterValidation, which registers a SetOtpValueBroadcast
 * receiver for "SET_OTP_VALUE" and starts GenerateOTPAsyncTask. Two paths then race on the shared
 * progress dialog: the receiver dismisses it and validates an arriving OTP, while
 * otpCallbaclListener opens EnterOTPNewActivity after 30 seconds only if the dialog is still
 * showing.
 */
package com.elteren.npd.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.asyncTasks.GenerateOTPAsyncTask;
import com.elteren.npd.asyncTasks.ValidateOTPAsyncTask;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.IOtpCallbackListner;
import com.elteren.npd.properties.PropertiesNew;

import java.util.HashMap;

/**
 * Serves both first-time registration and editing an existing registration, told apart by the
 * appConfigurationHappening extra and by whether a userDetailMap was passed.
 */
public class EditRegistrationNewActivity extends Activity implements IOtpCallbackListner,View.OnClickListener {

	private String TAG = this.getClass().getSimpleName();
	private ActionBar mActionBar = null;
	private LayoutInflater mInflater = null;
	private View mCustomView = null;
	/**
	 * True during first-time setup; it decides what back does, whether the terms text shows,
	 * whether the main country code is prefilled, and it is passed to both OTP tasks.
	 */
	private boolean appConfigurationHappening = false;
	private EditText NameEditText = null;
	private EditText CountryCodeEditText = null;
	private EditText refCountryCodeEditText=null;
	private EditText NumberEditText = null;
	private EditText refNumberEditText = null;
	private LinearLayout actionBarEditRegisterHelpLayout = null;
	private LinearLayout actionBarEditRegisterNextLayout = null;
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	private String countryCodeValue = null;
	private String refcountryCodeValue = null;
	private String nameValue = null;
	private String NumberValue = null;
	private String referenceNumberValue=null;
	/**
	 * Set only when editing; it is handed back unchanged to ShowRegistrationNewActivity when back
	 * is pressed.
	 */
	private HashMap<String, String> userDetailMap = null;
	private SetOtpValueBroadcast otpReceiver;
	/**
	 * The registered values from userDetailMap, used by checkIfFuLLNumberIsChanged to reject an
	 * unchanged number; they stay null on a fresh registration.
	 */
	private String old_countryCodeValue =null;
	private String old_nameValue = null;
	private String old_NumberValue = null;
	private LinearLayout SendSmsLayout = null;
	private CheckBox SendSmsCheckBox = null;
	/**
	 * Mirrors the inverse of the "pref_dontSendSms2Contacts" preference, so true means SMS may be
	 * sent.
	 */
	boolean sendSms = true;
	/**
	 * Starts as an empty string so the later trim() calls work when no reference number was
	 * entered.
	 */
	private String correctedreferenceNumberValue ="";

	private CustomProgressNewDialog mCustomProgressNewDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "#### EditRegistrationNewActivity started");
		setContentView(R.layout.activity_new_register);

		NameEditText = (EditText) findViewById(R.id.NameEditText);
		CountryCodeEditText = (EditText) findViewById(R.id.CountryCodeEditText);
		NumberEditText = (EditText) findViewById(R.id.NumberEditText);
		refNumberEditText = (EditText) findViewById(R.id.ReferenceNumberEditText);
		refCountryCodeEditText=(EditText)findViewById(R.id.ref_country_code_editText_1);
		SendSmsLayout = (LinearLayout) findViewById(R.id.SendSmsLayout);
		SendSmsCheckBox = (CheckBox) findViewById(R.id.SendSmsCheckBox);
		try {
			TextView termsText = (TextView) findViewById(R.id.Terms_ConditionTextView);
			SpannableString sString = new SpannableString(
					getString(R.string.TermsAndConditionText));
			// The span starts at a fixed offset into the string resource and stops one character
			// before its end; if the text gets shorter than that offset, setSpan throws and the
			// outer catch leaves the text plain.
			sString.setSpan(new ForegroundColorSpan(Color.BLUE), 54,
					sString.length() - 1,
					0);
			sString.setSpan(new UnderlineSpan(), 54, sString.length() - 1,
					0);
			ClickableSpan cs = new ClickableSpan() {

				@Override
				public void onClick(View v) {
					try {
						Intent i = new Intent(
								EditRegistrationNewActivity.this,
								WebViewNewActivity.class);
						i.putExtra("header", "Terms & Conditions");
						i.putExtra("url",
								"file:///android_asset/htmls/tnc.html");
						i.putExtra("callingActivity",
								7001);
						startActivity(i);
						overridePendingTransition(R.anim.open_activity_slide_down, R.anim.close_activity_fade_out);
					} catch (Exception e) {

					}
				}
			};
			sString.setSpan(cs, 54, sString.length() - 1,
					0);
			// LinkMovementMethod is needed for the ClickableSpan to receive taps at all.
			termsText.setMovementMethod(LinkMovementMethod.getInstance());
			termsText.setText(sString);
		} catch (Exception e) {
			Log.d("Exception", "" + e);
		}
		// The cursor is closed in the finally block whether or not the query succeeded.
		Cursor cur = null;
		try {
			Uri uriSMSURI = Uri.parse("content://sms/inbox");
			cur = getContentResolver().query(uriSMSURI, null, null, null,
					null);
		} catch (Exception e1) {
			Log.d(TAG, "" + e1);
		} finally {
			try {
				if (cur != null) {
					cur.close();
				}
			} catch (Exception e) {

			}
		}

		try {
			SendSmsLayout.setOnClickListener(this);
			// The temporary key stores the "don't send" value, so it starts as a copy of the real
			// preference and the toggle in onClick edits only this copy.
			sendSms = !generalOperations
					.getBooleanSharedPreferenceValue(
							getApplicationContext(),
							"pref_dontSendSms2Contacts");
			// temporary copy of the setting
			generalOperations
					.setBooleanSharedPreferenceValue(
							getApplicationContext(),
							"pref_dontSendSms2Contacts_tmp",
							!sendSms);
			SendSmsCheckBox.setChecked(sendSms);

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				try {
					appConfigurationHappening = extras
							.getBoolean("appConfigurationHappening");
					// With a map present the screen is in edit mode and shows the registered
					// values; the reference country code is seeded with the same code.
					if (extras.get("userDetailMap") != null) {
						userDetailMap = (HashMap<String, String>) extras
								.get("userDetailMap");
						old_nameValue = userDetailMap.get("pref_user_name");
						old_NumberValue = userDetailMap.get("pref_user_msisdn_value");
						old_countryCodeValue =  userDetailMap.get("pref_user_country_code");
						NameEditText.setText(old_nameValue);
				        CountryCodeEditText.setText(old_countryCodeValue);
				        refCountryCodeEditText.setText(old_countryCodeValue);
				        NumberEditText.setText(old_NumberValue);
					} else {
						// Without a map the network country code is used; the main field gets it
						// only during configuration and when it is non-null, while the reference
						// field always gets it, possibly null.
						countryCodeValue = generalOperations
								.getCountryCodeFromNetwork(this);
						if (appConfigurationHappening && countryCodeValue != null) {
							CountryCodeEditText.setText(countryCodeValue);
						}
						refCountryCodeEditText.setText(countryCodeValue);
					}

					// Runs only when extras were passed, so without extras the Help and Next
					// buttons are never set up.
					initializeActionBar();

					// The terms and conditions block is shown only during first-time setup.
					if (!appConfigurationHappening) {
						((LinearLayout) findViewById(R.id.linear_TAndCcondition_Layout))
								.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					Log.d(TAG, "" + e);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}

	/**
	 * Replaces the title and home icon with a custom bar whose Help and Next layouts both route to
	 * onClick.
	 */
	private void initializeActionBar() {
		try {
			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);
			mInflater = LayoutInflater.from(this);
			mCustomView = mInflater.inflate(R.layout.actionbar_edit_register,
					null);

			actionBarEditRegisterHelpLayout = (LinearLayout) mCustomView
					.findViewById(R.id.actionBarEditRegisterHelpLayout);
			actionBarEditRegisterNextLayout = (LinearLayout) mCustomView
					.findViewById(R.id.actionBarEditRegisterNextLayout);

			actionBarEditRegisterHelpLayout.setOnClickListener(this);
			actionBarEditRegisterNextLayout.setOnClickListener(this);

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
		// send screen name for statistics
		VyuCallApplication
				.getInstance()
				.trackScreenView("New/Edit Registration Screen");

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
	 * After super.finish() the cached views and values are dropped; only the fields listed here
	 * are cleared.
	 */
	@Override
	public void finish() {
		super.finish();
		mActionBar = null;
		mInflater = null;
		mCustomView = null;
		appConfigurationHappening = false;
		NameEditText = null;
		CountryCodeEditText = null;
		NumberEditText = null;
		actionBarEditRegisterHelpLayout = null;
		actionBarEditRegisterNextLayout = null;
		generalOperations = null;
		countryCodeValue = null;
		nameValue = null;
		NumberValue = null;
		userDetailMap = null;
		old_countryCodeValue =null;
		old_nameValue = null;
		old_NumberValue = null;
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "#### back key pressed");
		// During setup there is no earlier screen, so back asks to close the app; otherwise it
		// returns to ShowRegistrationNewActivity with the same map and closes this screen.
		if (appConfigurationHappening) {
			try {
				generalOperations.CloseAppAlert(this, "Do you want to close the application ?");
			} catch (Exception e) {
				Log.d(TAG,"" +e);
			}
		} else {
			try {
				Intent intent = new Intent(getApplicationContext(),
						ShowRegistrationNewActivity.class);
				intent.putExtra("userDetailMap", userDetailMap);
				startActivity(intent);
				overridePendingTransition(R.anim.open_activity_left_2_right,
						R.anim.close_activity_fade_out);
				finish();
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.actionBarEditRegisterHelpLayout:
			Intent i = new Intent(getApplicationContext(),
					WebViewNewActivity.class);
			i.putExtra("header", "Registration Help");
			i.putExtra("url",
					"file:///android_asset/htmls/registration_help.html");
			i.putExtra("callingActivity",
					PropertiesNew.ACTIVITY_EDIT_REGISTRATION);
			startActivity(i);
			overridePendingTransition(R.anim.open_activity_slide_down,
					R.anim.close_activity_fade_out);
			break;

		case R.id.actionBarEditRegisterNextLayout:

			// The entered values are captured into fields here; the receiver and the delayed
			// fallback read these same fields later.
			nameValue = NameEditText.getText().toString();
			countryCodeValue = CountryCodeEditText.getText().toString();
			NumberValue = NumberEditText.getText().toString();
			refcountryCodeValue=refCountryCodeEditText.getText().toString();
			referenceNumberValue = refNumberEditText.getText().toString();
			
			// Checks run in order: number changed, name, country code, mobile number, then
			// reference country code; the first failure shows a red alert and stops.
			if (checkIfFuLLNumberIsChanged()) {

				if(validateNameInput()){
					if(validateCountryCode(countryCodeValue)){
						if(validateMobileNumber(NumberValue)){
							// An empty reference country code is allowed, because
							// executeCodeAfterValidation falls back to the main country code.
							if(TextUtils.isEmpty(refcountryCodeValue)){
								validateConditionForReferenceNumber();
							}
							else if(validateCountryCode(refcountryCodeValue)){
								validateConditionForReferenceNumber();

							}
							else{
								generalOperations
								.showGenericOrClearDataOrUpdateAppAlert(
										EditRegistrationNewActivity.this,
										getResources().getString(
												R.string.refcountryCodeValidationMsg),
												false, true,
												getResources().getColor(
														R.color.redColor));

							}
						}else{

							generalOperations
							.showGenericOrClearDataOrUpdateAppAlert(
									EditRegistrationNewActivity.this,
									getResources().getString(
											R.string.MobileNumberValidation_1),
											false, true,
											getResources().getColor(
													R.color.redColor));
						}
					}else{
						generalOperations
						.showGenericOrClearDataOrUpdateAppAlert(
								EditRegistrationNewActivity.this,
								getResources().getString(
										R.string.countryCodeValidationMsg),
										false, true,
										getResources().getColor(
												R.color.redColor));


					}
				}else{
					generalOperations
					.showGenericOrClearDataOrUpdateAppAlert(
							EditRegistrationNewActivity.this,
							getResources().getString(
									R.string.NameValidation),
									false, true,
									getResources().getColor(
											R.color.redColor));
				}
			} else {
						generalOperations
						.showGenericOrClearDataOrUpdateAppAlert(
								EditRegistrationNewActivity.this,
								"New number entered is same as registered number",
								false, true,
								getResources().getColor(
										R.color.redColor));
			}


			break;
		// The tmp preference is written with the old sendSms before the flip, so it always ends up
		// holding the inverse of the new value; for example, with sendSms true it writes true
		// ("don't send") and then sendSms becomes false.
		case R.id.SendSmsLayout:
			try {
				// temporary copy of the setting
				generalOperations
						.setBooleanSharedPreferenceValue(
								getApplicationContext(),
								"pref_dontSendSms2Contacts_tmp",
								sendSms);
				// track the toggle
				VyuCallApplication.getInstance().trackEvent("Allow SMS",
						"" + !(sendSms), "");

				sendSms = (sendSms) ? false : true;
				SendSmsCheckBox.setChecked(sendSms);
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true unless all four values are non-null and both pairs match; the typed values are
	 * trimmed but the stored ones are not. For example, a stored "+1" and "5551234" against a
	 * typed " +1" and "5551234" gives false, while on a fresh registration the null old values
	 * always give true.
	 */
	private boolean checkIfFuLLNumberIsChanged() {
		boolean isFullNumberChanged = true;
		try {
			if (old_NumberValue != null && old_countryCodeValue != null
					&& NumberValue != null && countryCodeValue != null) {
				if (old_countryCodeValue.equals(countryCodeValue.trim())
						&& old_NumberValue.equals(NumberValue.trim())) {
					isFullNumberChanged = false;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
		return isFullNumberChanged;
	}

	private boolean validateNameInput(){
		boolean isValid = false;
		try {
			// The name counts as valid when its trimmed length reaches the Name_min_length integer
			// resource.
			if(nameValue !=null && nameValue.trim().length() >= getResources().getInteger(R.integer.Name_min_length)){
			isValid = true;
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
		return isValid;
	}
	
	/**
	 * The length check uses the trimmed text, and non-numeric input makes parseDouble throw, which
	 * the catch turns into false.
	 */
	private boolean validateMobileNumber(String numberValue){
		boolean isValid = false;
		try {
			if(numberValue != null && (numberValue.trim().length() >= getResources().getInteger(R.integer.mobileNumber_min_length))){
				double number = Double.parseDouble(numberValue);
				// The parsed value must be above zero and at least the mobileNumber_min_Value
				// resource.
				if (!(number <= 0.0) && !(number < getResources().getInteger(R.integer.mobileNumber_min_Value))){
					isValid = true;
				}

			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
		return isValid;
	}
	
	/**
	 * Valid needs a trimmed length of at least the minimum, a '+' at index 0 of the untrimmed
	 * text, and no second '+'; "+44" passes the plus checks, while "44", " +44" and "++44" fail.
	 */
	private boolean validateCountryCode(String countryCode) {
		boolean isValid = false;
		try {
			if(countryCode != null && (countryCode.trim().length() >= getResources().getInteger(R.integer.countryCode_min_length_new))){
				if (countryCode.indexOf('+') == 0 && generalOperations.countMatches(countryCode.trim(), "+") <= 1 ) isValid = true;
					
				}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
		return isValid;
	}
	
	/**
	 * Handles the OTP broadcast from GenerateOTPAsyncTask's flow; it unregisters itself at the
	 * end, but the empty-OTP early return and the outer catch both leave it registered.
	 */
	public class SetOtpValueBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Dismissing the dialog here is what stops the 30-second fallback in
				// otpCallbaclListener, which acts only while the dialog is showing.
				if (mCustomProgressNewDialog != null && mCustomProgressNewDialog.isShowing()) {
					mCustomProgressNewDialog.dismiss();
					mCustomProgressNewDialog.resetAllParameters();
				}

				String OTP_value = intent.getStringExtra("otpValue");
				if (TextUtils.isEmpty(OTP_value)) {
					return;
				}
				try {
					if (validateOTP(OTP_value)) {

						// A '0' from isMobileDataOrWifiOn is treated as no connection, so the OTP
						// is not sent for validation.
						if ('0' == (generalOperations
								.isMobileDataOrWifiOn(EditRegistrationNewActivity.this))) {
							generalOperations
									.showGenericOrClearDataOrUpdateAppAlert(
											EditRegistrationNewActivity.this,
											getResources()
													.getString(
															R.string.mobileDataNotActive),
											false, true,
											getResources().getColor(
													R.color.redColor));
						} else {
							// Validation uses the trimmed values captured at the Next tap together
							// with the corrected reference number.
							ValidateOTPAsyncTask validateOTP = new ValidateOTPAsyncTask(
									EditRegistrationNewActivity.this,
									appConfigurationHappening, nameValue
											.trim(), countryCodeValue
											.trim(), NumberValue.trim(),
									OTP_value.trim(),correctedreferenceNumberValue.trim());
							validateOTP.execute();
						}

					} else {
						generalOperations
								.showGenericOrClearDataOrUpdateAppAlert(
										EditRegistrationNewActivity.this,
										getResources().getString(
												R.string.otpValidationMSG),
										false, true,
										getResources().getColor(
												R.color.redColor));
					}
				} catch (Exception e) {
					Log.d(TAG, "" + e);
				}

			} catch (Exception e) {
				Log.d("Exception", "" + e);
				return;
			}
			try {
				if (otpReceiver != null) {
					unregisterReceiver(otpReceiver);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Receives the progress dialog through IOtpCallbackListner and schedules a fallback; new
	 * Handler() binds to the calling thread's Looper, so this must be called on a thread that has
	 * one.
	 */
	@Override
	public void otpCallbaclListener(
			CustomProgressNewDialog customProgressNewDialog) {
		this.mCustomProgressNewDialog = customProgressNewDialog;

		Handler handler = new Handler();
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// A dialog still showing after the delay means no OTP broadcast arrived, so the
				// user is sent to enter the OTP by hand with the same trimmed details.
				if (mCustomProgressNewDialog != null && mCustomProgressNewDialog.isShowing()) {
					if (mCustomProgressNewDialog != null && mCustomProgressNewDialog.isShowing()) {
						mCustomProgressNewDialog.dismiss();
						mCustomProgressNewDialog.resetAllParameters();
					}
					try {
						Intent i = new Intent(EditRegistrationNewActivity.this,
								EnterOTPNewActivity.class);
						i.putExtra("appConfigurationHappening",
								appConfigurationHappening);
						i.putExtra("userName", nameValue.trim());
						i.putExtra("userCountryCode", countryCodeValue.trim());
						i.putExtra("userMsisdn", NumberValue.trim());
						i.putExtra("ReferenceNumber", correctedreferenceNumberValue);
						startActivity(i);
						overridePendingTransition(R.anim.open_activity_slide_down,
								R.anim.close_activity_fade_out);

					} catch (Exception e) {
						Log.d(TAG, "" + e);
						// This return skips unregistering the receiver when starting the activity
						// fails.
						return;
					}
					try {
						if (otpReceiver != null) {
							unregisterReceiver(otpReceiver);
						}
					} catch (Exception e) {
					}
				}
			}
		};
		// The fallback fires after 30000 ms, that is 30 seconds.
		handler.postDelayed(runnable, 30000);
	}

	/**
	 * Only the trimmed length is checked against otp_min_length; the digits themselves are not
	 * checked here.
	 */
	private boolean validateOTP(String OTP_value) {
		boolean isValidate = false;
		try {
			if (OTP_value != null
					&& OTP_value.trim().length() >= getResources().getInteger(
							R.integer.otp_min_length)) {
				isValidate = true;
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}

		return isValidate;
	}

	/**
	 * An empty reference number goes straight on; otherwise it must pass the same mobile number
	 * check and differ from the main number by exact string comparison, without trimming.
	 */
	private void validateConditionForReferenceNumber()
	{

		if(!TextUtils.isEmpty(referenceNumberValue))
		{


			if (validateMobileNumber(referenceNumberValue)) {
				if (NumberValue.equals(referenceNumberValue)) {
					generalOperations
					.showGenericOrClearDataOrUpdateAppAlert(
							EditRegistrationNewActivity.this,
							getResources()
							.getString(
									R.string.refMobileNumberSameValidation_1),
									false, true,
									getResources()
									.getColor(
											R.color.redColor));
				} else {
					executeCodeAfterValidation();

				}
			} else {
				generalOperations
				.showGenericOrClearDataOrUpdateAppAlert(
						this,
						getResources()
						.getString(
								R.string.refMobileNumberValidation_1),
								false, true,
								getResources()
								.getColor(
										R.color.redColor));
			}
		}
		else{
			executeCodeAfterValidation();

		}
	
	}

	/**
	 * Checks connectivity, builds the corrected reference number, then requests the OTP.
	 */
	private void executeCodeAfterValidation()
	{
		if ('0' == (generalOperations.isMobileDataOrWifiOn(EditRegistrationNewActivity.this))) 
		{
			generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditRegistrationNewActivity.this,
					getResources()
					.getString(R.string.mobileDataNotActive),false, true,getResources().getColor(R.color.redColor));
		}
		else 
		{
			try 
			{
				try {

					if (!TextUtils.isEmpty(referenceNumberValue)) 
					{

						if (!TextUtils.isEmpty(refcountryCodeValue)) 
						{
							// The reference number is corrected with its own country code when one
							// was given, otherwise with the main country code.
							correctedreferenceNumberValue = generalOperations.correctTheMsisdn(referenceNumberValue, refcountryCodeValue);
						}
						else 
						{
							correctedreferenceNumberValue = generalOperations.correctTheMsisdn(referenceNumberValue, countryCodeValue);
						}
					}
					// The receiver is registered before the task starts, so a broadcast sent
					// during the task cannot arrive before anything is listening; the same
					// receiver is also passed to the task.
					otpReceiver = new SetOtpValueBroadcast();
					registerReceiver(otpReceiver, new IntentFilter(
							"SET_OTP_VALUE"));
					GenerateOTPAsyncTask generateOTP = new GenerateOTPAsyncTask(EditRegistrationNewActivity.this,
							appConfigurationHappening ,nameValue.trim(), countryCodeValue.trim(), NumberValue.trim(),correctedreferenceNumberValue.trim(),otpReceiver);
					generateOTP.execute();
				} catch (Exception e) {
					Log.d(TAG, "" + e);
				}
			} catch (Throwable e) {
				throw e;
			}

		}

	}
}
