/*
 * Lets the user set a status text and a duration, with a tappable list of saved statuses followed
 * by five fixed defaults. onCreate builds that list and fills the two fields, either from a
 * "statusDetailList" intent extra or, during app configuration, from the database. Tapping the
 * duration field opens DurationPickerDialog, which writes its choice back through
 * setDurationClickListener. Done re-reads both fields, validates them, checks connectivity and
 * hands the values to EditStatusAsyncTask. appConfigurationHappening, read once from the intent,
 * changes the back key, the Done label, the help text and what a too-short status does.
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.adapters.StatusAdapter;
import com.elteren.npd.asyncTasks.EditStatusAsyncTask;
import com.elteren.npd.dialogs.DurationPickerDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.StatusOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class EditStatusNewActivity extends Activity implements View.OnClickListener, DurationPickerDialog.SetDurationListener{


	private String TAG =  this.getClass().getSimpleName();
	private ActionBar mActionBar = null;
	private LayoutInflater mInflater = null;
	private View mCustomView = null;
	private EditText StatusEditText = null;
	private EditText StatusDurationEditText = null;
	private LinearLayout actionBarSetStatusHelpLayout = null;
	private LinearLayout actionBarSetStatusDoneLayout = null;
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	private String StatusValue = null;
	private String durationValue = null;
	private HashMap<String, String> userDetailMap = null;
	/**
	 * Set from the "appConfigurationHappening" extra; it stays false when the extra is absent or
	 * onCreate returns before reading it.
	 */
	private boolean appConfigurationHappening = false;
	/**
	 * Only index 1 (status text) and index 2 (duration text) are read here, so any list stored
	 * here needs at least three entries.
	 */
	private ArrayList<String> statusDetailList = null;
	private DataBaseInitializerNew myDbHelper = null;
	private StatusOperationsNew statusOperationsNew = new StatusOperationsNew();
	
	/**
	 * Backs both the adapter and the item-click handler, so a row position maps straight to an
	 * index here; it is also passed to EditStatusAsyncTask.
	 */
	private ArrayList<String> statusList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "#### EditStatusNewActivity started");

		setContentView(R.layout.activity_new_set_status);

		StatusEditText = (EditText)findViewById(R.id.StatusEditText);
		StatusDurationEditText = (EditText)findViewById(R.id.StatusDurationEditText);
		StatusDurationEditText.setOnClickListener(this);
		TextView editStatusHelpLayoutTextView = (TextView)findViewById(R.id.editStatusHelpLayoutTextView);

         
		ListView listStatus = 	(ListView)findViewById(R.id.list_status);
		
		// Must run before the adapter is built, because it assigns statusList; the adapter would
		// otherwise get null.
		createStatusList();
		
		StatusAdapter adapter = new StatusAdapter(EditStatusNewActivity.this, statusList);
		
		listStatus.setAdapter(adapter);
		listStatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				String status = statusList.get(position);
				// An empty entry leaves the field untouched; otherwise the cursor is placed after
				// the copied text.
				if(!TextUtils.isEmpty(status)){
					StatusEditText.setText(status);
					StatusEditText.setSelection(status.length());
				}
				
				
			}
		});
		


		try {
			Bundle extras = getIntent().getExtras();
			// With no extras onCreate returns here, skipping initializeActionBar, so the Help and
			// Done buttons are never wired.
			if (extras != null) {
				try {
					appConfigurationHappening = extras.getBoolean("appConfigurationHappening");
					userDetailMap = (HashMap<String, String>) extras.get("userDetailMap");

					// A caller-supplied list takes precedence; the database is read only when no
					// list was passed and configuration is under way.
					if(extras.get("statusDetailList") != null){
						statusDetailList = (ArrayList<String>) extras.get("statusDetailList");
						StatusEditText.setText(statusDetailList.get(1));
						StatusEditText.setSelection(statusDetailList.get(1).length());
						StatusDurationEditText.setText(statusDetailList.get(2));
					}else if(appConfigurationHappening){
						try{
							myDbHelper  = new DataBaseInitializerNew(this.getApplicationContext());
							myDbHelper.openDataBase();
							statusDetailList = statusOperationsNew.getUserStatus(myDbHelper);
							if(statusDetailList != null){
								StatusEditText.setText(statusDetailList.get(1));
								StatusEditText.setSelection(statusDetailList.get(1).length());
								StatusDurationEditText.setText(statusDetailList.get(2));
							}
						}catch(Exception e){
							Log.d(TAG, ""+e);
						}finally{
							try{
								if(myDbHelper != null){
									myDbHelper.close();
								}
								myDbHelper = null;
							}catch(Exception e){
							}
							statusOperationsNew = null;
						}
					}

				} catch (Exception e) {
					Log.d(TAG, ""+e);
					// Any failure while reading the extras also returns before the action bar is
					// set up.
					return;
				}
			}else{
				return;
			}
		} catch (Exception e) {
			Log.d(TAG, ""+e);
			return;
		}
		try {
			initializeActionBar();
			// The first-time help text replaces the layout's default only during configuration.
			if(appConfigurationHappening){
				editStatusHelpLayoutTextView.setText(R.string.EditstatusFistTimeHelpLayout);
			}
		} catch (Exception e) {
			Log.d(TAG,""+e);
		}
	}

	private void initializeActionBar(){
		try {
			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);

			mInflater = LayoutInflater.from(this);
			mCustomView = mInflater.inflate(R.layout.actionbar_set_status, null);
			actionBarSetStatusHelpLayout = (LinearLayout)mCustomView.findViewById(R.id.actionBarSetStatusHelpLayout);
			actionBarSetStatusDoneLayout = (LinearLayout)mCustomView.findViewById(R.id.actionBarSetStatusDoneLayout);
			actionBarSetStatusHelpLayout.setOnClickListener(this);
			actionBarSetStatusDoneLayout.setOnClickListener(this);
			// Outside configuration the Done label is swapped for doneActionBarHeader; during
			// configuration the layout's own text stays.
			if(!appConfigurationHappening){
				((TextView)mCustomView.findViewById(R.id.actionBarSetStatusDone)).setText(R.string.doneActionBarHeader);
			}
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
		
		VyuCallApplication.getInstance().trackScreenView("Status edit Screen");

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
		// After the base finish, the references held by this activity are dropped; statusList,
		// myDbHelper and appConfigurationHappening are left as they are.
		super.finish();
		mActionBar = null;
		mInflater = null;
		mCustomView = null;
		generalOperations = null;
		StatusEditText = null;
		StatusDurationEditText = null;
		actionBarSetStatusHelpLayout = null;
		actionBarSetStatusDoneLayout = null;
		generalOperations = null;
		StatusValue = null;
		durationValue = null;
		userDetailMap = null;
		statusDetailList = null;
		statusOperationsNew = null;
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "#### back key pressed");
		try
		{

			// During configuration, back asks whether to close the app; otherwise it opens
			// ShowStatusNewActivity with the same userDetailMap and finishes this screen.
			if(appConfigurationHappening)
			{
				generalOperations.CloseAppAlert(EditStatusNewActivity.this, "Do you want to close the application ?");

			}else{

				Intent intent = new Intent(getApplicationContext(), ShowStatusNewActivity.class);
				intent.putExtra("userDetailMap", userDetailMap);
				startActivity(intent);
				overridePendingTransition(R.anim.open_activity_left_2_right, R.anim.close_activity_fade_out);
				finish();
			}
		}
		catch(Exception e)
		{
			Log.d(TAG, ""+e);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) 
		{
		case R.id.actionBarSetStatusHelpLayout:
			try 
			{
				Intent i = new Intent(getApplicationContext(), WebViewNewActivity.class);
				i.putExtra("header", "Status Help");
				i.putExtra("url", "file:///android_asset/htmls/status_help.html");
				i.putExtra("callingActivity", PropertiesNew.ACTIVITY_EDIT_STATUS);
				startActivity(i);
				overridePendingTransition(R.anim.open_activity_slide_down, R.anim.close_activity_fade_out);

			} catch (Exception e) {

			}
			break;


		case R.id.actionBarSetStatusDoneLayout:

			// Both values are re-read from the fields on every press, so picker or list changes
			// made since onCreate are included.
			StatusValue = StatusEditText.getText().toString();
			durationValue = StatusDurationEditText.getText().toString();

			if(ValidateStatusValue())
			{
				if(ValidateStatusDuration())
				{
					// A result of '0' from isMobileDataOrWifiOn means no connection; a red alert
					// is shown and no task is started.
					if(generalOperations.isMobileDataOrWifiOn(this) == '0')
					{
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditStatusNewActivity.this, getResources().getString(R.string.mobileDataNotActive), false, true, getResources().getColor(R.color.redColor));	
					}
					else{

						try 
						{
							EditStatusAsyncTask editStatusAsyncTask = new EditStatusAsyncTask(this, StatusValue, durationValue,appConfigurationHappening,userDetailMap,statusList);
							editStatusAsyncTask.execute();
						} catch (Exception e) {
							Log.d(TAG,""+e);
						}
					}
				}
				else{
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditStatusNewActivity.this, getResources().getString(R.string.enterStatusDurationValidation), false, true, getResources().getColor(R.color.redColor));	

				}
			}
			else{
				// During configuration, a status below the minimum length acts as a skip: the
				// configuration level preference is set to 7 and FinishNewActivity opens. Outside
				// configuration the validation alert is shown instead.
				if(appConfigurationHappening)
				{
					try 
					{
						generalOperations.setIntSharedPreferenceValue(getApplicationContext(),"pref_app_configuration_level", 7);
						Intent i = new Intent(getApplicationContext(), FinishNewActivity.class);
						i.putExtra("appConfigurationHappening", appConfigurationHappening);
						i.putExtra("userDetailMap", userDetailMap);
						startActivity(i);
						overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
						finish();

					} catch (Exception e) {
						Log.d(TAG,""+e);
					}
				}
				else{
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditStatusNewActivity.this, getResources().getString(R.string.enterStatusValidation), false, true, getResources().getColor(R.color.redColor));							

				}
			}

			break;

		case R.id.StatusDurationEditText:
		case R.id.SkipSetStatusTextView:
			// The picker is seeded with the field's current text, and its result comes back
			// through setDurationClickListener.
			try {
				durationValue = StatusDurationEditText.getText().toString();
				DurationPickerDialog dialog = new DurationPickerDialog(this, durationValue);
				dialog.show();
			} catch (Exception e) {
				Log.d(TAG,""+e);
			}

			break;
		}
	}

	private boolean ValidateStatusValue() {
		// A null value fails; otherwise the trimmed length is compared with the status_min_length
		// resource.
		return (StatusValue != null) && (StatusValue.trim().length() >= getResources().getInteger(R.integer.status_min_length));
	}

	private boolean ValidateStatusDuration() {
		// The same resource is used both as a minimum length and as a minimum number; for example,
		// with a minimum of 1, "0" passes the length test (1 >= 1) but fails the value test (0 <
		// 1). Because && short-circuits, parseInt runs only after the length test passes, and
		// non-numeric text makes it throw NumberFormatException.
		return (durationValue != null) && (durationValue.trim().length() >= getResources().getInteger(R.integer.status_duration_min_length))&& (Integer.parseInt(durationValue.trim()) >= getResources().getInteger(R.integer.status_duration_min_length));
	}

	@Override
	public void setDurationClickListener(String durationValue) {
		// Only the field is updated; durationValue is taken from the field again when Done is
		// pressed.
		StatusDurationEditText.setText(durationValue);
	}
	
	private void createStatusList(){
		try {
			statusList = new ArrayList<String>();
			ArrayList<String> oldstatusList = new ArrayList<String>();
			
			//get the list of status from shared preferences
			ArrayList<String> listOfStatus  = generalOperations.getListOfStatusStringSharedPreferenceValue(this, "SetOfStatus");
			if(listOfStatus != null && listOfStatus.size()> 0){
				
				// Reversed so the last stored entry comes first in the list.
				Collections.reverse(listOfStatus);
				statusList.addAll(listOfStatus);
			}
			
			//add default status
			statusList.add("Online");
			statusList.add("Busy");
			statusList.add("Available");
			statusList.add("In Office");
			statusList.add("In Meeting");
			
		} catch (Exception e) {
		}
	}
	
}
