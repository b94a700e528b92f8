/*
 * Shows a splash screen, prepares the app database and then, after a short delay, opens the setup
 * or main screen that matches the stored configuration level. onCreate copies the database, reads
 * the level and checks the device language, and only then posts the routing Runnable on a Handler.
 * The Handler and the Runnable are kept in fields so that finish can remove a Runnable that has
 * not run yet. Any failure along the way stops at an alert or a log entry, and no navigation is
 * scheduled.
 */
package com.elteren.npd.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.operations.GeneralOperationsNew;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SplashScreenNewActivity extends Activity  {

	private String TAG = getClass().getSimpleName();
	/**
	 * Delay in milliseconds before the routing Runnable runs: 2000 ms is two seconds.
	 */
	private int SPLASH_TIME_OUT = 2000;
	private Handler handler = null;
	private DataBaseInitializerNew myDbHelper = null;
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	/**
	 * Stored setup progress; the Runnable reads this field when it runs to choose the next screen.
	 */
	private int app_configuration_level = 0;
	/**
	 * Kept so that finish can cancel the pending post.
	 */
	private Runnable myRunnable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_splash);
		Log.d(TAG, "####### SplashScreenNewActivity");

		myDbHelper = new DataBaseInitializerNew(getApplicationContext());
		try {
			myDbHelper.createDataBase();
		} catch (IOException ioe) {
			Log.d(TAG, "Unable to create database ::: " + ioe);
			try{
				generalOperations.ExitAppAlert(this,getResources().getString(R.string.installation_error));
			}catch(Exception e){
				Log.d(TAG, ""+e);	
			}
			return;
		} finally {
			try{
				if (myDbHelper != null) {
					myDbHelper.close();
				}
				myDbHelper = null;
			}catch(Exception e){
				Log.d(TAG, ""+e);	
			}

		}
		try{
			app_configuration_level = generalOperations.getIntSharedPreferenceValue(getApplicationContext(),"pref_app_configuration_level");

			try{
				// On a non-English device an exit alert is shown and the method returns before the
				// Handler exists, so nothing is posted.
				if(!generalOperations.isDeviceLanguageEnglish()){
					generalOperations.ExitAppAlert(this,getResources().getString(R.string.nonEnglishDevice));
					return;
				}
			}catch(Exception e){
				Log.d(TAG, ""+e);	
				return;
			}
			handler = new Handler();
			handler.postDelayed(createNextActivityThread(),SPLASH_TIME_OUT);
		}catch(Exception e){
			Log.d(TAG, ""+e);	
			return;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	@Override
	public void finish(){
		super.finish();
		try{
			if(handler!=null){
				handler.removeCallbacks(myRunnable);
			}
		}catch(Exception e){
			Log.d(TAG, ""+e);	
		}finally{
			handler = null;
		}
		generalOperations = null;
	}




	/**
	 * Builds the routing Runnable. Level 1 opens registration, 3 photo, 4 video tone, 5 profile
	 * edit, 6 status, 7 finish and 8 the dashboard. For example, level 5 sends null profileId and
	 * profileValue, an empty contact list and position 0.
	 */
	private Runnable createNextActivityThread(){
		try{
			myRunnable = 
					new Runnable(){
				@Override
				public void run(){
					Intent i = null;
					try{
						LinkedHashMap <String,String> userDetailMap = generalOperations.getUserRegistrationDetailPreferenceValue(SplashScreenNewActivity.this);
						if(app_configuration_level == 1) {
							i = new Intent(getApplicationContext(),EditRegistrationNewActivity.class);
							VyuCallApplication.getInstance().trackEvent("App Configuration Level", "Before Registration", "");
						}else if(app_configuration_level ==3){
							i = new Intent(getApplicationContext(),EditProfilePhotoNewActivity.class);
						}else if(app_configuration_level ==4){
							i = new Intent(getApplicationContext(),EditVideoToneNewActivity.class);
						}else if(app_configuration_level ==5){
							i = new Intent(getApplicationContext(),EditProfileNewActivity.class);
							String param = null;
							i.putExtra("profileId", param);
							i.putExtra("profileValue", param);
							i.putExtra("contact_msisdns_arrayList", new ArrayList<String>());
							i.putExtra("position", 0);
						}else if(app_configuration_level ==6){
							i = new Intent(getApplicationContext(),EditStatusNewActivity.class);
						}else if(app_configuration_level ==7){
							i = new Intent(getApplicationContext(),FinishNewActivity.class);
							VyuCallApplication.getInstance().trackEvent("App Configuration Level", "Configurations Finished", "");
						}else if(app_configuration_level ==8){
							i = new Intent(getApplicationContext(),DashBoardNewActivity.class);
							i.putExtra("startBGService", true);
						}	
						// Levels below 8 mark the target as part of setup. Levels 3 to 7 also
						// carry the user details, which registration at level 1 does not get.
						if(app_configuration_level<8){
							i.putExtra("appConfigurationHappening", true);
						}
						if(app_configuration_level<8 &&  app_configuration_level!=1){
							i.putExtra("userDetailMap", userDetailMap);
						}
						startActivity(i);
						overridePendingTransition(R.anim.open_activity_fade_in, R.anim.close_activity_fade_out);
						// Finishing after the start removes the splash screen from the back stack.
						finish();
					}catch(Exception e){
						Log.d(TAG, ""+e);	
					}
				}
			};	
		}catch(Exception e){
			Log.d(TAG, ""+e);	
		}
		return myRunnable;
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "@@@@ ON RESUME@@@@@@@");
		super.onResume();
		VyuCallApplication.getInstance().trackScreenView("Splash Screen");	
	}
	
	
}
