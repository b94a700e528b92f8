/*
 * Shows the closing screen of a setup flow, with an invite row in the layout and a done button in
 * a custom action bar. onCreate inflates the layout, registers this activity as click listener for
 * the invite row and, through initializeActionBar, for the done button; onClick routes both by
 * view id. Done stores three shared preference values, opens DashBoardNewActivity and finishes
 * this screen, while the back key goes to a close prompt instead of leaving.
 */
package com.elteren.npd.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.UtilitiesNew;

public class FinishNewActivity extends Activity implements View.OnClickListener
{
	/**
	 * Built from the runtime class's simple name and used as the tag for every log line in this
	 * class except the invite handler's.
	 */
	private String TAG = getClass().getSimpleName();
	
	private ActionBar mActionBar = null;
	private LayoutInflater mInflater = null;
	private View mCustomView = null;
	private LinearLayout actionBarFinishDoneLayout = null;
	/**
	 * Used by the back and done handlers; finish() sets it to null.
	 */
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "#### FinishNewActivity started");
		setContentView(R.layout.activity_new_finish);
		LinearLayout shareLinear=(LinearLayout)findViewById(R.id.linear_invite_finish);
		shareLinear.setOnClickListener(this);
		initializeActionBar();
	}
	
	
	/**
	 * Hides the home icon and title and installs actionbar_finish as the bar's custom view; any
	 * exception, such as getActionBar() returning null when the theme has no action bar, is only
	 * logged, and the screen then has no done button.
	 */
	@SuppressLint("InflateParams") private void initializeActionBar()
	{
		try
		{		
			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);

			mInflater = LayoutInflater.from(this);
			// Inflated with a null root because the view has no parent until setCustomView
			// attaches it to the bar.
			mCustomView = mInflater.inflate(R.layout.actionbar_finish, null);
			
			actionBarFinishDoneLayout = (LinearLayout)mCustomView.findViewById(R.id.actionBarFinishDoneLayout);
			actionBarFinishDoneLayout.setOnClickListener(this);
			
			mActionBar.setCustomView(mCustomView);
			mActionBar.setDisplayShowCustomEnabled(true);
		}
		catch (Exception e)
		{
			Log.d(TAG, ""+e);
		}
	}
	
	@Override
	protected void onResume()
	{
		Log.d(TAG, "#### ON RESUME");
		super.onResume();
		// Reports this screen name to the application-level tracker on every resume, not just the
		// first.
		VyuCallApplication.getInstance().trackScreenView("Finish Configuration Screen");
	}

	@Override
	protected void onPause()
	{
		Log.d(TAG, "#### ON PAUSE####");
		super.onPause();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	
	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "##### onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void finish() 
	{
		// The superclass finish runs first, then the view and helper references are dropped.
		super.finish();
		mActionBar = null;
		mInflater = null;
		mCustomView = null;
		generalOperations = null;
		actionBarFinishDoneLayout = null;
	}
	
	
	@Override
	public void onBackPressed() 
	{
		// super.onBackPressed() is never called, so the back key alone does not finish this
		// screen; it only hands control to the close prompt.
		Log.d(TAG, "#### back key pressed");
		try
		{
			generalOperations.CloseAppAlert(this, "Do you want to close the application ?");
		}
		catch (Exception e)
		{
			Log.d(TAG, ""+e);
		}
	}

	
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) 
		{
			case R.id.linear_invite_finish:
				try{	
					
					// Sharing goes only to one specific messaging app's package; when that package
					// is missing the user sees a toast and no intent is sent.
					if(UtilitiesNew.isAppInstalled("com.whatsapp", FinishNewActivity.this)){
						Intent whatsappIntent= new Intent(Intent.ACTION_SEND); 
						whatsappIntent.setType("text/plain");
						whatsappIntent.setPackage("com.whatsapp");
						// The shared text is the Share_text string followed by a store listing
						// link built from getPackageName(), so the link always matches this app's
						// id.
						whatsappIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.Share_text)+"https://play.google.com/store/apps/details?id="+getPackageName());
						
						try {
							startActivity(whatsappIntent);
						} catch (ActivityNotFoundException ex) {
							Log.d("exception>>>>>>", ""+ex);
						}
					}
					else{
						Toast.makeText(FinishNewActivity.this,"Please install Whatsapp to invite friends", Toast.LENGTH_LONG).show();
					}
				}
				catch(Exception e){
					Log.d("exception>>>>>>", ""+e);
				}
			break;

			case R.id.actionBarFinishDoneLayout:
				try
				{
					// All three preferences are written before the dashboard starts, so it reads
					// the configured level and both flags as true.
					generalOperations.setIntSharedPreferenceValue(getApplicationContext(), "pref_app_configuration_level", 8);
					generalOperations.setBooleanSharedPreferenceValue(getApplicationContext(), "pref_is_status_on", true);
					generalOperations.setBooleanSharedPreferenceValue(getApplicationContext(), "pref_is_service_on", true);
					
					Intent i = new Intent(getApplicationContext(), DashBoardNewActivity.class);
					
					i.putExtra("startBGService", true);
					startActivity(i);
					// Must follow startActivity so the custom animation applies to this
					// transition.
					overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
					// Removes this screen so back from the dashboard does not return here.
					finish();
				}
				catch (Exception e)
				{
					Log.d(TAG, ""+e);
				}
			break;
			
		}
	}

}
