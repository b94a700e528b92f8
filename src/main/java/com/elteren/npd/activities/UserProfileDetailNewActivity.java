/*
 * Shows one profile, picked by position from a list of profile maps passed in the Intent. It lists
 * the profile's contacts, each number with its contact name where one is found, and shows the
 * profile's value. Custom action bar buttons either open the editor or run a delete task. Both
 * actions, and the back key, forward the same user map, profile list and position, so the next
 * screen can rebuild its state. onTouch arbitrates scrolling between the outer ScrollView and the
 * inner scrollable contacts text.
 */
package com.elteren.npd.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.asyncTasks.DeleteProfileNewAsynckTask;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.ProfileOperationsNew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class UserProfileDetailNewActivity extends Activity implements View.OnClickListener,View.OnTouchListener{

	private String  TAG = this.getClass().getSimpleName();
	private ActionBar mActionBar = null;
	private LayoutInflater mInflater = null;
	private View mCustomView=null;
	private LinearLayout actionBarProfileDetailEditLayout=null;
	private LinearLayout actionBarProfileDetailDeleteLayout=null;
	private TextView UserProfileDetailContactsTextView2=null;
	private TextView UserProfileDetailTextView2=null;
	/**
	 * Passed along unchanged to every screen opened from here.
	 */
	private HashMap<String,String> userDetailMap=null;
	/**
	 * Index into userProfilesMapList of the profile being shown; it stays 0 when the extra is
	 * absent.
	 */
	private int position= 0;
	private String info_id=null;
	private String profileValue= null;
	private ScrollView full_screen_scroll =null;
	String number = null;
	ArrayList<String> contact_msisdns_arrayList = new ArrayList<String>();
	/**
	 * One line per number, either "name : number" or just the number when no contact name is
	 * found.
	 */
	StringBuilder namePlusMsisdn = new StringBuilder();
	/**
	 * Comma-separated names, using the number in place of a missing name.
	 */
	StringBuilder namesOnly = new StringBuilder();
	String name_separator= " : ";
	char new_line='\n';
	private HashMap<String,String> innerHashMap;
	private ArrayList<HashMap<String,String>> userProfilesMapList;
	String name=null; 
	ProfileOperationsNew profileOperationsNew = new ProfileOperationsNew();
	GeneralOperationsNew generalOperations =  new GeneralOperationsNew();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "#### ProfilesNewActivity started");
		setContentView(R.layout.activity_new_user_profile_detail);
		UserProfileDetailContactsTextView2 = (TextView)findViewById(R.id.UserProfileDetailContactsTextView2);
		UserProfileDetailTextView2=(TextView)findViewById(R.id.UserProfileDetailTextView2);
		full_screen_scroll = (ScrollView)findViewById(R.id.UserProfileDetailScroll);
		// Both scrollable views report touches to onTouch so nested scrolling can be arbitrated.
		full_screen_scroll.setOnTouchListener(this);
		UserProfileDetailContactsTextView2.setMovementMethod(ScrollingMovementMethod.getInstance());
		UserProfileDetailContactsTextView2.setOnTouchListener(this);;
		try{
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			userDetailMap= (HashMap<String,String>) extras.get("userDetailMap");
			if(extras.get("userProfilesMap")!=null){
				userProfilesMapList = (ArrayList<HashMap<String,String>>)extras.get("userProfilesMap");
			}
			if(extras.get("position")!=null){
			position= Integer.valueOf(extras.getInt("position"));
			}
			// Needs the userProfilesMap extra and a position inside its range. Otherwise the
			// exception goes to the catch below, and initializeActionBar is skipped.
			innerHashMap = userProfilesMapList.get(position);
			Log.d(TAG, "###### position "+position);
			Log.d(TAG, "###### innerHashMap "+innerHashMap);
			number = innerHashMap.get("number");
			if(number!=null){
			// The number field holds numbers separated by pipes. split takes a regex, so the pipe
			// is escaped: "111|222" becomes ["111", "222"].
			contact_msisdns_arrayList = new ArrayList<String>(Arrays.asList(number.split("\\|")));
			for(int i=0;i<contact_msisdns_arrayList.size();i++){
				name = profileOperationsNew.FetchDisplayNameViaPhoneNumber(contact_msisdns_arrayList.get(i),this);
				// For example, if 111 resolves to "Ann" and 222 has no contact, namePlusMsisdn
				// ends up as "Ann : 111\n222\n" and namesOnly as "Ann , 222".
				if (name != null && !"".equals(name)) {
					namePlusMsisdn = namePlusMsisdn.append(name).append(name_separator).append(contact_msisdns_arrayList.get(i)).append(new_line);
					if(namesOnly.length() == 0){
						namesOnly = namesOnly.append(name);
					}else{
						namesOnly = namesOnly.append(" , ").append(name);
					}
				}else{
					namePlusMsisdn = namePlusMsisdn.append(contact_msisdns_arrayList.get(i)).append(new_line);
					if(namesOnly.length() == 0){
						namesOnly = namesOnly.append(contact_msisdns_arrayList.get(i));
					}else{
						namesOnly = namesOnly.append(" , ").append(contact_msisdns_arrayList.get(i));
					}
				}
				// Cleared so a name found for one number cannot carry over to the next.
				name = null;
			}
			}
			info_id = innerHashMap.get("info_id");
			profileValue = innerHashMap.get("value");
			// With no numbers, the ProfileSetForContacts string is shown instead, and namesOnly
			// then points to the same builder.
			if(number==null){
				namePlusMsisdn = namePlusMsisdn.append(getResources().getString(R.string.ProfileSetForContacts));
				namesOnly = namePlusMsisdn;
			}
			UserProfileDetailContactsTextView2.setText(namePlusMsisdn);
			UserProfileDetailTextView2.setText(profileValue);
		}
		initializeActionBar();
		}catch(Exception e){
			Log.d(TAG, ""+e);	
		}
	}
	/**
	 * Replaces the home icon and title with a custom layout whose edit and delete areas send their
	 * clicks to onClick.
	 */
	private void initializeActionBar(){
		try{
			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);
			mInflater = LayoutInflater.from(this);
			mCustomView = mInflater.inflate(R.layout.actionbar_profile_detail, null);
			actionBarProfileDetailEditLayout = (LinearLayout) mCustomView.findViewById(R.id.actionBarProfileDetailEditLayout);
			actionBarProfileDetailEditLayout.setOnClickListener(this);
			actionBarProfileDetailDeleteLayout = (LinearLayout) mCustomView.findViewById(R.id.actionBarProfileDetailDeleteLayout);
			actionBarProfileDetailDeleteLayout.setOnClickListener(this);
			mActionBar.setCustomView(mCustomView);		
			mActionBar.setDisplayShowCustomEnabled(true);
		}catch(Exception e){
			Log.d(TAG, ""+e);	
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "#### ON RESUME");
		super.onResume();
		VyuCallApplication.getInstance().trackScreenView("User Profile detail Screen");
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
	public void finish(){
		// Drops references after super.finish; nothing here may use these fields afterwards.
		super.finish();
		mActionBar= null;
		mInflater= null;
		mCustomView = null;
		actionBarProfileDetailEditLayout=null;
		actionBarProfileDetailDeleteLayout=null;
		UserProfileDetailContactsTextView2=null;
		UserProfileDetailTextView2=null;
		userDetailMap = null;
		userProfilesMapList = null;
		info_id=null;
		profileValue= null;
		full_screen_scroll = null;
		innerHashMap = null;
		number = null;
		contact_msisdns_arrayList = null;
		namePlusMsisdn = null;
		namesOnly = null;
		name_separator = null;
		name = null;
		profileOperationsNew = null;
		generalOperations = null;
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "#### back key pressed");
		try{
			Intent i = new Intent(getApplicationContext(),ProfilesNewActivity.class);
			i.putExtra("userDetailMap", userDetailMap);
			i.putExtra("userProfilesMap", userProfilesMapList);
			i.putExtra("position", position);
			startActivity(i);
			overridePendingTransition(R.anim.open_activity_left_2_right,R.anim.close_activity_fade_out);
			finish();
		}catch(Exception e){
			Log.d(TAG, ""+e);
		}
	}
	@Override
	public void onClick(View v) {

		// Edit opens the profile editor with appConfigurationHappening set to false. Delete first
		// checks connectivity: a '0' result shows a red alert, and any other result starts the
		// delete task with the id, both maps and the position.
		switch (v.getId()) {

		case R.id.actionBarProfileDetailEditLayout:
			try{
				Intent i = new Intent(getApplicationContext(),EditProfileNewActivity.class);
				i.putExtra("profileId", info_id);
				i.putExtra("profileValue", profileValue);
				i.putExtra("contact_msisdns_arrayList", contact_msisdns_arrayList);
				i.putExtra("appConfigurationHappening", false);
				i.putExtra("userDetailMap", userDetailMap);
				i.putExtra("userProfilesMap", userProfilesMapList);
				i.putExtra("position", position);
				startActivity(i);
				overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
				finish();
			}catch(Exception e){
				Log.d(TAG, ""+e);	
			}
			break;
		case R.id.actionBarProfileDetailDeleteLayout:
			try{
				if(generalOperations.isMobileDataOrWifiOn(this)=='0'){
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(this,getResources().getString(R.string.mobileDataNotActive),false, true,getResources().getColor(R.color.redColor));
				}else{
					DeleteProfileNewAsynckTask deleteProfileNewAsynckTask= new DeleteProfileNewAsynckTask(this,info_id, userDetailMap, userProfilesMapList, position);
					deleteProfileNewAsynckTask.execute(new String[0]);
				}
			}catch(Exception e){
				Log.d(TAG, ""+e);	
			}
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent e)
	{
		switch (v.getId())         
		{
		case R.id.UserProfileDetailScroll:
			UserProfileDetailContactsTextView2.getParent().requestDisallowInterceptTouchEvent(false);
			full_screen_scroll.getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case R.id.UserProfileDetailContactsTextView2:
			full_screen_scroll.getParent().requestDisallowInterceptTouchEvent(false);
			UserProfileDetailContactsTextView2.getParent().requestDisallowInterceptTouchEvent(true);
			break;
		}
		return false;
	}
}
