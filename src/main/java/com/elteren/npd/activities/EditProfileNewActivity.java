/*
 * Lets the user create or edit a profile: an info text plus a list of contact numbers, which is
 * then sent through EditProfileAsyncTask. onCreate reads the intent extras (user details, an
 * optional profile being edited, the profile list and a position) and fills the widgets; during
 * first-time configuration it hides the phonebook and manual-entry rows and loads the generic
 * profile from the database instead. Contacts enter the shared list by typing a country code and
 * number, or by picking from the phone book, where onActivityResult filters the contact's numbers.
 * The public add/delete/update methods keep the count label in step with the list. Done checks any
 * pending typed number, then the info text, then connectivity; the back key either prompts to
 * close the app or returns to the profile detail or profile list screen.
 */
package com.elteren.npd.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.asyncTasks.EditProfileAsyncTask;
import com.elteren.npd.dialogs.ChooseMobileNumbersListViewDialog;
import com.elteren.npd.dialogs.SetEditProfileContactsListViewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.ProfileOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.util.ArrayList;
import java.util.HashMap;

/** 
 * Defines the activity for editing the profile
 * Implements the OnClickListener
 */
public class EditProfileNewActivity extends Activity implements View.OnClickListener {

	/**
	 *  Holds the class name for debugging purpose
	 */
	private String 				TAG 								= this.getClass().getSimpleName();
	/** 
	 * The Action Bar and related widgets Start here
	 */
	private ActionBar 			mActionBar							= null;
	private LayoutInflater 		mInflater							= null;
	private View 				mCustomView							= null;
	/**
	 * The Help and Done layouts live in the custom action bar view; both route their clicks to
	 * onClick.
	 */
	private LinearLayout 		actionBarSetProfileHelpLayout 		= null;
	private LinearLayout 		actionBarSetProfileDoneLayout 		= null;
	/**
	 * The Action Bar and related widgets End here
	 */

	/**
	 * Holds the constant for the contact picker
	 */
	private static final int 	CONTACT_PICKER_RESULT 				= 1001;

	/**
	 * Opens the contact picker; its text becomes the "add more" label once the contact list has an
	 * entry.
	 */
	public TextView 	enter_info_dialog_browse_btn 				= null;
	public EditText 	info_value 									= null;
	public EditText 	contact_countryCode 						= null;
	public EditText 	contact_msisdn 								= null;
	/**
	 * Trimmed info text, captured only just before the async task is started.
	 */
	private String 		ProfileInfoEditBoxValue 					= null;
	/**
	 * Each entry is a country code followed by a number, with no separator. Duplicate checks use
	 * contains, so typed, picked and stored entries must share the same text form to be recognised
	 * as equal.
	 */
	public ArrayList<String> contact_msisdns_arrayList				= new ArrayList<String>();
	/**
	 * Non-null means an existing profile is being edited. This controls the info prefill, whether
	 * the contacts label is shown on open, and which screen the back key returns to.
	 */
	private String 		edit_profileId 								= null;
	String 				profileValue 								= null;
	/**
	 * Stays hidden until the list holds at least one contact.
	 */
	public LinearLayout enterInfoAddedContactsLayout 				= null;
	private TextView 	enterInfoAddedContactsTextView 				= null;
	/**
	 * Assigned in onCreate only inside the extras branch; the validators and list methods read
	 * resources through it.
	 */
	private Context 	context 									= null;
	private LinearLayout enter_info_dialog_add_btn 					= null;
	SetEditProfileContactsListViewDialog setEditProfileContactsListViewDialog = null;
	/**
	 * The user's own country code. It strips the prefix from phone-book numbers and builds the
	 * own-number comparison.
	 */
	private String 		countryCodeValue 							= null;
	private String 		nameValue 									= null;
	private String 		numberValue 								= null;
	private String 		imei 										= null;
	/**
	 * The user's own full number; a contact equal to it is rejected.
	 */
	private String 		fullMsisdn 									= null;
	/**
	 * True during first-time setup. It changes the layout, the Done label, what an empty info text
	 * does, and what the back key does.
	 */
	private boolean 	appConfigurationHappening 					= false;
	private HashMap<String,String> userDetailMap 					= null;
	private GeneralOperationsNew generalOperations					= new GeneralOperationsNew();
	/**
	 * The profile list and position are not changed here, only passed on to the async task and to
	 * the screens reached by back.
	 */
	private ArrayList<HashMap<String,String>> userProfilesMapList	= new ArrayList<HashMap<String,String>>();
	private int position											= 0;

