package com.elteren.npd.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.elteren.npd.asyncTasks.DeleteContactVideoToneAsyncTask;
import com.elteren.npd.asyncTasks.DownloadContactImageAsyncTask;
import com.elteren.npd.asyncTasks.DownloadVideoToneAsyncTask;
import com.elteren.npd.broadcasters.WifiReceiver;
import com.elteren.npd.operations.ContactsOperationsNew;
import com.elteren.npd.operations.GeneralOperationsNew;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Shows one contact picked from the list in the intent by "position": profile, status with time
 * left, photo, and play, download and delete actions for its video-tone.
 */
public class ContactDetailNewActivity extends Activity implements View.OnClickListener {

	private String TAG = this.getClass().getSimpleName();
	private ActionBar mActionBar = null;
	private LayoutInflater mInflater = null;
	private View mCustomView = null;
	private TextView actionBarContactDetailHeader = null;
	private HashMap<String, String> userDetailMap = null;
	public ArrayList<LinkedHashMap<String, String>> userContactsMapList = null;
	private HashMap<String, String> innerHashMap = null;
	private int position = 0;

	private String contact_name = null;
	private TextView ContactProfileTextView2 = null;
	private TextView ContactStatusTextView2 = null;
	private TextView ContactStatusDurationTextView2 = null;
	private TextView ContactStatusDurationTextView1 = null;
	private View ContactStatusDurationlineSeparator = null;
	private String profileValue = null;
	private String statusValue = null;
	private String contact_id = null;
	private String contact_msisdn = null;
	private String video_id = null;
	private String delete_possible = null;
	private String video_id_latest_server_side = null;
	private String video_file_name = null;
	private String video_path = null;
	private String play_possible = null;
	private String download_possible = null;
	private String thumbnail_image_path = null;

	private String full_image_id = null;
	public String full_image_path = null;
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();

