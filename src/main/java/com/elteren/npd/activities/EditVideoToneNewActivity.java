/*
 * Lets the user view and manage their own video tone: it shows either a pick-from-gallery option
 * or the play, change and enable controls, and checks a picked video before passing its path to
 * the duration screen. onCreate reads the userDetailMap extra and the stored preference flags,
 * builds the custom action bar, and may start a background check for server-side updates. Each
 * click that leaves the screen or starts network work first calls cancelAsyncTask so that check
 * stops. onActivityResult resolves a picked video to a file path, and checkVideoDetails tests its
 * MIME type, frame shape and length before a size check.
 */
package com.elteren.npd.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.asyncTasks.ChangeVideoStatusAsyncTask;
import com.elteren.npd.asyncTasks.CheckOwnUpdateFromServerAsyncTask;
import com.elteren.npd.asyncTasks.DownloadUserVideoToneSetFromBackendAsyncTask;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class EditVideoToneNewActivity extends Activity implements View.OnClickListener{

	private String TAG = getClass().getSimpleName();					// TAG name used for debug logs
	private ActionBar mActionBar = null;								// ActionBar is defined
	private LayoutInflater mInflater = null;							// LayoutInflater is declared to inflate the pre-defined custom layout
	private View mCustomView = null;									// View is declared to hold the custom layout
	/**
	 * True while the user is in the first-time setup flow; it shows the Next button, changes the
	 * help text, makes back offer to close the app, and is passed on to every screen this one
	 * starts.
	 */
	private boolean appConfigurationHappening = false;
	
	private LinearLayout ChangeVideoToneLayout = null;
	private LinearLayout VideoToneSetForSelflayout = null;
	private LinearLayout EnableOrDisableVideoToneForContactslayout = null;
	
	private CheckBox VideoToneSetForSelfCheckBox  = null;
	private CheckBox EnableOrDisableVideoToneForContactsCheckBox = null;
	
	private LinearLayout UserVideoPlayBtnLayout  = null;
	private LinearLayout BrowseFromGalleryTextViewLayout = null;
	private LinearLayout actionBarSetVideoToneHelpLayout = null;
	private LinearLayout actionBarEditVideoToneNextLayout = null;
	private TextView BrowseFromGalleryTextView = null;
	
	/**
	 * Request code that onActivityResult matches to recognise the result of the video chooser.
	 */
	private static final int SELECT_VIDEO = 7865;
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	
	private String countryCodeValue = null;
	private String nameValue = null;
	private String numberValue = null;
	private String imei = null;
	private String fullMsisdn = null;
	/**
	 * User details passed in the userDetailMap extra; the name, number, country code and imei
	 * fields are read from it, and the map itself is forwarded to every screen and task started
	 * from here.
	 */
	private HashMap<String, String> userDetailMap = null;
	
	/**
	 * Read from the pref_is_user_video_tone_available preference; when false, only the gallery
	 * link is shown and the self and contacts flags are not read.
	 */
	private boolean isVideoAvailable = false;
	private boolean isVideoSetForSelf = false;
	private boolean isVideoEnabledForContacts = false;
	
	private String VideoDirectoryPath = null;
	
	/**
	 * Static, so other classes can see whether this screen is open; set in onCreate and cleared in
	 * finish() and when cancelAsyncTask finds a task to stop.
	 */
	public static boolean activity_running = false;
	/**
	 * Id read from the pref_ownCorporateVideoIdForDownload preference; a non-empty value triggers
	 * the download prompt and is handed to the download task.
	 */
	private String ownCorporateVideoIdForDownload = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "#### EditVideoToneNewActivity started");
		setContentView(R.layout.activity_new_set_video_tone);
		activity_running = true;
		
		TextView SetEditVideoToneHelpLayoutTextView = (TextView)findViewById(R.id.SetEditVideoToneHelpLayoutTextView);
		VideoToneSetForSelflayout = (LinearLayout)findViewById(R.id.VideoToneSetForSelflayout);
		EnableOrDisableVideoToneForContactslayout = (LinearLayout)findViewById(R.id.EnableOrDisableVideoToneForContactslayout);
		UserVideoPlayBtnLayout = (LinearLayout)findViewById(R.id.UserVideoPlayBtnLayout);
		BrowseFromGalleryTextViewLayout = (LinearLayout)findViewById(R.id.BrowseFromGalleryTextViewLayout);
		
		BrowseFromGalleryTextView = (TextView)findViewById(R.id.BrowseFromGalleryTextView);
			
		
		VideoToneSetForSelfCheckBox = (CheckBox)findViewById(R.id.VideoToneSetForSelfCheckBox);
		EnableOrDisableVideoToneForContactsCheckBox = (CheckBox)findViewById(R.id.EnableOrDisableVideoToneForContactsCheckBox);
		
		ChangeVideoToneLayout = (LinearLayout)findViewById(R.id.ChangeVideoToneLayout);
		
		ChangeVideoToneLayout.setOnClickListener(this);
		VideoToneSetForSelflayout.setOnClickListener(this);
		EnableOrDisableVideoToneForContactslayout.setOnClickListener(this);
		UserVideoPlayBtnLayout.setOnClickListener(this);
		BrowseFromGalleryTextView.setOnClickListener(this);
		
		// Built from the package name, giving the app's private media/user folder.
		VideoDirectoryPath = "/data/data/"+ getApplicationContext().getPackageName() + "/media/user/" ;
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				try{
					appConfigurationHappening = extras.getBoolean("appConfigurationHappening");
					// The unchecked cast assumes the caller put a HashMap under this key; if it is
					// missing, the get calls below throw, the catch logs it, and the rest of this
					// block is skipped.
					userDetailMap = (HashMap<String, String>)extras.get("userDetailMap");
					
					// The flag is optional, so it is read only when present; otherwise
					// accessedFromDashBoard stays false and no server check starts.
					if(extras.get("accessedFromDashBoard") != null){
						   accessedFromDashBoard = (Boolean)extras.get("accessedFromDashBoard");
						}	
					
					
					nameValue = userDetailMap.get("pref_user_name");
					fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
					numberValue = userDetailMap.get("pref_user_msisdn_value");
					countryCodeValue = userDetailMap.get("pref_user_country_code");
					imei = userDetailMap.get("pref_user_imei");
					
					// Must run after appConfigurationHappening is read, because the action bar
					// shows the Next button and separator based on it.
					initializeActionBar();
					
					isVideoAvailable = generalOperations.getBooleanSharedPreferenceValue(getApplicationContext(), "pref_is_user_video_tone_available");
					ownCorporateVideoIdForDownload = generalOperations.getStringSharedPreferenceValue(getApplicationContext(), "pref_ownCorporateVideoIdForDownload");
					// With no stored video there is nothing to play, enable or change, so only the
					// browse link stays visible.
					if(!isVideoAvailable){
						UserVideoPlayBtnLayout.setVisibility(View.GONE);
						EnableOrDisableVideoToneForContactslayout.setVisibility(View.GONE);
						VideoToneSetForSelflayout.setVisibility(View.GONE);
						ChangeVideoToneLayout.setVisibility(View.GONE);
						BrowseFromGalleryTextViewLayout.setVisibility(View.VISIBLE);
					}else{
						isVideoSetForSelf = generalOperations.getBooleanSharedPreferenceValue(getApplicationContext(), "pref_video_tone_for_self");
						isVideoEnabledForContacts = generalOperations.getBooleanSharedPreferenceValue(getApplicationContext(), "pref_video_tone_enabled_for_contacts");
						UserVideoPlayBtnLayout.setVisibility(View.VISIBLE);
						EnableOrDisableVideoToneForContactslayout.setVisibility(View.VISIBLE);
						VideoToneSetForSelflayout.setVisibility(View.VISIBLE);
						BrowseFromGalleryTextViewLayout.setVisibility(View.GONE);
						ChangeVideoToneLayout.setVisibility(View.VISIBLE);
						// The checkboxes mirror the stored preferences; the click handlers read
						// their state to work out the new value.
						VideoToneSetForSelfCheckBox.setChecked(isVideoSetForSelf);
						EnableOrDisableVideoToneForContactsCheckBox.setChecked(isVideoEnabledForContacts);
					}
					
					if(appConfigurationHappening){
						SetEditVideoToneHelpLayoutTextView.setText(R.string.SetVideoToneFirstTimeHelpLayout);
					}
					
					// A stored id means a tone is waiting to be downloaded, so the user is asked
					// whether to fetch it.
					if(!"".equals(ownCorporateVideoIdForDownload)){
						showAlertOfAlreadySetVideoTone();
					}
					
					
				} catch (java.lang.Exception e) {
					Log.d(TAG, "" + e);
				}
			}
	}catch (java.lang.Exception e) {
			Log.d(TAG, "" + e);
	}finally{
		try{
			// Runs in finally, so it is tried even if reading the extras failed. The code treats
			// '0' from isMobileDataOrWifiOn as no connection, and starts the update check only
			// with a connection and only when opened from the dashboard.
			if(accessedFromDashBoard && generalOperations.isMobileDataOrWifiOn(EditVideoToneNewActivity.this)!='0'){
				checkOwnUpdateFromServerAsyncTask = new CheckOwnUpdateFromServerAsyncTask(EditVideoToneNewActivity.this,false,userDetailMap,EditVideoToneNewActivity.this,(byte)3);
			    checkOwnUpdateFromServerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}	
		}catch(java.lang.Exception e){
			 Log.d(TAG, ""+ e);
		}
	}
  }

	/**
	 * Replaces the default icon and title with an inflated custom view holding Help and Next
	 * buttons, both sent to onClick. Any failure is logged, leaving the default action bar.
	 */
	private void initializeActionBar() {
		try {
			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false); // disable the icon on actionBar
			mActionBar.setDisplayShowTitleEnabled(false); // disable the title on actionBar
			mInflater = LayoutInflater.from(this);

			mCustomView = mInflater.inflate(R.layout.actionbar_set_video_tone, null);
			actionBarSetVideoToneHelpLayout = ((LinearLayout)mCustomView.findViewById(R.id.actionBarSetVideoToneHelpLayout));
			actionBarEditVideoToneNextLayout = ((LinearLayout)mCustomView.findViewById(R.id.actionBarEditVideoToneNextLayout));
			
			actionBarEditVideoToneNextLayout.setVisibility((appConfigurationHappening) ? View.VISIBLE : View.GONE);
			mCustomView.findViewById(R.id.actionBarEditVideoToneLayoutSeparator).setVisibility((appConfigurationHappening) ? View.VISIBLE : View.GONE);
			
			actionBarEditVideoToneNextLayout.setOnClickListener(this);
			actionBarSetVideoToneHelpLayout.setOnClickListener(this);

			mActionBar.setCustomView(mCustomView);
			mActionBar.setDisplayShowCustomEnabled(true); 
		} catch (java.lang.Exception e) {
			Log.d(TAG, "" + e);
		}
	}
	
	/**
	 * Reports the screen view to the application's tracking each time the screen comes to the
	 * front.
	 */
	protected void onResume() {
		Log.d(TAG, "#### ON RESUME");
		super.onResume();
		
	    VyuCallApplication.getInstance().trackScreenView("Video-Tone Screen");
	}
	
	protected void onPause() {
		Log.d(TAG, "#### ON PAUSE####");
		super.onPause();
	}

	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "##### onDestroy");
		super.onDestroy();
	}

	/**
	 * Calls super.finish() first, then clears the static running flag and sets the fields to null.
	 */
	public void finish() {
		super.finish();
		activity_running = false;
		mActionBar = null; // ActionBar is defined
		mInflater = null; // LayoutInflater is declared to inflate the pre-defined custom layout
		mCustomView = null; // View is declared to hold the custom layout
		appConfigurationHappening = false;
		generalOperations = null;
		countryCodeValue = null;
		nameValue = null;
		numberValue = null;
		imei = null;
		fullMsisdn = null;
		userDetailMap = null;
		ChangeVideoToneLayout = null;
		VideoToneSetForSelflayout = null;
		EnableOrDisableVideoToneForContactslayout = null;
		VideoToneSetForSelfCheckBox  = null;
		EnableOrDisableVideoToneForContactsCheckBox = null;
		UserVideoPlayBtnLayout  = null;
		BrowseFromGalleryTextViewLayout = null;
		actionBarSetVideoToneHelpLayout = null;
		actionBarEditVideoToneNextLayout = null;
		BrowseFromGalleryTextView = null;
		ownCorporateVideoIdForDownload = null;
	}
	
	/**
	 * Handle to the update check started in onCreate, kept so cancelAsyncTask can stop it.
	 */
	private CheckOwnUpdateFromServerAsyncTask checkOwnUpdateFromServerAsyncTask = null;
	private boolean accessedFromDashBoard = false;
	/**
	 * Stops the update check before the user leaves or starts other work. Only a RUNNING task is
	 * cancelled, since a FINISHED one needs nothing and a PENDING one was never started. The
	 * running flag is cleared only when a task exists; the handle and dashboard flag are always
	 * reset.
	 */
	void cancelAsyncTask(){
		 try{
			 if(checkOwnUpdateFromServerAsyncTask!=null){
				 activity_running = false;
				 if(!checkOwnUpdateFromServerAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)
						 && !checkOwnUpdateFromServerAsyncTask.getStatus().equals(AsyncTask.Status.PENDING)){
					 checkOwnUpdateFromServerAsyncTask.cancel(true);
				 }
			 }
			 checkOwnUpdateFromServerAsyncTask = null;
			 accessedFromDashBoard = false;
		 }catch (Exception e) {
			Log.d(TAG, ""+ e);
		}
	 }

	@Override
	public void onBackPressed() {	
		Log.d(TAG, "#### back key pressed");
		// During setup, back offers to close the app rather than going to the dashboard, because
		// setup has not finished yet.
		if (appConfigurationHappening) {
			try {
				generalOperations.CloseAppAlert(this ,"Do you want to close the application ?");

			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
		} else {
			try {
				// Outside setup, back opens the dashboard and finishes this screen, so the screen
				// is not kept in the back stack.
				Intent intent = new Intent(getApplicationContext(), DashBoardNewActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.open_activity_left_2_right, R.anim.close_activity_fade_out);
				finish();
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
		}
	}

	public void onClick(View v) {
		Intent i = null;
		switch (v.getId()) {
		
		case R.id.actionBarSetVideoToneHelpLayout:
			try{
				 i = new Intent(getApplicationContext(), WebViewNewActivity.class);
				 i.putExtra("header", "Video-Tone Help");
				 i.putExtra("url", "file:///android_asset/htmls/video_help.html");
				 i.putExtra("callingActivity", PropertiesNew.ACTIVITY_EDIT_VIDEO_TONE);
				 cancelAsyncTask();
				 startActivity(i);
				 overridePendingTransition(R.anim.open_activity_slide_down, R.anim.close_activity_fade_out);
			}catch(Exception e){
				Log.d(TAG, ""+e);
			}
			
			
			break;
			
		case R.id.actionBarEditVideoToneNextLayout:
			try{
				// Stores 5 as the configuration level before moving on to profile editing; the
				// null profile id and value and the empty contact list are passed as extras to
				// EditProfileNewActivity.
				generalOperations.setIntSharedPreferenceValue(getApplicationContext(), "pref_app_configuration_level", 5);
				i = new Intent(getApplicationContext(), EditProfileNewActivity.class);
				i.putExtra("appConfigurationHappening",appConfigurationHappening);
				i.putExtra("userDetailMap", userDetailMap);
				i.putExtra("profileId", (String)null);
				i.putExtra("profileValue", (String)null);
				i.putExtra("contact_msisdns_arrayList", new ArrayList<>());
				cancelAsyncTask();
				startActivity(i);
				overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
				finish();
			}catch(Exception e){
				Log.d(TAG, ""+e);
			}
			break;
			
		case R.id.UserVideoPlayBtnLayout:
			try{
				Intent intent = new Intent(getApplicationContext(), VideoPlayerNewActivity.class);
				// getFileStreamPath gives a File named Video.mp4 in the app's private files
				// folder; File is Serializable, so it travels as an extra.
				intent.putExtra("filePath", this.getFileStreamPath("Video.mp4"));
				intent.putExtra("ActivityName", EditVideoToneNewActivity.class);
				cancelAsyncTask();
				startActivity(intent);
				overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_zoom_out_middle);
			}catch(Exception e){
				Log.d(TAG, ""+e);
			}
			break;	
			
		case R.id.BrowseFromGalleryTextView:
			try{
				// Picking a video needs a connection here, so with none the red no-data alert is
				// shown and the picker does not open.
				if(generalOperations.isMobileDataOrWifiOn(EditVideoToneNewActivity.this) == '0'){
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditVideoToneNewActivity.this,getResources().getString(R.string.mobileDataNotActive), false, true, getResources().getColor(R.color.redColor));
				}else{
					cancelAsyncTask();
					doLaunchVideoPicker(v);
				}
			}catch(Exception e){
				Log.d(TAG, ""+e);
			}
			break;	
			
		case R.id.ChangeVideoToneLayout:
			try{
				if(generalOperations.isMobileDataOrWifiOn(EditVideoToneNewActivity.this) == '0'){
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditVideoToneNewActivity.this,getResources().getString(R.string.mobileDataNotActive), false, true, getResources().getColor(R.color.redColor));
				}else{
					cancelAsyncTask();
					doLaunchVideoPicker(v);
				}
			}catch(Exception e){
				Log.d(TAG, ""+e);
			}
			break;	
			
		case R.id.VideoToneSetForSelflayout:	
			try{
				
				// Saves the opposite of the current checkbox state. The screen then restarts
				// itself, and the new onCreate reads the saved value back into the checkbox
				// instead of toggling it here.
				generalOperations.setBooleanSharedPreferenceValue(getApplicationContext(), "pref_video_tone_for_self", !VideoToneSetForSelfCheckBox.isChecked());
				// The tracked label is the same new value, written as the text true or false.
				VyuCallApplication.getInstance().trackEvent("Enable/Disable Video-Tone for self", (!VideoToneSetForSelfCheckBox.isChecked() ? true : false)+"", "");	
				i = new Intent(getApplicationContext(), EditVideoToneNewActivity.class);
				i.putExtra("appConfigurationHappening",appConfigurationHappening);
				i.putExtra("userDetailMap", userDetailMap);
				cancelAsyncTask();
				startActivity(i);
				overridePendingTransition(R.anim.open_activity_fade_in, R.anim.close_activity_fade_out);
				finish();
				
			}catch (Exception e) {
				Log.d(TAG, ""+ e);
			}
			
			break;	
		
		case R.id.EnableOrDisableVideoToneForContactslayout:
			try{
				
				if(generalOperations.isMobileDataOrWifiOn(EditVideoToneNewActivity.this) == '0'){
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditVideoToneNewActivity.this,getResources().getString(R.string.mobileDataNotActive), false, true, getResources().getColor(R.color.redColor));
				}else{
					cancelAsyncTask();
					// Passes the wanted new state, the opposite of the checkbox, to
					// ChangeVideoStatusAsyncTask; the checkbox is not changed here.
					new ChangeVideoStatusAsyncTask(EditVideoToneNewActivity.this, appConfigurationHappening, userDetailMap, !EnableOrDisableVideoToneForContactsCheckBox.isChecked()).execute();
				}
			}catch(Exception e){
				Log.d(TAG, ""+e);
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Opens a chooser for the media store's external video collection; the result arrives in
	 * onActivityResult under SELECT_VIDEO. The view argument is not used.
	 */
	public void doLaunchVideoPicker(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(Intent.createChooser(intent, "Select Video"),SELECT_VIDEO);
		overridePendingTransition(R.anim.open_activity_slide_down, R.anim.close_activity_fade_out);
	}

	/**
	 * Only RESULT_OK results carrying the SELECT_VIDEO code are handled; a cancelled pick is only
	 * logged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d(TAG, "!!!!!!!!!!!!!!!!onActivityResult!!!!!!!!!!!!!!!!!!!!!!!!!");
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SELECT_VIDEO:
				try{
					    // If the chooser returns no data, this throws and the outer catch logs it,
					    // so nothing happens.
					    Uri selectedVideoUri = data.getData();
						String filemanagerstring = selectedVideoUri.getPath();
		                // Prefers the real file path from the media store. If that lookup gives
		                // null, the Uri's own path is used as a fallback.
		                String selectedVideoPath = getPath(selectedVideoUri);
    	        
		                if (selectedVideoPath != null) {
		                	Log.d(TAG, "#### selectedVideoPath :"+ selectedVideoPath);
		                }else{
		                	Log.d(TAG, "##### selectedVideoPath is null");
		                }
    	        
		                if (filemanagerstring != null) {
		                	Log.d(TAG, "filemanagerstring :"+ filemanagerstring);
	    	        
		                	if (selectedVideoPath != null) {
		                		filemanagerstring = selectedVideoPath;
		                	}
		                	
		                	
		                	// Tests run in order and the first failure picks the message. For
		                	// example, a 720x1280 portrait MP4 passes the format test but fails
		                	// widthGreaterThanHeight, so only videoWidthHeightError is shown. A
		                	// null map, meaning the file could not be read, gives the
		                	// unknown-format error.
		                	LinkedHashMap<String, Boolean>  videoDetailsMap = checkVideoDetails(filemanagerstring);	 
		                	int error_msg = -1; 
		                	if(videoDetailsMap ==null){
		                		error_msg = R.string.videoFormatUnknownError;
		                	}else{
		                		if(!videoDetailsMap.get("videoFormatMP4")){
		                			error_msg = R.string.videoFormatError;
		                		}else if(!videoDetailsMap.get("widthGreaterThanHeight")){
		                			error_msg = R.string.videoWidthHeightError;
		                		}else if(!videoDetailsMap.get("durationLessThan5")){
		                			error_msg = R.string.videoTooSmall;
		                		}else{
		                			// Size is checked only after every metadata test passes.
		                			// Dividing bytes by 1048576 gives megabytes, so a
		                			// 12582912-byte file counts as 12.0 and is compared with
		                			// PropertiesNew.selectedVideoSizeMax.
		                			if((new File(filemanagerstring).length()/1048576F)>PropertiesNew.selectedVideoSizeMax){
		                			   error_msg = R.string.SelectedVideoIsBig;
		                			}
		                		}
		                	}
		                	
		                	if(error_msg!=-1){
		                		try{
		                			generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditVideoToneNewActivity.this, getResources().getString(error_msg), false, true, getResources().getColor(R.color.redColor));
		                		}catch(Exception e){
		            				Log.d(TAG, ""+ e);
		            			}
		                		// Returns after the alert, so a rejected video never reaches the
		                		// duration screen.
		                		return;
		                	}
							
		                	// A video that passes every check goes to
		                	// EnterVideoToneDurationNewActivity along with its file path; this
		                	// screen stays open underneath.
		                	Intent i = new Intent(getApplicationContext(), EnterVideoToneDurationNewActivity.class);
							i.putExtra("appConfigurationHappening",appConfigurationHappening);
							i.putExtra("userDetailMap", userDetailMap);
							i.putExtra("filePath",filemanagerstring);
							startActivity(i);
							overridePendingTransition(R.anim.open_activity_slide_down, R.anim.close_activity_left_2_right_slideover);
	        
		                } else {
		                	Log.d(TAG, "#### filemanagerstring is null");
		                }
				}catch(Exception e){
					Log.d(TAG, "" + e);
				}
				break;
			}
		} else {
			// Result error actions
			Log.d(TAG, "###### activity result error actions");
		}
	}
	
	/**
	 * Looks up the media store DATA column for the picked Uri and returns the first row's value.
	 * It returns null when the query gives no cursor or anything throws, for example when the
	 * cursor is empty and getString fails.
	 */
	private String getPath(Uri uri) {
		String[] projection = { MediaStore.Video.Media.DATA };
		Cursor cursor = null;
		String path = null;
		try {
			cursor = this.managedQuery(uri, projection, null, null, null);
			int column_index = -1;
			if (cursor != null) {
				column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			}
		} catch (Exception e) {
			Log.d(TAG, ""+ e);
		}
		return path;
	}

	/**
	 * Reads duration and MIME type from the file's metadata and takes one frame to measure width
	 * and height. Any failure, such as a missing duration or no frame, turns the whole result into
	 * null. The retriever is released in finally on both paths.
	 */
	private LinkedHashMap<String, Boolean> checkVideoDetails(String videoFullPath) {
		LinkedHashMap<String, Boolean> videoDetailsMap = new LinkedHashMap<String, Boolean>();
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		try{
			metaRetriever.setDataSource(videoFullPath);
			String durationStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			String video_mime = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
			long timeInmillisec = Long.parseLong(durationStr);
			
			Bitmap bmp = metaRetriever.getFrameAtTime();
			long videoHeight = bmp.getHeight();
			long videoWidth = bmp.getWidth();
			// "durationLessThan5" is true when the video lasts at least 5 seconds
			videoDetailsMap.put("durationLessThan5", (((timeInmillisec / 1000) >= 5) ? true : false));
			// Strictly greater, so a square frame such as 640x640 counts as not landscape and is
			// rejected.
			videoDetailsMap.put("widthGreaterThanHeight", ((videoWidth > videoHeight) ? true : false));
			// Only the exact MIME type video/mp4 passes; any other container is marked false.
			videoDetailsMap.put("videoFormatMP4",video_mime.equals("video/mp4")?true:false);
			
		}catch(Exception e){
			  Log.d(TAG,""+e);
     		  videoDetailsMap = null;
		}finally{
			try{
				metaRetriever.release();
			}catch(Exception e){
				Log.d(TAG,""+e);
			}
		}
		return videoDetailsMap;
		
	}
	
	/**
	 * Asks whether to download the tone that was set on the server. Download first checks for a
	 * connection and then starts DownloadUserVideoToneSetFromBackendAsyncTask with the stored id;
	 * the dialog closes either way. Skip just cancels it.
	 */
	private void showAlertOfAlreadySetVideoTone(){
		 try {
				AlertDialog.Builder builder = new AlertDialog.Builder(EditVideoToneNewActivity.this);
				View CustomView = getLayoutInflater().inflate(R.layout.dialog_new_custom, null);
				builder.setView(CustomView);
				TextView textMsgView = ((TextView) CustomView.findViewById(R.id.dialog_custom_msg));
				textMsgView.setText("Video tone has been set for you from the server .");
				textMsgView.setTextColor(getResources().getColor(R.color.greenColor));

				builder.setCancelable(true);
				builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							
							if(generalOperations.isMobileDataOrWifiOn(EditVideoToneNewActivity.this) == '0'){
								generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditVideoToneNewActivity.this,getResources().getString(R.string.mobileDataNotActive), false, true, getResources().getColor(R.color.redColor));
							}else{
								new DownloadUserVideoToneSetFromBackendAsyncTask(EditVideoToneNewActivity.this, ownCorporateVideoIdForDownload, userDetailMap, appConfigurationHappening).execute();	
							}	
							dialog.dismiss();
						}catch (Exception e ) {
							 Log.d(TAG, ""+ e);
						}
					}
				}).setNegativeButton("Skip",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setInverseBackgroundForced(true);
				AlertDialog alert = builder.create();
				// Touching outside does not close the dialog, so the user has to choose Download
				// or Skip; back can still cancel it because it is cancelable.
				alert.setCanceledOnTouchOutside(false);
				generalOperations.dimTheBackground(alert);
				alert.show();
				// The buttons are fetched after show(), because AlertDialog creates them then. The
				// null checks skip styling if a button is missing.
				Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
				Button bn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
				// Both buttons share one typeface loaded from the app's assets, along with the
				// same size and colours as the action bar.
				Typeface type =  Typeface.createFromAsset(getAssets(),"fonts/new_Roboto-Medium.ttf");
				if (bp != null) {
					bp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
					bp.setBackgroundColor(getResources().getColor(R.color.actionBarBGColor));
					bp.setTextColor(getResources().getColor(R.color.actionBarTextColor));
					bp.setTypeface(type, Typeface.NORMAL);
				}
				if (bn != null) {
					bn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
					bn.setBackgroundColor(getResources().getColor(R.color.actionBarBGColor));
					bn.setTextColor(getResources().getColor(R.color.actionBarTextColor));
					bn.setTypeface(type, Typeface.NORMAL);
				}
		  }catch(Exception e) {
			  Log.d(TAG,""+e);
		 }
	}
	
}
