/*
 * Shows one contact's details: profile text, status with its time left, photo, and play, download
 * and delete actions for the contact's video tone. onCreate gets the number either from a picked
 * contacts Uri or from a contact_number extra, binds the views, sets the action bar header and
 * starts GetSingleContactDetailAsyncTask for that number. designTheUIElements copies the returned
 * map into the activity's fields and renders them. It also registers the click listeners, so
 * onClick only ever runs on fields that method has filled. The actions hand off to other
 * activities or to async tasks, and refreshActivity restarts the screen for a number.
 */
package com.elteren.npd.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.asyncTasks.DeleteContactVideoToneAsyncTaskCI;
import com.elteren.npd.asyncTasks.DownloadContactImageAsyncTaskCI;
import com.elteren.npd.asyncTasks.DownloadVideoToneAsyncTaskCI;
import com.elteren.npd.asyncTasks.GetSingleContactDetailAsyncTask;
import com.elteren.npd.broadcasters.WifiReceiver;
import com.elteren.npd.operations.ContactsOperationsNew;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.RegisterOperationsNew;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * The activity is its own click listener. onClick switches on the view id for the photo and the
 * three button layouts.
 */
public class ContactDetailNewActivityCI extends Activity implements
		View.OnClickListener {

	private String TAG = this.getClass().getSimpleName();

	/****
	 * UI elements for ContactDetailNewActivityCI Activity
	 */
	Intent intent = null;
	/**
	 * The two duration text views and the separator are hidden together whenever no timed status
	 * is shown.
	 */
	TextView ContactProfileTextView2 = null, ContactStatusTextView2 = null,
			ContactStatusDurationTextView2 = null,
			ContactStatusDurationTextView1 = null;
	View ContactStatusDurationlineSeparator = null;
	ImageView ContactPhoto = null;
	LinearLayout ContactDetailPhotoLayout = null;
	/**
	 * Expiry time of the status as epoch milliseconds kept in a string. It is compared with
	 * System.currentTimeMillis() both to decide whether to show the status and to compute the time
	 * left.
	 */
	String status_duration = null;
	/**
	 * The layouts, not the buttons, receive clicks. The buttons only change their background to
	 * show which actions are enabled.
	 */
	LinearLayout ContactPlayBtnLayout = null, ContactDownloadBtnlayout = null,
			ContactDeleteBtnLayout = null;
	Button ContactPlayBtn = null, ContactDownloadBtn = null,
			ContactDeleteBtn = null;

	/****
	 * UI Utilities or helper objects for ContactDetailNewActivityCI Activity
	 */
	DataBaseInitializerNew myDbHelper = null;
	ContactsOperationsNew contactsOperationsNew = null;

	/****
	 * Data-Structure(s) for ContactDetailNewActivityCI Activity
	 */
	private LinkedHashMap<String, String> innerHashmap = null;

	/***
	 * Data holder(s) for ContactDetailNewActivityCI Activity
	 */
	private String profileValue = null, statusValue = null, contact_id = null,
			contact_msisdn = null, number = null, video_id = null,
			delete_possible = null, video_id_latest_server_side = null,
			video_file_name = null, video_path = null, play_possible = null,
			download_possible = null;

	/**
	 * Paths and the image id are read from the details map. The thumbnail is drawn at once, while
	 * the full image is used only when the photo is clicked.
	 */
	private String thumbnail_image_path = null, full_image_id = null;

	/**
	 * Existence of this file is tested at click time, not when the map arrives. A full image that
	 * appears on disk later is therefore opened without reloading the screen.
	 */
	public String full_image_path = null;

	/****
	 * Action bar related UI elements
	 */
	ActionBar mActionBar = null;
	LayoutInflater mInflater = null;
	View mCustomView = null;
	TextView actionBarContactDetailHeader = null;

	/****
	 * General Operation(s) for Contact Activity Activity
	 */
	GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	

	/**
	 * Does nothing unless the stored configuration level is at least 8. Otherwise it redirects to
	 * the splash screen and finishes before any view is bound or any lookup starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "#### ContactDetailNewActivityDuplicate started");
		setContentView(R.layout.activity_new_contact_detail);

		intent = getIntent();

		// With a level below 8 this instance ends after starting SplashScreenNewActivity, so none
		// of the view fields below are ever assigned.
		if (generalOperations.getIntSharedPreferenceValue(
				getApplicationContext(), "pref_app_configuration_level") < 8) {

			Intent i = new Intent(this, SplashScreenNewActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.open_activity_fade_in,
					R.anim.close_activity_fade_out);
			finish();

		} else {
			// Fetch contact details here
			if (!intent.hasExtra("contact_number")) {

				// Declared outside the try so that the finally block can close it even when the
				// query or a column read throws.
				Cursor cur = null;

				try {
					// The Uri comes from the launching intent's data. A null projection asks the
					// provider for all columns of that Uri.
					Uri result = intent.getData();

					Log.d(TAG, "Contact Uri is : " + result);

					cur = getContentResolver().query(result, null, null,
							null, null);

					// Only the first row is read. An empty cursor leaves contact_number null.
					if (cur.moveToFirst()) {
						idx = cur.getColumnIndex(ContactsContract.Contacts._ID);
						id = cur.getString(idx);
						Log.d("TAG", id);

						idx = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
						contact_name = cur.getString(idx);
						Log.d("TAG", contact_name);

						idx = cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
						hasNumber = cur.getString(idx);
						Log.d("TAG", hasNumber);

						// Any failure in this block is only logged. contact_number then stays
						// null, so no other contact's details are fetched.
						idx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
						// The raw number and the stored pref_user_country_code go through
						// correctTheMsisdn. The result, not the raw phone-book string, is the
						// number looked up and shown in the header.
						contact_number = new RegisterOperationsNew().correctTheMsisdn(cur.getString(idx), generalOperations
								.getStringSharedPreferenceValue(getApplicationContext(), "pref_user_country_code"));

						Log.d("TAG", contact_number);

					}

				}

				catch (Exception e){
					Log.d(TAG, "############ Inside Exception");
				}finally {
					
					// Closes the cursor only when it was opened and is still open, so a failed
					// query does not cause a second exception here.
					if(cur != null && !cur.isClosed())
						cur.close();
					
				}
				
			}else{
				
				// This is the branch refreshActivity takes. No contacts query is made, so id,
				// hasNumber and contact_name stay null.
				number = intent.getExtras().getString("contact_number");
				contact_number = number;
			}

			ContactProfileTextView2 = (TextView) findViewById(R.id.ContactProfileTextView2);
			ContactStatusTextView2 = (TextView) findViewById(R.id.ContactStatusTextView2);
			ContactStatusDurationTextView2 = (TextView) findViewById(R.id.ContactStatusDurationTextView2);
			ContactStatusDurationTextView1 = (TextView) findViewById(R.id.ContactStatusDurationTextView1);
			ContactStatusDurationlineSeparator = findViewById(R.id.ContactStatusDurationlineSeparator);
			ContactPhoto = (ImageView) findViewById(R.id.ContactPhoto);
			ContactDetailPhotoLayout = (LinearLayout) findViewById(R.id.ContactDetailPhotoLayout);
			ContactPlayBtnLayout = (LinearLayout) findViewById(R.id.ContactPlayBtnLayout);
			ContactDownloadBtnlayout = (LinearLayout) findViewById(R.id.ContactDownloadBtnlayout);
			ContactDeleteBtnLayout = (LinearLayout) findViewById(R.id.ContactDeleteBtnLayout);
			ContactPlayBtn = (Button) findViewById(R.id.ContactPlayBtn);
			ContactDownloadBtn = (Button) findViewById(R.id.ContactDownloadBtn);
			ContactDeleteBtn = (Button) findViewById(R.id.ContactDeleteBtn);

			// This must run after contact_number is set, because the action bar header shows it.
			// contact_name here is null when the screen was opened with a contact_number extra;
			// designTheUIElements shows the name once the details arrive.
			initializeActionBar();

			// Started only after every view is bound, because designTheUIElements writes to these
			// views when the details arrive.
			new GetSingleContactDetailAsyncTask(
					ContactDetailNewActivityCI.this, contact_number)
					.execute();
		}

	}

	/**
	 * Each instance starts with these null, so no value is left over from an earlier instance.
	 */
	String contact_name, contact_number, id, hasNumber;
	/**
	 * Reused for each column index read from the cursor in onCreate.
	 */
	int idx; 
	/**
	 * super.onBackPressed() finishes this activity first. DashBoardNewActivity is then started
	 * explicitly, so going back always lands on the dashboard, whichever screen opened this one.
	 */
	@Override
	public void onBackPressed() {

		super.onBackPressed();

		try {

			Intent i = new Intent(this, DashBoardNewActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.open_activity_fade_in,
					R.anim.close_activity_fade_out);
			finish();

		} catch (Exception e) {

			Log.d(TAG, "############ Inside Exception");

		}
	}

	/**
	 * Stores every value from the map in fields, then renders the profile, the status, the photo
	 * and the button states. The play, download and delete flags are strings: "1" shows the
	 * enabled image, and onClick acts on any non-null value other than "0". It uses the view
	 * fields bound in onCreate, so it must not run before them.
	 */
	public void designTheUIElements(
			LinkedHashMap<String, String> innerhashmap_ContactDetails) {

		try {
			// Get the contact details map passed from
			// GetSingleContactDetailAsyncTask
			innerHashmap = innerhashmap_ContactDetails;
			
			// A key missing from the map gives null, and each later check treats null as "not
			// available".
			contact_id = innerhashmap_ContactDetails.get("contact_id");
			contact_name = innerhashmap_ContactDetails.get("contact_name");
			contact_msisdn = innerhashmap_ContactDetails.get("msisdn");
			video_id = innerhashmap_ContactDetails.get("video_id");
			delete_possible = innerhashmap_ContactDetails
					.get("delete_possible");
			video_id_latest_server_side = innerhashmap_ContactDetails
					.get("video_id_latest_server_side");
			video_file_name = innerhashmap_ContactDetails
					.get("video_file_name");
			video_path = innerhashmap_ContactDetails.get("video_path");
			play_possible = innerhashmap_ContactDetails.get("play_possible");
			download_possible = innerhashmap_ContactDetails
					.get("download_possible");

			profileValue = innerhashmap_ContactDetails
					.get("profile_info_value");
			statusValue = innerhashmap_ContactDetails.get("status_value");
			status_duration = innerhashmap_ContactDetails
					.get("status_duration_left");

			thumbnail_image_path = innerhashmap_ContactDetails
					.get("thumbnail_image_path");
			full_image_id = innerhashmap_ContactDetails.get("full_image_id");
			full_image_path = innerhashmap_ContactDetails.get("full_image_path");

			// A contact the app knows brings its phone-book name; otherwise the header keeps
			// what initializeActionBar showed.
			if (contact_name != null)
				actionBarContactDetailHeader.setText(contact_name + "\n" + contact_number);

			// A null profile is replaced by the noInfoFound1 text in red, so the field always
			// shows something.
			if (profileValue != null) {

				ContactProfileTextView2.setText(profileValue);
				ContactProfileTextView2.setTextColor(getResources().getColor(
						R.color.TextViewColor));

			} else {

				profileValue = getResources().getString(R.string.noInfoFound1);
				ContactProfileTextView2.setText(profileValue);
				ContactProfileTextView2.setTextColor(getResources().getColor(
						R.color.redColor));

			}
			
			// status_feature equal to "OFF" takes priority: the no-status text is shown even when
			// a status value exists.
			if ((innerhashmap_ContactDetails.get("status_feature") != null)
					&& (innerhashmap_ContactDetails.get("status_feature")
							.equals("OFF"))) {

				statusValue = getResources().getString(R.string.noStatusFound1);
				ContactStatusTextView2.setText(statusValue);
				ContactStatusTextView2.setTextColor(getResources().getColor(
						R.color.redColor));
				ContactStatusDurationTextView1.setVisibility(View.GONE);
				ContactStatusDurationTextView2.setVisibility(View.GONE);
				ContactStatusDurationlineSeparator.setVisibility(View.GONE);

			} else {

				// statusValue is checked first, so status_duration is parsed only for a non-null
				// status. Example: an expiry 90 minutes after now gives a difference of 5,400,000
				// ms, above 0, so the status is shown. A null or non-numeric status_duration
				// throws NumberFormatException here, and the outer catch then skips the photo and
				// button setup.
				if (statusValue != null
						&& Long.parseLong(status_duration)
								- System.currentTimeMillis() > 0) {

					ContactStatusTextView2.setText(statusValue);
					ContactStatusTextView2.setTextColor(getResources()
							.getColor(R.color.TextViewColor));
					displayTheStatusDuration();

				}
				// Check if default_status_feature = "on"
				else {

					// For an expired or missing status, the pref_is_default_status_feature_on
					// preference decides between showing "Online" in the normal colour and showing
					// the no-status text in red.
					if (generalOperations.getBooleanSharedPreferenceValue(
							getApplicationContext(),
							"pref_is_default_status_feature_on")) {

						statusValue = "Online";

						ContactStatusTextView2.setText(statusValue);
						ContactStatusTextView2.setTextColor(getResources()
								.getColor(R.color.TextViewColor));
						ContactStatusDurationTextView1.setVisibility(View.GONE);
						ContactStatusDurationTextView2.setVisibility(View.GONE);
						ContactStatusDurationlineSeparator
								.setVisibility(View.GONE);

					} else {

						statusValue = getResources().getString(
								R.string.noStatusFound1);
						ContactStatusTextView2.setText(statusValue);
						ContactStatusTextView2.setTextColor(getResources()
								.getColor(R.color.redColor));
						ContactStatusDurationTextView1.setVisibility(View.GONE);
						ContactStatusDurationTextView2.setVisibility(View.GONE);
						ContactStatusDurationlineSeparator
								.setVisibility(View.GONE);

					}

				}
			}
			try {

				// An empty path is treated the same as null, and the photo is then not clickable.
				if (thumbnail_image_path != null
						&& !"".equals(thumbnail_image_path)) {

					// A path whose file no longer exists also leaves the photo unclickable, so
					// onClick never runs for the photo in that case.
					if (new File(thumbnail_image_path).exists()) {

						ContactPhoto
								.setImageURI(Uri.parse(thumbnail_image_path));
						ContactPhoto.setOnClickListener(this);
						
					} else {
						
						ContactPhoto.setClickable(false);
					}

				} else {
					
					ContactPhoto.setClickable(false);
				}

			} catch (Exception e) {

				// Has its own catch, so a failure loading the thumbnail does not stop the sizing
				// and button setup that follow.
				Log.d(TAG, "" + e);

			}

			// Change the height of the ContactPhoto to be equal to it's width
			ContactPhoto.post(new Runnable() {
				// Posted because getWidth() is 0 until the view has been laid out. The runnable
				// runs after layout and sets the height to the width, which makes the photo
				// square.
				public void run() {

					ContactPhoto.getLayoutParams().height = ContactPhoto
							.getWidth();
					ContactPhoto.requestLayout();

				}
			});

			// Change the height of the ContactDetailPhotoLayout to be equal to
			// it's width
			ContactDetailPhotoLayout.post(new Runnable() {
				public void run() {

					// Squares the photo container the same way, after its layout pass.
					ContactDetailPhotoLayout.getLayoutParams().height = ContactDetailPhotoLayout
							.getWidth();
					ContactDetailPhotoLayout.requestLayout();

				}
			});

			// Implement OnClickListeners to the 3 buttons
			ContactPlayBtnLayout.setOnClickListener(this);
			// Listeners are set whatever the flags say. onClick decides whether to act or to show
			// a "No video-tone" alert.
			ContactDownloadBtnlayout.setOnClickListener(this);
			ContactDeleteBtnLayout.setOnClickListener(this);

			// Show the enabled button images for the actions that are possible
			if (play_possible != null && "1".equals(play_possible)) {

				ContactPlayBtn.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.img_new_play_enabled));

			}
			if (download_possible != null && "1".equals(download_possible)) {

				// Without "1", the button keeps the background given by the layout.
				ContactDownloadBtn.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.img_new_download_enabled));

			}
			if (delete_possible != null && "1".equals(delete_possible)) {

				ContactDeleteBtn.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.img_new_delete_enabled));

			}

		} catch (NumberFormatException e) {

			Log.d(TAG, "############ Inside NumberFormatException");

		} catch (Resources.NotFoundException e) {

			Log.d(TAG, "############ Inside NotFoundException");

		}
	}

	/**
	 * Uses the same expiry-minus-now difference as designTheUIElements, recomputed here at the
	 * moment of display.
	 */
	private void displayTheStatusDuration() {

		try {

			String fullMsg = null;
			long duration_left_in_milliseconds = Long.parseLong(status_duration)
					- System.currentTimeMillis();

			// Milliseconds to hours/minutes:
			long minute = (duration_left_in_milliseconds / (1000 * 60)) % 60;
			long hour = duration_left_in_milliseconds / (1000 * 60 * 60);

			// Picks one of four strings depending on whether hour and minute each exceed 1. The
			// four branches cover every pair, so fullMsg is set before the format. For example,
			// hour 2 and minute 30 select durationLeft3.
			if (hour <= 1 && minute <= 1) {

				fullMsg = getResources().getString(R.string.durationLeft);

			} else if (hour <= 1 && minute > 1) {

				fullMsg = getResources().getString(R.string.durationLeft1);

			} else if (hour > 1 && minute <= 1) {

				fullMsg = getResources().getString(R.string.durationLeft2);

			} else if (hour > 1 && minute > 1) {

				fullMsg = getResources().getString(R.string.durationLeft3);

			}

			// Both values are passed to every chosen string. Extra arguments that a format string
			// does not use are ignored by String.format.
			fullMsg = String.format(fullMsg, hour, minute);

			ContactStatusDurationTextView2.setText(fullMsg);
			ContactStatusDurationTextView2
					.setTextColor(getResources().getColor(
							R.color.TextViewColor));

		} catch (Exception e) {

			Log.d(TAG, "" + e);

		}
	}

	/**
	 * Hides the default home icon and title and shows an inflated custom view instead, whose
	 * header holds the name and the number on two lines.
	 */
	private void initializeActionBar() {

		try {
			// Initializing Action Bar
			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);

			mInflater = LayoutInflater.from(this);

			mCustomView = mInflater.inflate(R.layout.actionbar_contact_detail,
					null);

			actionBarContactDetailHeader = (TextView) mCustomView
					.findViewById(R.id.actionBarContactDetailHeader);

			actionBarContactDetailHeader.setText(contact_name + "\n"
					+ contact_number);

			mActionBar.setCustomView(mCustomView);
			mActionBar.setDisplayShowCustomEnabled(true);

		} catch (Exception e) {

			Log.d(TAG, "" + e);

		}
	}

	/**
	 * The photo, play and delete cases each catch their own exceptions, and so does the download
	 * case once its connectivity check has passed. A failed action is only logged.
	 */
	@Override
	public void onClick(View clickedView) {

		switch (clickedView.getId()) {

		case R.id.ContactPhoto:

			try {

				Log.d(TAG, "####### Inside onClick of Contact Photo ");
				// When the full image is already on disk it opens in FullImageNewActivity with the
				// contact name as header. Otherwise it is downloaded, but only when there is a
				// connection.
				if (full_image_path != null
						&& new File(full_image_path).exists()) {
					Intent i = new Intent(getApplicationContext(),
							FullImageNewActivity.class);
					i.putExtra("imagePath", full_image_path);
					i.putExtra("imageHeader", contact_name);
					startActivity(i);
					overridePendingTransition(R.anim.open_activity_right_2_left,
							R.anim.close_activity_fade_out);
				} else {

					// A '0' result leads to the mobileDataNotActive alert and returns without
					// starting the download.
					char isMobileDataOrWifiOn = generalOperations
							.isMobileDataOrWifiOn(this);
					if (isMobileDataOrWifiOn == '0') {
						String msg = getResources().getString(
								R.string.mobileDataNotActive);
						generalOperations
						.showGenericOrClearDataOrUpdateAppAlert(
								ContactDetailNewActivityCI.this, msg,
								false, true,
								getResources().getColor(
										R.color.redColor));
						return;
					} else {
						// Download the contact full image
						new DownloadContactImageAsyncTaskCI(
								ContactDetailNewActivityCI.this, contact_msisdn,
								innerHashmap).execute();
					}
					

				}

			} catch (Exception e) {

				Log.d(TAG, "" + e);

			}
			break;

		case R.id.ContactPlayBtnLayout:

			// Any non-null value other than "0" counts as playable, even when the enabled image
			// was not shown.
			if (play_possible != null && !"0".equals(play_possible)) {

				try {

					Intent playVideoIntent = new Intent(
							getApplicationContext(),
							VideoPlayerNewActivity.class);
					// The path is passed as a File extra, which Intent stores as a Serializable.
					playVideoIntent.putExtra("filePath", new File(
							video_path));
					playVideoIntent.putExtra("ActivityName",
							ContactDetailNewActivity.class);
					startActivity(playVideoIntent);
					overridePendingTransition(
							R.anim.open_activity_right_2_left,
							R.anim.close_activity_fade_out);

				} catch (Exception e) {

					Log.d(TAG, "" + e);

				}
			} else {

				String msg = "No video-tone to play";

				generalOperations.showAlertWithoutButtons(this, msg);

			}

			break;
		case R.id.ContactDownloadBtnlayout:

			// Same flag rule as play: a connection is required, and without one the alert is shown
			// and the method returns.
			if (download_possible != null && !"0".equals(download_possible)) {

				char isMobileDataOrWifiOn = generalOperations
						.isMobileDataOrWifiOn(this);
				if (isMobileDataOrWifiOn == '0') {
					String msg = getResources().getString(
							R.string.mobileDataNotActive);
					generalOperations
							.showGenericOrClearDataOrUpdateAppAlert(
									ContactDetailNewActivityCI.this, msg,
									false, true,
									getResources().getColor(
											R.color.redColor));
					return;
				}
				
				try {

					// downloadAllVideoTonesAsyncTask is a static task shared with WifiReceiver.
					// While it is running, no single download is started, and the user is told the
					// tone will come with the bulk download.
					if (WifiReceiver.downloadAllVideoTonesAsyncTask != null
							&& WifiReceiver.downloadAllVideoTonesAsyncTask
									.getStatus().equals(
											AsyncTask.Status.RUNNING)) {

						Log.d(TAG,
								"*******downloadAllVideoTonesAsyncTask is running*****");
						String msg = "Video tones are downloading in the background . This video tone will be automatically downloaded in sometime .";
						generalOperations.showAlertWithoutButtons(this, msg);

					} else {

						VyuCallApplication
								.getInstance()
								.trackEvent(
										"Download Contact Video-Tone manually",
										"true", "");
						// The download uses video_id_latest_server_side, while the delete below
						// uses the local video_id, together with the same local video_path.
						new DownloadVideoToneAsyncTaskCI(
								ContactDetailNewActivityCI.this,
								video_id_latest_server_side, video_path,
								contact_msisdn).execute();

					}
				} catch (Exception e) {

					Log.d(TAG, "" + e);

				}
			} else {

				String msg = "No video-tone to download";

				generalOperations.showAlertWithoutButtons(this, msg);

			}

			break;
		case R.id.ContactDeleteBtnLayout:

			// Same flag rule as play and download. No connection check is made before the delete
			// task starts.
			if (delete_possible != null && !"0".equals(delete_possible)) {

				try {

					VyuCallApplication.getInstance().trackEvent(
							"Delete Contact Video-Tone", "true", "");
					new DeleteContactVideoToneAsyncTaskCI(
							ContactDetailNewActivityCI.this, video_id,
							video_path, contact_msisdn).execute();

				} catch (Exception e) {

					Log.d(TAG, "" + e);

				}
			} else {

				String msg = "No video-tone to delete";

				generalOperations.showAlertWithoutButtons(this, msg);
			}

			break;
		}
	}

	/**
	 * Restarts this screen with the number as a contact_number extra and finishes the current
	 * instance. The new onCreate takes the extra branch, skips the contacts query and fetches
	 * fresh details for that number.
	 */
	public void refreshActivity(String contact_number) {

		try {
			Intent i = new Intent(getApplicationContext(),
					ContactDetailNewActivityCI.class);
			i.putExtra("contact_number", contact_number);
			startActivity(i);
			overridePendingTransition(R.anim.open_activity_fade_in,
					R.anim.close_activity_fade_out);
			finish();

		} catch (Exception e) {
			Log.d(TAG, "############ Inside Exception");
		}

	}

}
