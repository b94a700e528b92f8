/*
 * Sends a new or edited profile message and its contact numbers to the server, stores the accepted
 * result in the local database, then moves the user to the next screen. onPreExecute shows a
 * progress dialog that cannot be cancelled. doInBackground waits out any running sync, posts the
 * form, parses the JSON reply and writes the local row. It records the outcome in the exception,
 * connection_error, success and errorMsg fields rather than in a return value. onPostExecute reads
 * those fields to show an error alert or start the next activity, and AsyncTaskResetAllParameters
 * then closes the database and clears state.
 */
package com.elteren.npd.asyncTasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.activities.EditProfileNewActivity;
import com.elteren.npd.activities.EditStatusNewActivity;
import com.elteren.npd.activities.UserProfileDetailNewActivity;
import com.elteren.npd.connection.HttpConnection;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.ProfileOperationsNew;
import com.elteren.npd.operations.SyncOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Each instance runs once, and its fields carry both the inputs and the results handed from the
 * background thread to onPostExecute.
 */
public class EditProfileAsyncTask extends AsyncTask<String, String, String> {

	private String TAG = getClass().getSimpleName();
	/**
	 * Set on any failure; onPostExecute checks it first to choose between an error alert and
	 * navigation.
	 */
	boolean exception = false;
	JSONObject rootObj, response;
	/**
	 * success holds the trimmed "success" code from the reply: "1" means stored, while "0", "2"
	 * and "3" each lead to a different alert.
	 */
	String res = null, success = null;
	private CustomProgressNewDialog customProgressNewDialog = null;
	/**
	 * Set together with exception when no reply arrives or anything throws, including a JSON parse
	 * failure, and selects the network error text.
	 */
	boolean connection_error = false;
	GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	EditProfileNewActivity activity = null;
	JSONParser jsonParser = null;
	String ContactMsisdnEditBoxValue = null, ProfileInfoEditBoxValue = null;
	String user_msisdn = null, user_countryCode = null, info_id = null;
	DataBaseInitializerNew myDbHelper = null;
	ProfileOperationsNew profileInfoOperations = new ProfileOperationsNew();
	/**
	 * Null means a new profile; it picks the URL, insert versus update, and the screen shown
	 * afterwards.
	 */
	String edit_profileId = null;
	ArrayList<String> contact_msisdns_arrayList = new ArrayList<String>();
	String errorMsg = "";
	private String imei = null; 
	private HashMap<String, String> userDetailMap = null;
	private ArrayList<HashMap<String, String>> userProfilesMapList;
	private String fullMsisdn = null, countryCode = null, msisdn = null;
	private boolean appConfigurationHappening = false;
	private HashMap<String, String> map = new HashMap<String, String>();
	private int position = 0;

	/**
	 * userDetailMap must be non-null, because the identity values sent to the server are read from
	 * it here.
	 */
	public EditProfileAsyncTask(EditProfileNewActivity activity,
			String ProfileInfoEditBoxValue, String edit_profileId,
			ArrayList<String> contact_msisdns_arrayList,
			boolean appConfigurationHappening, HashMap<String, String> userDetailMap,
			ArrayList<HashMap<String, String>> userProfilesMapList, int position) {
		this.activity = activity;
		this.userDetailMap = userDetailMap;
		this.fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
		this.msisdn = userDetailMap.get("pref_user_msisdn_value");
		this.countryCode = userDetailMap.get("pref_user_country_code");
		this.imei = userDetailMap.get("pref_user_imei");
		this.ProfileInfoEditBoxValue = ProfileInfoEditBoxValue;
		this.edit_profileId = edit_profileId;
		this.contact_msisdns_arrayList = contact_msisdns_arrayList;
		this.appConfigurationHappening = appConfigurationHappening;
		this.userDetailMap = userDetailMap;
		this.userProfilesMapList = userProfilesMapList;
		if (userProfilesMapList == null) {
			userProfilesMapList = new ArrayList<HashMap<String, String>>();
		}

		this.position = position;
	}