	private ImageView ContactPhoto = null;
	private LinearLayout ContactDetailPhotoLayout = null;
	private String status_duration = null;
	private LinearLayout ContactPlayBtnLayout = null;
	private LinearLayout ContactDownloadBtnlayout = null;
	private LinearLayout ContactDeleteBtnLayout = null;
	private Button ContactPlayBtn = null;
	private Button ContactDownloadBtn = null;
	private Button ContactDeleteBtn = null;
	private DataBaseInitializerNew myDbHelper = null;
	private ContactsOperationsNew contactsOperationsNew = null;
	boolean data_modified = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "#### ContactDetailNewActivity started");
		setContentView(R.layout.activity_new_contact_detail);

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

		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				userDetailMap = (HashMap<String, String>) extras.get("userDetailMap");
				if (extras.get("userContactsMap") != null) {
					userContactsMapList = (ArrayList<LinkedHashMap<String, String>>) extras.get("userContactsMap");
				}
				// "position" indexes into "userContactsMap"; when it is absent the first entry is
				// shown.
				if (extras.get("position") != null) {
					position = extras.getInt("position");
				}
				if (extras.get("data_modified") != null) {
					data_modified = extras.getBoolean("data_modified");
				}

				innerHashMap = userContactsMapList.get(position);
				Log.d(TAG, "###### position " + position);
				Log.d(TAG, "###### innerHashMap " + innerHashMap);
				contact_id = innerHashMap.get("contact_id");
				contact_name = innerHashMap.get("contact_name");
				contact_msisdn = innerHashMap.get("msisdn");
				video_id = innerHashMap.get("video_id");
				delete_possible = innerHashMap.get("delete_possible");
				video_id_latest_server_side = innerHashMap.get("video_id_latest_server_side");
				video_file_name = innerHashMap.get("video_file_name");
				video_path = innerHashMap.get("video_path");
				play_possible = innerHashMap.get("play_possible");
				download_possible = innerHashMap.get("download_possible");

				profileValue = innerHashMap.get("profile_info_value");
				statusValue = innerHashMap.get("status_value");
				status_duration = innerHashMap.get("status_duration_left");
				thumbnail_image_path = innerHashMap.get("thumbnail_image_path");
				full_image_id = innerHashMap.get("full_image_id");
				full_image_path = innerHashMap.get("full_image_path");

				if (profileValue != null) {
					ContactProfileTextView2.setText(profileValue);
					ContactProfileTextView2.setTextColor(getResources().getColor(R.color.TextViewColor));
				} else {
					profileValue = getResources().getString(R.string.noInfoFound1);
					ContactProfileTextView2.setText(profileValue);
					ContactProfileTextView2.setTextColor(getResources().getColor(R.color.redColor));
				}

				// A status_feature of "OFF" hides the status and its duration whatever
				// status_value holds.
				if (innerHashMap.get("status_feature") != null && innerHashMap.get("status_feature").equals("OFF")) {
					statusValue = getResources().getString(R.string.noStatusFound1);
					ContactStatusTextView2.setText(statusValue);
					ContactStatusTextView2.setTextColor(getResources().getColor(R.color.redColor));
					ContactStatusDurationTextView1.setVisibility(View.GONE);
					ContactStatusDurationTextView2.setVisibility(View.GONE);
					ContactStatusDurationlineSeparator.setVisibility(View.GONE);

				} else {
					// status_duration_left holds an expiry time in epoch milliseconds; the status
					// text is shown only while that time is still in the future.
					if (statusValue != null && (Long.parseLong(status_duration) - System.currentTimeMillis() > 0)) {
						ContactStatusTextView2.setText(statusValue);
						ContactStatusTextView2.setTextColor(getResources().getColor(R.color.TextViewColor));
						displayTheStatusDuration();
					} else {
						// An expired or missing status falls back to "Online" when the
						// default-status preference is on, otherwise to the no-status text; in
						// both cases the duration rows are hidden.
						if (generalOperations.getBooleanSharedPreferenceValue(getApplicationContext(),
								"pref_is_default_status_feature_on") == true) {
							statusValue = "Online";
							ContactStatusTextView2.setText(statusValue);
							ContactStatusTextView2.setTextColor(getResources().getColor(R.color.TextViewColor));

							ContactStatusDurationTextView1.setVisibility(View.GONE);
							ContactStatusDurationTextView2.setVisibility(View.GONE);
							ContactStatusDurationlineSeparator.setVisibility(View.GONE);
						} else {
							statusValue = getResources().getString(R.string.noStatusFound1);
							ContactStatusTextView2.setText(statusValue);
							ContactStatusTextView2.setTextColor(getResources().getColor(R.color.redColor));

							ContactStatusDurationTextView1.setVisibility(View.GONE);
							ContactStatusDurationTextView2.setVisibility(View.GONE);
							ContactStatusDurationlineSeparator.setVisibility(View.GONE);
						}

					}

				}

				try {
					// The photo reacts to taps only when a non-empty thumbnail path points to an
					// existing file; otherwise no click listener is attached.
					if ((thumbnail_image_path != null) && !"".equals(thumbnail_image_path)
							&& (new File(thumbnail_image_path)).exists() == true) {

						ContactPhoto.setImageURI(Uri.parse(thumbnail_image_path));
						ContactPhoto.setOnClickListener(this);

					} else {
						ContactPhoto.setClickable(false);
					}

				} catch (Exception e) {
					Log.d(TAG, "" + e);
				}

				// Posted so it runs after layout, when getWidth() is known; setting the height to
				// the width keeps the photo square.
				ContactPhoto.post(new Runnable() {
					@Override
					public void run() {
						ContactPhoto.getLayoutParams().height = ContactPhoto.getWidth();
						ContactPhoto.requestLayout();
					}
				});
				// Same as the photo: the container is made square once its width is known.
				ContactDetailPhotoLayout.post(new Runnable() {
					@Override
					public void run() {
						ContactDetailPhotoLayout.getLayoutParams().height = ContactDetailPhotoLayout.getWidth();
						ContactDetailPhotoLayout.requestLayout();
					}
				});

				ContactPlayBtnLayout.setOnClickListener(this);
				ContactDownloadBtnlayout.setOnClickListener(this);
				ContactDeleteBtnLayout.setOnClickListener(this);

				// A "1" flag only changes the button image; taps are always handled, and onClick
				// checks the flag again.
				if (play_possible != null) {
					if ("1".equals(play_possible)) {
						// make the play button look enabled
						ContactPlayBtn.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.img_new_play_enabled));
					}

				}
				if (download_possible != null) {
					if ("1".equals(download_possible)) {
						ContactDownloadBtn.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.img_new_download_enabled));

					}

				}
				if (delete_possible != null) {
					if ("1".equals(delete_possible)) {
						// make the delete button look enabled
						ContactDeleteBtn.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.img_new_delete_enabled));

					}

				}
			}

			initializeActionBar();

		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}

	/**
	 * the function to initialize the actionbar with custom view.
	 */
	private void initializeActionBar() {

		try {
			mActionBar = getActionBar();
			// remove default title and home icon from the action-bar
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);

			// obtain a LayoutInflater object
			mInflater = LayoutInflater.from(this);
			// inflate the custom action-bar layout
			mCustomView = mInflater.inflate(R.layout.actionbar_contact_detail, null);

			// get the view pointers from the custom view
			actionBarContactDetailHeader = (TextView) mCustomView.findViewById(R.id.actionBarContactDetailHeader);

			// header shows the contact name and number
			actionBarContactDetailHeader.setText(contact_name + "\n" + contact_msisdn);

			// set the custom view to actionbar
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
		VyuCallApplication.getInstance().trackScreenView("Contact Detail Screen");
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

	// close the database and release reference variables
	@Override
	public void finish() {
		// myDbHelper is opened only in onBackPressed, so this closes that connection once the list
		// has been read, then drops all references.
		super.finish();
		try {
			if (myDbHelper != null) {
				myDbHelper.close();
				myDbHelper = null;
			}
		} catch (Exception e) {
		}

		contactsOperationsNew = null;
		mActionBar = null;
		mInflater = null;
		mCustomView = null;
		actionBarContactDetailHeader = null;
		userDetailMap = null;
		userContactsMapList = null;
		innerHashMap = null;
		contact_name = null;
		ContactProfileTextView2 = null;
		ContactStatusTextView2 = null;
		ContactStatusDurationTextView2 = null;
		ContactStatusDurationTextView1 = null;
		ContactStatusDurationlineSeparator = null;
		profileValue = null;
		statusValue = null;
		contact_id = null;
		contact_msisdn = null;
		video_id = null;
		delete_possible = null;
		video_id_latest_server_side = null;
		video_file_name = null;
		video_path = null;
		play_possible = null;
		download_possible = null;
		thumbnail_image_path = null;
		full_image_id = null;
		full_image_path = null;
		generalOperations = null;
		ContactPhoto = null;
		ContactDetailPhotoLayout = null;
		status_duration = null;
		ContactPlayBtnLayout = null;
		ContactDownloadBtnlayout = null;
		ContactDeleteBtnLayout = null;
		ContactPlayBtn = null;
		ContactDownloadBtn = null;
		ContactDeleteBtn = null;

	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "#### back key pressed");
		try {

			myDbHelper = new DataBaseInitializerNew(getApplicationContext());
			myDbHelper.openDataBase();

			contactsOperationsNew = new ContactsOperationsNew();
			// Reloads the sorted contact list from the database instead of passing back the list
			// this screen received.
			userContactsMapList = contactsOperationsNew.getSortedByNameContactsPresentsInSync(getApplicationContext(),
					myDbHelper);

			Intent i = new Intent(getApplicationContext(), ContactsNewActivity.class);
			i.putExtra("userDetailMap", userDetailMap);
			i.putExtra("userContactsMap", userContactsMapList);
			i.putExtra("position", position);
			startActivity(i);
			this.overridePendingTransition(R.anim.open_activity_left_2_right, R.anim.close_activity_fade_out);
			finish();

		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ContactPhoto:
			try {
				// Opens the full image when it is already on disk; otherwise a download is
				// started, but only when isMobileDataOrWifiOn does not return '0'.
				if ((full_image_path != null) && (new File(full_image_path)).exists() == true) {
					Intent i = new Intent(getApplicationContext(), FullImageNewActivity.class);
					i.putExtra("imagePath", full_image_path);
					i.putExtra("imageHeader", contact_name);
					startActivity(i);
					this.overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
				} else {

					char mobileDataState = generalOperations.isMobileDataOrWifiOn(ContactDetailNewActivity.this);
					if (mobileDataState == '0') {
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(ContactDetailNewActivity.this,
								getResources().getString(R.string.mobileDataNotActive), false, true, getResources()
										.getColor(R.color.redColor));
					} else {
						new DownloadContactImageAsyncTask(ContactDetailNewActivity.this, position, userDetailMap,
								userContactsMapList).execute();
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}

			break;
		case R.id.ContactPlayBtnLayout:

			// A null flag is treated like "0": the user gets an alert instead of playback.
			if (play_possible != null) {
				if ("0".equals(play_possible)) {
					generalOperations.showAlertWithoutButtons(this, "No video-tone to play");

				} else {
					try {
						Intent intent = new Intent(getApplicationContext(), VideoPlayerNewActivity.class);
						// The path goes as a File extra, which travels as a Serializable, so the
						// receiving screen has to read it with getSerializableExtra.
						intent.putExtra("filePath", new File(video_path));
						intent.putExtra("ActivityName", ContactDetailNewActivity.class);
						startActivity(intent);
						this.overridePendingTransition(R.anim.open_activity_right_2_left,
								R.anim.close_activity_fade_out);
					} catch (Exception e) {
						Log.d(TAG, "" + e);
					}
				}
			} else {
				generalOperations.showAlertWithoutButtons(this, "No video-tone to play");

			}

			break;
		case R.id.ContactDownloadBtnlayout:
			if (download_possible != null) {
				if ("0".equals(download_possible)) {
					generalOperations.showAlertWithoutButtons(this, "No video-tone to download");
				} else {
					char mobileDataState = generalOperations.isMobileDataOrWifiOn(ContactDetailNewActivity.this);
					if (mobileDataState == '0') {
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(ContactDetailNewActivity.this,
								getResources().getString(R.string.mobileDataNotActive), false, true, getResources()
										.getColor(R.color.redColor));
					} else {
						try {

							// While the shared bulk download task held by WifiReceiver is running,
							// no single download is started here; the user is told this tone will
							// arrive with that run.
							if (WifiReceiver.downloadAllVideoTonesAsyncTask != null
									&& WifiReceiver.downloadAllVideoTonesAsyncTask.getStatus().equals(
											AsyncTask.Status.RUNNING)) {
								Log.d(TAG, "*******downloadAllVideoTonesAsyncTask is running*****");
								generalOperations.showAlertWithoutButtons(this,
										"Video tones are downloading in the background . This video tone will be automatically downloaded in sometime .");
							} else {
								VyuCallApplication.getInstance().trackEvent("Download Contact Video-Tone manually",
										"true", "");

								// Fetches the latest server-side video id, not the local video_id,
								// into video_path.
								new DownloadVideoToneAsyncTask(this, video_id_latest_server_side, video_path, position,
										userDetailMap, userContactsMapList).execute();
							}

						} catch (Exception e) {
							Log.d(TAG, "" + e);
						}

					}
				}
			} else {
				generalOperations.showAlertWithoutButtons(this, "No video-tone to download");

			}

			break;
		case R.id.ContactDeleteBtnLayout:
			if (delete_possible != null) {
				if ("0".equals(delete_possible)) {
					generalOperations.showAlertWithoutButtons(this, "No video-tone to delete");
				} else {
					try {
						VyuCallApplication.getInstance().trackEvent("Delete Contact Video-Tone", "true", "");
						// Delete works on the local video_id, whereas download uses the
						// server-side id.
						new DeleteContactVideoToneAsyncTask(this, video_id, video_path, position, userDetailMap,
								userContactsMapList).execute();
					} catch (Exception e) {
						Log.d(TAG, "" + e);
					}
				}

			} else {
				generalOperations.showAlertWithoutButtons(this, "No video-tone to delete");

			}
			break;
		default:
			break;
		}
	}

	/**
	 * To display the status-validity/Expiry
	 */
	private void displayTheStatusDuration() {
		try {
			try {

				String fullMsg = null;
				// Example: 9,000,000 ms left gives 9,000,000 / 60,000 = 150 minutes, 150 % 60 = 30
				// minutes, and 9,000,000 / 3,600,000 = 2 hours.
				long duration_left_in_milliseconds = Long.parseLong(status_duration) - System.currentTimeMillis();
				long mintuesLeft = (duration_left_in_milliseconds / (1000 * 60)) % 60;
				// Hours are not reduced modulo 24, so 26 hours left shows as 26 hours.
				long hoursLeft = duration_left_in_milliseconds / (1000 * 3600);

				// pick the singular/plural format for hours and minutes
				if (hoursLeft <= 1 && mintuesLeft <= 1) {
					fullMsg = getResources().getString(R.string.durationLeft);
				} else if (hoursLeft <= 1 && mintuesLeft > 1) {
					fullMsg = getResources().getString(R.string.durationLeft1);
				} else if (hoursLeft > 1 && mintuesLeft <= 1) {
					fullMsg = getResources().getString(R.string.durationLeft2);
				} else if (hoursLeft > 1 && mintuesLeft > 1) {
					fullMsg = getResources().getString(R.string.durationLeft3);
				}
				fullMsg = String.format(fullMsg, hoursLeft, mintuesLeft);
				ContactStatusDurationTextView2.setText(fullMsg);
				ContactStatusDurationTextView2.setTextColor(getResources().getColor(R.color.TextViewColor));

			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
		} finally {

		}
	}

}