	/**
	 * Extras drive the setup: an edit call carries profileId, first-time setup carries
	 * appConfigurationHappening, and both carry userDetailMap.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_set_profile);

		try{
			Bundle keyValues = getIntent().getExtras();
			if(keyValues != null){
				try{
					// getBoolean yields false when the key is absent, so a plain open is treated
					// as outside configuration.
					appConfigurationHappening = keyValues.getBoolean("appConfigurationHappening");
					// If userDetailMap is missing, the lookup on the next line throws. The catch
					// below then skips the rest of this branch, including the action bar setup.
					userDetailMap = (HashMap<String,String>)keyValues.get("userDetailMap");
					nameValue = userDetailMap.get("pref_user_name");
					fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
					numberValue = userDetailMap.get("pref_user_msisdn_value");
					countryCodeValue = userDetailMap.get("pref_user_country_code");
					imei = userDetailMap.get("pref_user_imei");

					// A profileId extra selects edit mode and loads the profile's value and any
					// contacts already attached to it.
					if(keyValues.get("profileId") != null){
						edit_profileId = keyValues.getString("profileId");
						profileValue = keyValues.getString("profileValue");
						if(keyValues.get("contact_msisdns_arrayList") != null){
							contact_msisdns_arrayList = (ArrayList<String>)keyValues.get("contact_msisdns_arrayList");
						}
					} else if(appConfigurationHappening) {
						(((LinearLayout) findViewById(R.id.SetProfilePhonebookLayout))).setVisibility(View.GONE);
						(((LinearLayout)findViewById(R.id.SetProfileContactEnterInnerLayout))).setVisibility(View.GONE);
						// With the rows above hidden, padding is added under the info row to keep
						// spacing in the shortened layout.
						LinearLayout set_profile_item_layout = ((LinearLayout)findViewById(R.id.SetProfileContactEnterInnerLayout4));
						set_profile_item_layout.setPadding(0, 0, 0, (int)(getResources().getDimension(R.dimen.RegisterLayoutPadding)));
						(((TextView) findViewById(R.id.SetProfileHelpLayoutTextView))).setText(R.string.SetProfileHelpLayoutFirstTime);
						// Even in setup, the screen edits the generic profile: index 0 of the
						// returned list is its id and index 1 its value.
						ProfileOperationsNew profileOperations = new ProfileOperationsNew();
						DataBaseInitializerNew mDbHelper = null;
						try {
							mDbHelper = new DataBaseInitializerNew(getApplicationContext());
							mDbHelper.openDataBase();
							ArrayList<String> profileInfo = profileOperations.getGenericProfileInfo(context,mDbHelper);
							if(profileInfo != null){
								edit_profileId = profileInfo.get(0);
								profileValue = profileInfo.get(1);
							}
						} catch	(Exception e) {
							Log.d(TAG, ""+e);
						} finally {
							if(mDbHelper != null){
								try{
									mDbHelper.close();
								} catch(Exception e){}
							}
						}
					}

					if(keyValues.get("userProfilesMap") != null){
						userProfilesMapList = (ArrayList<HashMap<String,String>>)keyValues.get("userProfilesMap");
					}
					// getInt returns 0 when no position was passed.
					position = keyValues.getInt("position");
					context = getApplicationContext();
					// Called only after appConfigurationHappening is known, because the Done label
					// depends on it.
					initializeActionBar();
				} catch(Exception e){
					Log.d(TAG, ""+e);
				}
			}

			/** Initialize widget values - START HERE */
			contact_countryCode = ((EditText)findViewById(R.id.SetProfileContactEnterInnerLayout1_editText_1));
			contact_msisdn = ((EditText)findViewById(R.id.SetProfileContactEnterInnerLayout2_editText_1));
			info_value = ((EditText)findViewById(R.id.SetProfileContactEnterInnerLayout4_editText_1));
			// The info box is prefilled only when a profile id is known, from edit mode or from
			// the generic profile in setup.
			if(edit_profileId != null){
				info_value.setText(profileValue);
			}
			enter_info_dialog_browse_btn = ((TextView)findViewById(R.id.SetProfilePhonebookTextView));
			enter_info_dialog_browse_btn.setOnClickListener(this);
			enterInfoAddedContactsLayout = ((LinearLayout)findViewById(R.id.SetProfileTotalContactsLayout));
			enterInfoAddedContactsTextView = ((TextView)findViewById(R.id.SetProfileTotalContactsTextView));
			enterInfoAddedContactsTextView.setOnClickListener(this);
			// The count label is filled from the list size. For example, three preloaded contacts
			// put 3 into the ContactsAdded format string.
			enterInfoAddedContactsTextView.setText(String.format(context.getResources().getString(R.string.ContactsAdded), contact_msisdns_arrayList.size()));
			// On open, the contacts row shows only for a profile that already has contacts; for a
			// new profile addToList reveals it on the first add.
			if(edit_profileId != null && contact_msisdns_arrayList.size() > 0){
				enterInfoAddedContactsLayout.setVisibility(View.VISIBLE);
				enter_info_dialog_browse_btn.setText(context.getResources().getString(R.string.AddMoreFromPhoneBook));
			}
			/** Add contact button listener */
			enter_info_dialog_add_btn = ((LinearLayout)findViewById(R.id.SetProfileContactEnterInnerLayout3));
			enter_info_dialog_add_btn.setOnClickListener(this);
			/**
			 *  Initialize the widget values  - END HERE
			 */
		} catch(Exception e){
			Log.d(TAG, ""+e);
		}
	}

	/**
	 * Inflate ActionBar Help and Done
	 */
	private void initializeActionBar(){
		// Hides the home icon and title so the inflated Help/Done view fills the action bar.
		try{
			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);
			mInflater = LayoutInflater.from(this);
			mCustomView = mInflater.inflate(R.layout.actionbar_set_profile, null);

			actionBarSetProfileHelpLayout = (LinearLayout)mCustomView.findViewById(R.id.actionBarSetProfileHelpLayout);
			actionBarSetProfileDoneLayout = (LinearLayout)mCustomView.findViewById(R.id.actionBarSetProfileDoneLayout);
			actionBarSetProfileHelpLayout.setOnClickListener(this);
			actionBarSetProfileDoneLayout.setOnClickListener(this);
			// Outside setup the Done text is replaced by the done header; during setup the
			// layout's own text stays.
			if(!appConfigurationHappening){
				((TextView)mCustomView.findViewById(R.id.actionBarSetProfileDone)).setText(R.string.doneActionBarHeader);
			}

			mActionBar.setCustomView(mCustomView);
			mActionBar.setDisplayShowCustomEnabled(true);
		} catch(Exception e){
			Log.d(TAG, ""+e);
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "@@@@ ON RESUME@@@@@@@");
		super.onResume();
		// Reports a screen view under the fixed name on every resume, not just the first.
		VyuCallApplication.getInstance().trackScreenView("Profile edit Screen");
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "@@@@ ON PAUSE@@@@@@@");
		super.onPause();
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
	 * Fields are cleared after super.finish(), so any code that runs on this instance afterwards
	 * sees them as null.
	 */
	@Override
	public void finish() {
		super.finish();

		/**
		 * Release object references
		 */
		mActionBar = null;
		mInflater = null;
		mCustomView = null;
		actionBarSetProfileHelpLayout = null;
		actionBarSetProfileDoneLayout = null;
		enter_info_dialog_browse_btn = null;
		info_value = null;
		contact_countryCode = null;
		contact_msisdn = null;
		ProfileInfoEditBoxValue = null;
		contact_msisdns_arrayList = null;
		edit_profileId = null;
		profileValue = null;
		enterInfoAddedContactsLayout = null;
		enterInfoAddedContactsTextView = null;
		context = null;
		enter_info_dialog_add_btn = null;
		setEditProfileContactsListViewDialog = null;
		countryCodeValue = null;
		nameValue 	= null;
		numberValue = null;
		imei = null;
		fullMsisdn 	= null;
		userDetailMap = null;
		generalOperations = null;
		userProfilesMapList = null;
	}

	/** 
	 * Handles all the clicks
	 * @param v
	 *  This is where you only initiate the listener and call the corresponding action for the click
	 */
	@Override
	public void onClick(View v) {
		// Each branch catches its own exceptions and logs them, so a failing action never reaches
		// the framework.
		switch(v.getId()){
		case R.id.actionBarSetProfileHelpLayout:
			try{
				// The help page is a bundled asset; the calling-activity marker tells the web view
				// screen which screen opened it.
				Intent webHelpPage=new Intent(getApplicationContext(),WebViewNewActivity.class);
				webHelpPage.putExtra("header", "Profile Help");
				webHelpPage.putExtra("url", "file:///android_asset/htmls/profile_help.html");
				webHelpPage.putExtra("callingActivity", PropertiesNew.ACTIVITY_EDIT_PROFILE);
				startActivity(webHelpPage);
				overridePendingTransition(R.anim.open_activity_slide_down,R.anim.close_activity_fade_out);
			}catch(Exception e){
				Log.d(TAG, ""+e);
			}
			break;
		// Done first commits a number still typed in the number box. Each failed check shows an
		// alert and breaks out of the switch, so nothing is submitted.
		case R.id.actionBarSetProfileDoneLayout:
			try{
				// toString() never returns null, so the test that decides is that the number box
				// is not blank; the country code is only checked inside.
				if(contact_countryCode.getText().toString() != null && contact_msisdn.getText().toString() != null && !"".equals(contact_msisdn.getText().toString().trim())){
					if(!ValidateContactCountryCode()){
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditProfileNewActivity.this, this.getResources().getString(R.string.enterMsisdnDialog_editText_1_error), false, true, getResources().getColor(R.color.redColor));
						break;
					}
					if(!ValidateContactMsisdn()){
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditProfileNewActivity.this, this.getResources().getString(R.string.enterMsisdnDialog_editText_2_error), false, true, getResources().getColor(R.color.redColor));
						break;
					}
					// The stored form is code plus number, e.g. "+44" and "7700900123" give
					// "+447700900123". It is rejected if already listed or if the number fails the
					// numeric, length or own-number test.
					if(contact_msisdns_arrayList.contains(contact_countryCode.getText().toString().trim()+contact_msisdn.getText().toString().trim()) || !isNumericAndGreaterThanZeroAndMinimumMsisdnLengthAndNotOwnNumber(contact_msisdn.getText().toString().trim(),false)){
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditProfileNewActivity.this, this.getResources().getString(R.string.enterMsisdnDialog_editText_3_error), false, true, getResources().getColor(R.color.redColor));
						break;
					}
					// The number is added before the info check below, so it stays in the list
					// even if that check then fails.
					addToList(contact_countryCode.getText().toString().trim()+contact_msisdn.getText().toString().trim());
				}
				if(ValidateInfoValue()){
					try{
						// isMobileDataOrWifiOn returns a char; '0' means no connection, and any
						// other value lets the submission go ahead.
						if(generalOperations.isMobileDataOrWifiOn(context) != '0'){
							ProfileInfoEditBoxValue = info_value.getText().toString().trim();
							// For a new profile edit_profileId is null here; the task receives the
							// live contact list, not a copy made here.
							new EditProfileAsyncTask(this,ProfileInfoEditBoxValue,edit_profileId,contact_msisdns_arrayList,appConfigurationHappening,userDetailMap,userProfilesMapList,position).execute();
						} else{
							generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditProfileNewActivity.this, this.getResources().getString(R.string.mobileDataNotActive), false, true, getResources().getColor(R.color.redColor));
						}
					}catch(Exception e){Log.d(TAG, ""+e);}
				} else{
					// In setup, an empty info text means skip: the level is stored, the status
					// screen opens, and this screen finishes. A non-empty but too-short text is an
					// error. Outside setup a short text is always an error.
					if(appConfigurationHappening){
						if (info_value.getText().toString().trim().length()>0) {
							generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditProfileNewActivity.this, this.getResources().getString(R.string.enterInfoDialog_editText_2_error), false, true, getResources().getColor(R.color.redColor));
						} else{
							try{
								// Stores configuration level 6 before leaving, so the stage
								// reached is kept in shared preferences.
								generalOperations.setIntSharedPreferenceValue(getApplicationContext(), "pref_app_configuration_level", 6);
								Intent setProfileActivity=new Intent(getApplicationContext(),EditStatusNewActivity.class);
								setProfileActivity.putExtra("appConfigurationHappening", appConfigurationHappening);
								setProfileActivity.putExtra("userDetailMap", userDetailMap);						
								startActivity(setProfileActivity);
								overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
								finish();
							}catch(Exception e){
								Log.d(TAG, ""+e);
							}
						}
					} else{
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditProfileNewActivity.this, this.getResources().getString(R.string.enterInfoDialog_editText_2_error), false, true, getResources().getColor(R.color.redColor));
					}
				}
			}catch(Exception e){Log.d(TAG, ""+e);}
			break;
		case R.id.SetProfileTotalContactsTextView:
			Log.d(TAG, "SetProfileTotalContactsTextView is pressed");
			// A new dialog is built on every tap; the 0 argument is passed as it stands.
			setEditProfileContactsListViewDialog = null;
			try{
				setEditProfileContactsListViewDialog = new SetEditProfileContactsListViewDialog(EditProfileNewActivity.this,0);
				setEditProfileContactsListViewDialog.show();
			}catch(Exception e){
				Log.d(TAG, ""+e);
			}
			break;
		case R.id.SetProfilePhonebookTextView:
			Log.d(TAG, "SetProfilePhonebookTextView is pressed");
			try{
				doLaunchContactPicker(v);
			}catch(Exception e){
				Log.d(TAG, ""+e);
			}
			break;
		// Runs the same three checks as Done, in the same order, and shows the matching alert for
		// the first that fails.
		case R.id.SetProfileContactEnterInnerLayout3:
			Log.d(TAG, "SetProfileContactEnterInnerLayout3 is pressed");

			try{
				if(ValidateContactCountryCode()){
					if(ValidateContactMsisdn()){
						if(!contact_msisdns_arrayList.contains(contact_countryCode.getText().toString().trim()+contact_msisdn.getText().toString().trim()) && isNumericAndGreaterThanZeroAndMinimumMsisdnLengthAndNotOwnNumber(contact_msisdn.getText().toString().trim(),false)){
							addToList(contact_countryCode.getText().toString().trim()+contact_msisdn.getText().toString().trim());
							// Only the number box is cleared, so the country code can be reused
							// for the next contact.
							contact_msisdn.setText(null);
						} else{
							generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditProfileNewActivity.this, this.getResources().getString(R.string.enterMsisdnDialog_editText_3_error), false, true, getResources().getColor(R.color.redColor));
						}
					} else{
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditProfileNewActivity.this, this.getResources().getString(R.string.enterMsisdnDialog_editText_2_error), false, true, getResources().getColor(R.color.redColor));
					}
				} else{ 
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditProfileNewActivity.this, this.getResources().getString(R.string.enterMsisdnDialog_editText_1_error), false, true, getResources().getColor(R.color.redColor));
				}
			}catch(Exception e){Log.d(TAG, ""+e);}
			break;
		default:
			break;
		}
	}

	/**
	 * Validate the Contact MSISDN value
	 * @return
	 */
	private boolean ValidateContactMsisdn(){
		// Checks only that the trimmed text is long enough; digits and value are checked in
		// isNumericAndGreaterThanZeroAndMinimumMsisdnLengthAndNotOwnNumber.
		if(contact_msisdn.getText().toString() != null && !"".equals(contact_msisdn.getText().toString().trim()) && contact_msisdn.getText().toString().trim().length() >= context.getResources().getInteger(R.integer.mobileNumber_min_length)){
			return true;
		} else{
			return false;
		}
	}

	/**
	 * Validate the Info edit box value for the required length
	 * @return
	 */
	private boolean ValidateInfoValue(){
		// Whitespace-only text trims to length 0, so it fails whenever the minimum is above zero.
		if(info_value.getText().toString() != null && info_value.getText().toString().trim().length() >= context.getResources().getInteger(R.integer.info_min_length)){
			return true;
		} else{
			return false;
		}
	}

	/**
	 * Validate the Contact countryCode value
	 * @return
	 */
	private boolean ValidateContactCountryCode(){
		// The typed code must be at least the minimum length, begin with '+' and hold no other '+'.
		if(contact_countryCode.getText().toString() != null && contact_countryCode.getText().toString().trim().length() >= context.getResources().getInteger(R.integer.countryCode_min_length_new) && contact_countryCode.getText().toString().indexOf('+') == 0 && generalOperations.countMatches(contact_countryCode.getText().toString().trim(), "+") <= 1){
			return true;
		} else{
			return false;
		}
	}

	/**
	 * During initial configuration the back press shows a close-application prompt instead of leaving;
	 * otherwise it returns to the previous profile screen.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "#### back key pressed");
		if(appConfigurationHappening)
		{
			try{
				generalOperations.CloseAppAlert(EditProfileNewActivity.this, "Do you want to close the application ?");
			}catch(Exception e){
				Log.d(TAG, ""+e);
			}
		} else{
			try{
				Intent setProfileActivity = null;
				// An edited profile returns to its detail screen and a new one to the profile
				// list; both get the user details, profile list and position back.
				if(edit_profileId != null){
					setProfileActivity=new Intent(getApplicationContext(),UserProfileDetailNewActivity.class);
				} else{
					setProfileActivity=new Intent(getApplicationContext(),ProfilesNewActivity.class);
				}						
				setProfileActivity.putExtra("userDetailMap", userDetailMap);
				setProfileActivity.putExtra("userProfilesMap", userProfilesMapList);
				setProfileActivity.putExtra("position", position);
				startActivity(setProfileActivity);
				overridePendingTransition(R.anim.open_activity_left_2_right, R.anim.close_activity_fade_out);
				finish();
			}catch(Exception e){
				Log.d(TAG, ""+e);
			}
		}
	}

	/**
	 * Launches the phone book contact picker
	 * @param view
	 */
	public void doLaunchContactPicker(View view) {
		// The request code ties the pick result to the CONTACT_PICKER_RESULT branch of
		// onActivityResult.
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent,
				CONTACT_PICKER_RESULT);
		overridePendingTransition(R.anim.open_activity_slide_down, R.anim.close_activity_fade_out);
	}

	/**
	 * Sub Method for checking if entered priority member msisdn is numeric and also greater than zero and also equals or length greater than minimum length   
	 * @param msisdn
	 * @return
	 */
	public boolean isNumericAndGreaterThanZeroAndMinimumMsisdnLengthAndNotOwnNumber(String msisdn,boolean contactChoosenFromPhoneBook){
		// Returns false on any parse failure, non-positive value, value under the minimum,
		// too-short length, or a match with the user's own number.
		boolean isNumeric = false;
		try{
			/**
			 * Replace the + from the msisdn first
			 */
			String msisdn_temp = msisdn.replace("+", "");
			// Phone-book numbers may carry the user's own country code. For example, with "+91",
			// "+919876543210" becomes "919876543210" and then "9876543210".
			if(contactChoosenFromPhoneBook && msisdn_temp.startsWith(countryCodeValue.replace("+", ""))){
				msisdn_temp = msisdn_temp.replaceFirst(countryCodeValue.replace("+", ""), "");
			}
			double d = Double.parseDouble(msisdn_temp);
			if(!(d <= 0) && !(d < context.getResources().getInteger(R.integer.mobileNumber_min_Value))){
				if(msisdn_temp.length() >= context.getResources().getInteger(R.integer.mobileNumber_min_length)){
					// The own-number test always prefixes the user's country code, not the one
					// typed, so "+91" plus "9876543210" is compared with fullMsisdn.
					if(!((countryCodeValue+msisdn_temp).equals(fullMsisdn))){
						isNumeric = true;
					}
				}
			}
		}catch(NumberFormatException e){}
		return isNumeric;
	}

	/**
	 * Dynamically add the contacts into the list
	 */
	public void addToList(String value){
		// Does not check for duplicates; callers do that first.
		contact_msisdns_arrayList.add(value);
		enterInfoAddedContactsTextView.setText(String.format(context.getResources().getString(R.string.ContactsAdded), contact_msisdns_arrayList.size()));
		// A size of exactly 1 means the list was just empty, so the contacts row and the "add
		// more" text are switched on once.
		if(contact_msisdns_arrayList.size() == 1){
			enterInfoAddedContactsLayout.setVisibility(View.VISIBLE);
			enter_info_dialog_browse_btn.setText(context.getResources().getString(R.string.AddMoreFromPhoneBook));
		}
	}

	/**
	 * Dynamically delete the contact from the list
	 * @param value
	 */
	public void deleteFromList(String value){
		// Removes the first equal entry, if any. The contacts row stays visible even when the
		// count drops to 0.
		contact_msisdns_arrayList.remove(value);
		enterInfoAddedContactsTextView.setText(String.format(context.getResources().getString(R.string.ContactsAdded), contact_msisdns_arrayList.size()));
	}

	/**
	 * Update  the Contact in the list
	 * @param position
	 * @param value
	 */
	public void updateToList(int position, String value){
		// Replaces the entry at the index without changing the count; an index outside the list
		// throws IndexOutOfBoundsException.
		contact_msisdns_arrayList.set(position, value);
		enterInfoAddedContactsTextView.setText(String.format(context.getResources().getString(R.string.ContactsAdded), contact_msisdns_arrayList.size()));
	}

	/**
	 * Handle the valid values as per the reuest code provided and add them into the contact list if some valid  MSISDN is found
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		Log.d(TAG, "!!!!!!!!!!!!!!!!onActivityResult!!!!!!!!!!!!!!!!!!!!!!!!!");
		// Cancelled picks and other request codes are only logged.
		if (resultCode == RESULT_OK) {
			switch (reqCode) {
			case (CONTACT_PICKER_RESULT):
				Cursor cursor = null;
				String msisdn = "";
				ArrayList<String> allNumbers = new ArrayList<String>();
				try {
					Uri result = data.getData();
					// The picked contact URI ends in the contact id, which selects that contact's
					// phone rows.
					String id = result.getLastPathSegment();
					cursor = getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
							new String[] { id }, null);
					int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
					if (cursor.moveToFirst()) {
						while (cursor.isAfterLast() == false) {
							msisdn = cursor.getString(phoneIdx);
							if(msisdn != null){
								// Keeps only digits and '+'. For example, "+91 98765-43210"
								// becomes "+919876543210" before correctTheMsisdn adjusts it with
								// the user's country code.
								msisdn = msisdn.replaceAll("[^\\d+]", "");
								msisdn = generalOperations.correctTheMsisdn(msisdn, countryCodeValue);
								// Repeats within this contact and numbers already in the profile
								// are skipped, so each number is offered at most once.
								if(msisdn != null && allNumbers.contains(msisdn)){
									cursor.moveToNext();
									continue;
								}
								if(msisdn != null && contact_msisdns_arrayList.contains(msisdn)){
									cursor.moveToNext();
									continue;
								}
								if(msisdn != null){
									// The phone-book flag lets the check drop the user's own
									// country-code prefix before testing length and value.
									if(!isNumericAndGreaterThanZeroAndMinimumMsisdnLengthAndNotOwnNumber(msisdn,true)){
										cursor.moveToNext();
										continue;
									}
								}
								allNumbers.add(msisdn);
							}
							cursor.moveToNext();
						}
					} else {
						Log.d(TAG, "no results actions");
					}
				} catch(Exception e){
					Log.d(TAG, ""+e);
				}finally {
					if(cursor != null && !cursor.isClosed()){
						cursor.close();
					}
					Log.d(TAG, "@@@@@@ allNumbers "+allNumbers);
					// Several numbers open a chooser dialog, exactly one is added directly, and
					// none leaves the list unchanged.
					if(allNumbers.size() > 1){
						ChooseMobileNumbersListViewDialog mobileNumbersListViewDialog = new ChooseMobileNumbersListViewDialog(allNumbers,EditProfileNewActivity.this);
						mobileNumbersListViewDialog.show();
					} else if(allNumbers.size() == 1){
						addToList(allNumbers.get(0));
					}
					// msisdn holds the last value read from the cursor, so it is empty only when
					// no row was read, and null when the last row had no number.
					if (msisdn == null || msisdn.length() == 0) {
						Log.d(TAG, "no numbers found actions");
					}
				}
				break;
			}
		} else {
			Log.d(TAG, "activity result error actions");
		}
	}
}