	/**
	 * Before starting background thread Show Progress Bar Dialog
	 * */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "!!!!!!!!!!EditProfileAsyncTask asynctask onPreExecute");
		// The progress dialog is given this task, and onPostExecute later checks whether it is
		// still showing.
		customProgressNewDialog = new CustomProgressNewDialog(activity, this);
		customProgressNewDialog.setCancelable(false);
		customProgressNewDialog.show();
	}

	/**
	 * Get Information in background thread
	 * */
	@Override
	protected String doInBackground(String... f_url) {
		Log.d(TAG, "!!!!!!!!!!EditProfileAsyncTask asynctask doInBackground");
		HttpConnection con = null;
		con = new HttpConnection();
		boolean flag = false;
		String URL = null;

		try {
			// Wait for a running sync to finish; stop waiting if interrupted
			while (SyncOperationsNew.executionInProgress) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					Log.d(TAG, "" + e);
					break;
				}
			}

			// The helper opened here is closed only by AsyncTaskResetAllParameters, which both
			// onCancelled and onPostExecute call.
			myDbHelper = new DataBaseInitializerNew(
					activity.getApplicationContext());
			myDbHelper.openDataBase();

			if (contact_msisdns_arrayList.size() > 0) {
				// Joins the numbers with pipes, e.g. ["123", "456"] prints as "[123, 456]", which
				// becomes "123|456"; an empty list leaves the value null.
				ContactMsisdnEditBoxValue = contact_msisdns_arrayList
						.toString().replaceAll("\\[|\\]", "")
						.replaceAll(", ", "\\|");
			}

			// A null profile id posts to the create URL, and any id posts to the edit URL.
			if (edit_profileId == null) {
				URL = PropertiesNew.url_setProfileInfo;
			} else {
				URL = PropertiesNew.url_editProfileInfo;
			}

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("imei", imei));
			nameValuePairs.add(new BasicNameValuePair("msisdn", fullMsisdn));
			nameValuePairs.add(new BasicNameValuePair("mode", "ANDROID"));
			nameValuePairs.add(new BasicNameValuePair("version",
					generalOperations.AppVersion(activity
							.getApplicationContext())));
			nameValuePairs
					.add(new BasicNameValuePair("message", ProfileInfoEditBoxValue));
			Log.d(TAG,"@@@@@@@ContactMsisdnEditBoxValue "+ContactMsisdnEditBoxValue);
			nameValuePairs.add(new BasicNameValuePair("contact_msisdn",ContactMsisdnEditBoxValue));

			// Only edits send the id; a new profile gets its id from the reply.
			if (edit_profileId != null) {
				nameValuePairs.add(new BasicNameValuePair("profileId",
						edit_profileId));
			}

			// A null reply is treated as a connection failure, exactly like a thrown exception.
			res = con.sendData(URL, nameValuePairs);

			Log.d(TAG, "response : " + res);
			if (res == null) {
				exception = true;
				connection_error = true;
			} else {
				jsonParser = new JSONParser();
				rootObj = (JSONObject) jsonParser.parse(res);
				response = (JSONObject) rootObj.get("response");

				// A reply without "response" or "success" throws here, and the outer catch reports
				// it as a connection error.
				success = ((String) response.get("success")).trim();

				if ("1".equals(success)) {

					// Waits again so the local write does not start while a sync is flagged as
					// running.
					while (SyncOperationsNew.executionInProgress) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							Log.d(TAG, "" + e);
							break;
						}
					}

					if (edit_profileId == null) {
						// The server-assigned id becomes the key of the new local row.
						info_id = ((String) response.get("profileId")).trim();
						flag = profileInfoOperations.insertUserProfileInfoIntoAppDB(myDbHelper,info_id,ProfileInfoEditBoxValue,ContactMsisdnEditBoxValue);
					} else {
						flag = profileInfoOperations.updateUserProfileInfoIntoAppDB(
										myDbHelper, edit_profileId,
										ProfileInfoEditBoxValue,
										ContactMsisdnEditBoxValue);
					}

					// A failed local write is reported as a generic error, because
					// connection_error stays false and success is "1".
					if (!flag) {
						exception = true;
					} else {
						// The full list is re-read so the next screen, or the AddOtherProfile
						// buttons, receive the stored data.
						userProfilesMapList = profileInfoOperations
								.getAllUserProfileInfo(
										activity.getApplicationContext(),
										myDbHelper);
					}
				} else {
					// The description is shown to the user for code "0" and passed to the app
					// validation for "2" and "3".
					errorMsg = ((String) response.get("description")).trim();
					exception = true;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
			exception = true;
			connection_error = true;
		}
		// Always returns null; onPostExecute works only from the fields set above.
		return null;
	}

	/**
	 * On cancel stop every thing
	 * */
	@Override
	protected void onCancelled(String file_url) {
		Log.d(TAG, "EditProfileAsyncTask Inside onCancelled!!!!!!!!!!");
		// A cancelled task shows no UI and only releases the database and state.
		AsyncTaskResetAllParameters();

	}

	/**
	 * After completing background task Dismiss the progress dialog
	 * */
	@Override
	protected void onPostExecute(String file_url) {
		// If the progress dialog is already closed, all alerts and navigation are skipped and only
		// the cleanup runs.
		if (!customProgressNewDialog.isShowing()) {
			Log.d(TAG,
					"EditProfileAsyncTask customProgressDialog dialog is closed already");
			AsyncTaskResetAllParameters();

		} else {
			customProgressNewDialog.dismiss();
			customProgressNewDialog.resetAllParameters();
			customProgressNewDialog = null;

			try {

				if (exception==true) {
					int error_msg_id = 0;
					// Checked first, so a failed connection shows the network message whatever
					// success holds.
					if (connection_error) {
						error_msg_id = R.string.networkError;
					} else if ("0".equals(success)) {
						// -1 is a marker meaning "show the server's own errorMsg" instead of a
						// string resource.
						error_msg_id = -1;
					} else if ("2".equals(success)) {

						// Codes "2" and "3" store the code with the message, and their alert calls
						// differ only in the third argument.
						generalOperations.setAppValidationCode(activity, "2",
								errorMsg);
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(
								activity, errorMsg,false,false, activity
										.getResources()
										.getColor(R.color.redColor));
						return;

					} else if ("3".equals(success)) {

						generalOperations.setAppValidationCode(activity, "3",
								errorMsg);
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(
								activity, errorMsg,true,false,activity
										.getResources()
										.getColor(R.color.redColor));
						return;

					} else {
						// Any other code, or a failed local write with code "1", falls back to the
						// generic error text.
						error_msg_id = R.string.some_error;
					}

					if (error_msg_id != -1) {
						generalOperations
								.showGenericOrClearDataOrUpdateAppAlert(
										activity,
										activity.getResources().getString(
												error_msg_id),
										false,
										true,
										activity.getResources().getColor(
												R.color.redColor));
						// These returns inside try still run the finally block, so cleanup is not
						// skipped.
						return;
					} else {
						generalOperations
								.showGenericOrClearDataOrUpdateAppAlert(
										activity,
										errorMsg,
										false,
										true,
										activity.getResources().getColor(
												R.color.redColor));
						return;
					}
				} else {

					try {
						// Three outcomes: during configuration go to the status screen; for a new
						// profile otherwise, ask about adding another; for an edit, open the
						// profile detail.
						if (edit_profileId == null || appConfigurationHappening) {
							if (appConfigurationHappening) {
								// Records configuration level 6 before moving to the status step.
								generalOperations.setIntSharedPreferenceValue(
										activity.getApplicationContext(),
										"pref_app_configuration_level", 6);
								Intent i = new Intent(
										activity.getApplicationContext(),
										EditStatusNewActivity.class);
								i.putExtra("appConfigurationHappening",
										appConfigurationHappening);
								i.putExtra("userDetailMap", userDetailMap);
								// Clearing the task, together with finish(), leaves no earlier
								// screen on the back stack.
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(i);
								activity.overridePendingTransition(
										R.anim.open_activity_right_2_left,
										R.anim.close_activity_fade_out);
								activity.finish();
							} else {
								VyuCallApplication.getInstance().trackEvent("Profile Added","true", "");
								AddOtherProfile(activity, appConfigurationHappening,userDetailMap, generalOperations);
							}
						} else {
							VyuCallApplication.getInstance().trackEvent("Profile Edited","true", "");
							Intent i = new Intent(
									activity.getApplicationContext(),
									UserProfileDetailNewActivity.class);
							i.putExtra("userProfilesMap", userProfilesMapList);
							// The edited profile is now the newest, first in the re-read list.
							i.putExtra("position", 0);
							i.putExtra("appConfigurationHappening",
									appConfigurationHappening);
							i.putExtra("userDetailMap", userDetailMap);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(i);
							activity.overridePendingTransition(
									R.anim.open_activity_fade_in,
									R.anim.close_activity_fade_out);
							activity.finish();
						}

					} catch (Exception e) {
						Log.d(TAG, "" + e);
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			} finally {
				// Runs after every branch, including the early returns, so the database is always
				// closed here.
				AsyncTaskResetAllParameters();
			}
		}

	}

	/**
	 * Frees resources after finishing EditProfileAsyncTask
	 * */
	void AsyncTaskResetAllParameters() {
		// Closing is guarded because the helper is null if doInBackground failed before creating
		// it, or if cleanup already ran.
		if (myDbHelper != null) {
			myDbHelper.close();
			Log.d(TAG, "!!!!! Db connection closed ");
		}
		myDbHelper = null;
		res = null;
		success = null;
		// The dialog listeners in AddOtherProfile still work after this, because they use the
		// captured generalOperationsNew and userDetailMap parameters; userProfilesMapList and
		// position are not cleared.
		generalOperations = null;
		jsonParser = null;
		rootObj = null;
		response = null;
		ContactMsisdnEditBoxValue = null;
		ProfileInfoEditBoxValue = null;
		user_msisdn = null;
		user_countryCode = null;
		info_id = null;
		profileInfoOperations = null;
		edit_profileId = null;
		errorMsg = null;
		imei = null; 
		userDetailMap = null;
		fullMsisdn = null;
		countryCode = null;
		msisdn = null;
	}

	/**
	 * Shows a Yes/No dialog: Yes reopens the edit screen in add mode, and No continues to the
	 * status screen or the profile detail. Each choice finishes the current activity.
	 */
	public void AddOtherProfile(final Activity activity,
			final boolean appConfigurationHappening,
			final HashMap<String, String> userDetailMap,
			final GeneralOperationsNew generalOperationsNew) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			LayoutInflater inflater = activity.getLayoutInflater();

			final View CustomView = inflater.inflate(
					R.layout.dialog_new_custom, null);
			builder.setView(CustomView);

			// Now configure the AlertDialog
			TextView textMsgView = (TextView) CustomView.findViewById(R.id.dialog_custom_msg);
			String text = "Do you want to add another profile ?";
			textMsgView.setText(text);
			textMsgView.setTextColor(activity.getResources().getColor(R.color.greenColor));
			textMsgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			builder.setCancelable(true);

			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								Intent i = new Intent(
										activity.getApplicationContext(),
										EditProfileNewActivity.class);

								// Null id and value, plus an empty contact list, make the edit
								// screen start as a new profile.
								i.putExtra("profileId", (String) null);
								i.putExtra("profileValue", (String) null);
								i.putExtra("contact_msisdns_arrayList",new ArrayList<String>());
								i.putExtra("appConfigurationHappening",appConfigurationHappening);
								i.putExtra("userDetailMap", userDetailMap);
								i.putExtra("userProfilesMap",userProfilesMapList);
								i.putExtra("position", position);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(i);
								activity.overridePendingTransition(
										R.anim.open_activity_fade_in,R.anim.close_activity_fade_out);
								activity.finish();
							} catch (Exception e) {
								Log.d(TAG, "" + e);
							}
						}
					});

			builder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								Intent i;
								// During configuration, No sets level 6 and goes to the status
								// step; otherwise it shows the profile detail at the stored
								// position.
								if (appConfigurationHappening) {
									generalOperationsNew.setIntSharedPreferenceValue(activity.getApplicationContext(),"pref_app_configuration_level", 6);
									i = new Intent(activity.getApplicationContext(),EditStatusNewActivity.class);
								} else {
									i = new Intent(activity.getApplicationContext(),UserProfileDetailNewActivity.class);
									i.putExtra("userProfilesMap",userProfilesMapList);
									i.putExtra("position", position);
								}

								i.putExtra("appConfigurationHappening",appConfigurationHappening);
								i.putExtra("userDetailMap", userDetailMap);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(i);
								activity.overridePendingTransition(R.anim.open_activity_right_2_left,R.anim.close_activity_fade_out);
								activity.finish();
							} catch (Exception e) {
								Log.d(TAG, "" + e);
							}
						}
					});
		builder.setInverseBackgroundForced(true);
		AlertDialog alert = builder.create();


		// Touching outside does not close the dialog, but the Back key can, because the builder is
		// cancelable; the user then stays on the current screen.
		alert.setCanceledOnTouchOutside(false);
		dimTheBackground(alert);
		alert.show();

		// AlertDialog buttons exist only after show(), so styling comes afterwards and each button
		// is null-checked.
		Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		Button bn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
		Typeface type = Typeface.createFromAsset(activity.getAssets(), "fonts/new_Roboto-Medium.ttf");

		if (bp != null) {

			bp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
			bp.setBackgroundColor(activity.getResources().getColor(R.color.actionBarBGColor));
			bp.setTextColor(activity.getResources().getColor(R.color.actionBarTextColor));
			bp.setTypeface(type, Typeface.NORMAL);


		}
		if (bn != null) {
			bn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
			bn.setBackgroundColor(activity.getResources().getColor(R.color.actionBarBGColor));
			bn.setTextColor(activity.getResources().getColor(R.color.actionBarTextColor));
			bn.setTypeface(type, Typeface.NORMAL);


		}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}

	/**
	 * Replaces the window attributes with a 0.87 dim amount and adds FLAG_DIM_BEHIND, which is
	 * needed for the dim to take effect.
	 */
	public void dimTheBackground(Dialog dialog) {
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.87f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

}
