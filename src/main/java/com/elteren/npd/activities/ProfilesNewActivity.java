/*
 * Lists a user's profiles passed in through intent extras and routes to the detail, edit and help
 * screens. onCreate reads the user map, the profile list, an optional scroll position and an
 * "opened from dashboard" flag, then either fills the ListView through ProfilesListViewAdapterNew
 * or shows an empty-state layout. When opened from the dashboard with a network connection, it
 * also starts CheckOwnUpdateFromServerAsyncTask on the thread pool. Every navigation path calls
 * cancelAsyncTask before starting the next activity, and the static activity_running flag is set
 * on creation and cleared by finish() or by cancelAsyncTask when a task exists.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.adapters.ProfilesListViewAdapterNew;
import com.elteren.npd.asyncTasks.CheckOwnUpdateFromServerAsyncTask;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.ProfileOperationsNew;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfilesNewActivity extends Activity implements View.OnClickListener 
{
	private String TAG = getClass().getSimpleName();
	
	/**
	 * Static, so it is shared by all instances and stays readable after this activity is gone.
	 */
	public static boolean activity_running = false;
	
	private ActionBar mActionBar = null;
	private LayoutInflater mInflater = null;
	private View mCustomView = null;
	private LinearLayout actionBarProfilesHelpLayout = null;
	
	private HashMap<String, String> userDetailMap = null;
	private ArrayList<HashMap<String, String>> userProfilesMapList;
	
	private LinearLayout AddProfilesNOprofile = null;
	private ListView NewContactsListView = null;
	private TextView AddProfilesTextView = null;
	private ProfilesListViewAdapterNew adapter;
	
	/**
	 * Scroll target taken from the "position" extra; stays 0 when the extra is absent.
	 */
	private int position = 0;
	/**
	 * Gates the background server check and is reset to false by cancelAsyncTask.
	 */
	private boolean accessedFromDashBoard = false;
	
	/**
	 * Kept so cancelAsyncTask can stop the task and drop the reference.
	 */
	private CheckOwnUpdateFromServerAsyncTask checkOwnUpdateFromServerAsyncTask = null;
	
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	public ProfileOperationsNew profileOperationsNew = new ProfileOperationsNew();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "#### ProfilesNewActivity started");
		setContentView(R.layout.activity_new_profiles_listview);
		
		activity_running = true;
		
		NewContactsListView=(ListView)findViewById(R.id.NewContactsListView);
		AddProfilesTextView=(TextView)findViewById(R.id.AddProfilesTextView);
		AddProfilesTextView.setOnClickListener(this);
		
		try
		{
				Bundle extras = getIntent().getExtras();
				if (extras != null) 
				{
					try
					{
						// An unchecked cast from the serialized extra; a value of another type
						// throws ClassCastException, which is caught below and skips the rest of
						// the setup.
						userDetailMap=(HashMap<String, String>) extras.get("userDetailMap");
						
						// Stays false when the extra is missing.
						if(extras.get("accessedFromDashBoard") != null) 
							accessedFromDashBoard = (Boolean) extras.get("accessedFromDashBoard");
						
						
						if(extras.get("userProfilesMap") != null) 
							userProfilesMapList = (ArrayList<HashMap<String, String>>) extras.get("userProfilesMap");
					
						
						initializeActionBar();
						
					
						// A null or empty list takes the else branch, which shows the empty-state
						// layout and hides the ListView.
						if(userProfilesMapList != null && userProfilesMapList.size() != 0)
						{
							adapter = new ProfilesListViewAdapterNew(this, userProfilesMapList);
							NewContactsListView.setAdapter(adapter);
							
							if(extras.get("position") != null)
							{
								position = Integer.valueOf(extras.getInt("position"));
								
								try
								{
									// Scrolls only when the stored index is at most the list size;
									// for example, with three profiles and position 2 the list
									// opens at the third row.
									if(position <= userProfilesMapList.size())
									{
										NewContactsListView.setSelection(position);
									}
								}
								catch (Exception e)
								{
									Log.d(TAG, ""+e);
								}
								
							}
							
							NewContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
							{
								@Override
								public void onItemClick( AdapterView<?> parent, View view, int position, long id) 
								{	
									Log.d(TAG, "getting values from selected ListItem");
									
									try
									{
										Intent i = new  Intent(getApplicationContext(), UserProfileDetailNewActivity.class);
										// The user and profile data are passed along so the detail
										// screen has the full list and the tapped index.
										i.putExtra("userDetailMap", userDetailMap);
										i.putExtra("userProfilesMap", userProfilesMapList);
										i.putExtra("position", position);
										
										// Cancelled before the next screen starts so the server
										// check does not keep running after this one finishes.
										cancelAsyncTask();
										startActivity(i);
										overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
										finish();
									}
									catch (Exception e)
									{
										Log.d(TAG, ""+e);
									}
								}
							});
						}
						else
						{
							// Looked up only in the empty case, so this field stays null whenever
							// profiles exist.
							AddProfilesNOprofile = (LinearLayout)findViewById(R.id.AddProfilesNOprofile);
							AddProfilesNOprofile.setVisibility(View.VISIBLE);
							NewContactsListView.setVisibility(View.GONE);
						}
				}
				catch (Exception e)
				{
					Log.d(TAG, ""+e);
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, ""+e);
		}
		
		finally
		{
			// The finally block runs even when extras were missing or parsing failed; in those
			// cases accessedFromDashBoard is still false, so no task starts.
			try
			{
				// Any connectivity result other than the character '0' counts as connected and
				// starts the task.
				if(accessedFromDashBoard && generalOperations.isMobileDataOrWifiOn(this) != '0')
				{
					checkOwnUpdateFromServerAsyncTask = new  CheckOwnUpdateFromServerAsyncTask(this, false, userDetailMap, this, (byte)1);
					// Runs on the thread pool executor, so it is not queued behind other
					// AsyncTasks on the default serial executor.
					checkOwnUpdateFromServerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			catch (Exception e)
			{
				Log.d(TAG, ""+e);
			}
		}
	}
	
	private void initializeActionBar()
	{
		try
		{
			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);

			mInflater = LayoutInflater.from(this);
			mCustomView = mInflater.inflate(R.layout.actionbar_profiles, null);
			
			actionBarProfilesHelpLayout = (LinearLayout)mCustomView.findViewById(R.id.actionBarProfilesHelpLayout);
			actionBarProfilesHelpLayout.setOnClickListener(this);
			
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
		VyuCallApplication.getInstance().trackScreenView("Profiles Screen");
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
		// The superclass finish runs first, then any running task is cancelled and the running
		// flag and references are cleared.
		super.finish();
		cancelAsyncTask();
		activity_running = false;
		mActionBar = null;
		mInflater = null;
		mCustomView = null;
		userDetailMap = null;
		actionBarProfilesHelpLayout = null;
		userDetailMap = null;
		userProfilesMapList = null;
		AddProfilesNOprofile = null;
		NewContactsListView = null;
		AddProfilesTextView = null;
		adapter = null;
		profileOperationsNew = null;
	}
	
	/**
	 * Cancels the task only while it is RUNNING, neither PENDING nor FINISHED, and with
	 * cancel(true) may interrupt its thread. The field and accessedFromDashBoard are always reset,
	 * so a second call does nothing more. activity_running is cleared here only when a task
	 * existed.
	 */
	void cancelAsyncTask()
	{
		try
		{
			if (checkOwnUpdateFromServerAsyncTask != null) 
			{
				activity_running = false;
				if (!checkOwnUpdateFromServerAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED) && 
					!checkOwnUpdateFromServerAsyncTask.getStatus().equals(AsyncTask.Status.PENDING)) 
				{
					checkOwnUpdateFromServerAsyncTask.cancel(true);
				}
			}
			
			checkOwnUpdateFromServerAsyncTask = null;
			accessedFromDashBoard = false;
		}
		catch (Exception e)
		{
			Log.d(TAG, ""+e);
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		Log.d(TAG, "#### back key pressed");
		try
		{
			// Back opens the dashboard explicitly rather than returning to whatever screen is
			// below in the task.
			Intent intent1 = new Intent(getApplicationContext(), DashBoardNewActivity.class );
			startActivity(intent1);
			overridePendingTransition(R.anim.open_activity_left_2_right, R.anim.close_activity_fade_out);
			finish();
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
		case R.id.actionBarProfilesHelpLayout:
				try
				{
					Intent i = new Intent(getApplicationContext(), WebViewNewActivity.class);
					i.putExtra("header", "Profiles Help");
					i.putExtra("url", "file:///android_asset/htmls/profile_help.html");
					i.putExtra("callingActivity", 7005);
					// This screen is not finished, so returning from help shows it again, but the
					// cancelled server check is not restarted because onCreate does not run again.
					cancelAsyncTask();
					startActivity(i);
					overridePendingTransition(R.anim.open_activity_slide_down, R.anim.close_activity_fade_out);
				}
				catch (Exception e)
				{
					Log.d(TAG, ""+e);
				}
			break;
			
		case R.id.AddProfilesTextView:
			try
			{
				Intent i = new  Intent(getApplicationContext(), EditProfileNewActivity.class);
				// Opens the editor for a new profile: null profileId and profileValue, an empty
				// contact list, and position 0, along with the current user and profile data.
				i.putExtra("appConfigurationHappening", false);
				i.putExtra("userDetailMap", userDetailMap);
				i.putExtra("profileId", (String) null);
				i.putExtra("profileValue", (String) null);
				i.putExtra("contact_msisdns_arrayList", new ArrayList<HashMap<String,String>>());
				i.putExtra("userProfilesMap", userProfilesMapList);
				i.putExtra("position", 0);
				
				cancelAsyncTask();
				startActivity(i);
				overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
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
