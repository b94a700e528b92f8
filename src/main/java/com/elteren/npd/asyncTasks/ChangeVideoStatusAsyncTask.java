/*
 * Sends the user's choice to enable or disable the video tone for contacts to the
 * change-video-status endpoint while a progress dialog is shown, then on success stores the choice
 * locally, logs an analytics event and restarts EditVideoToneNewActivity. doInBackground records
 * the outcome in success, errorMsg and the exception and connection_error flags. onPostExecute
 * dismisses the dialog and maps those values either to an alert or to the success path. On success
 * the background thread first waits for the static SyncOperationsNew.executionInProgress flag to
 * clear, and every completion path resets the task's references.
 */
package com.elteren.npd.asyncTasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.activities.EditVideoToneNewActivity;
import com.elteren.npd.connection.HttpConnection;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.SyncOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ChangeVideoStatusAsyncTask extends AsyncTask<String, String, String> {
	private String TAG = getClass().getSimpleName();
	private boolean exception = false;
	private String res = null;
	private String success = null;
	private CustomProgressNewDialog customProgressNewDialog = null;
	private boolean connection_error = false;
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	private boolean appConfigurationHappening = false;
	private EditVideoToneNewActivity activity = null;
	private String fullMsisdn = null;
	private String countryCode = null;
	private String msisdn = null;
	private JSONParser jsonParser = null;
	private JSONObject rootObj = null;
	private JSONObject response = null;
	private String errorMsg = "";
	private String msg = "";
	private String imei = null;
	private HashMap<String, String> userDetailMap = null;
	private boolean video_tone_enabled_for_contacts = false;

	/**
	 * The map must be non-null; it supplies the number and IMEI and is passed on unchanged to the
	 * restarted activity.
	 */
	public ChangeVideoStatusAsyncTask(EditVideoToneNewActivity activity, boolean appConfigurationHappening,
			HashMap<String, String> userDetailMap, boolean video_tone_enabled_for_contacts) {
		this.appConfigurationHappening = appConfigurationHappening;
		this.activity = activity;
		this.userDetailMap = userDetailMap;
		this.fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
		this.msisdn = userDetailMap.get("pref_user_msisdn_value");
		this.countryCode = userDetailMap.get("pref_user_country_code");
		this.imei = userDetailMap.get("pref_user_imei");
		this.video_tone_enabled_for_contacts = video_tone_enabled_for_contacts;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "##### ChangeVideoStatusAsyncTask asynctask onPreExecute");
		// The dialog is created and shown before the cancel check; onPostExecute dereferences it
		// without a null check, so this must run before any completion.
		customProgressNewDialog = new CustomProgressNewDialog(activity, this);
		customProgressNewDialog.show();
		if (isCancelled()) {
			return;
		}
	}

	@Override
	protected String doInBackground(String... f_url) {
		Log.d(TAG, "!!!!!!!!!!ChangeVideoStatusAsyncTask asynctask doInBackground");
		if (isCancelled()) {
			return null;
		}
		HttpConnection con = new HttpConnection();
		try {
			String URL = PropertiesNew.url_changeVideoStatus;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("imei", imei));
			nameValuePairs.add(new BasicNameValuePair("msisdn", fullMsisdn));
			nameValuePairs.add(new BasicNameValuePair("version", generalOperations.AppVersion(activity)));
			nameValuePairs.add(new BasicNameValuePair("mode", "ANDROID"));
			// The boolean is sent as "1" when enabled and "0" when disabled.
			if (video_tone_enabled_for_contacts) {
				nameValuePairs.add(new BasicNameValuePair("videoStatus", "1"));
			} else {
				nameValuePairs.add(new BasicNameValuePair("videoStatus", "0"));
			}

			res = con.sendData(URL, nameValuePairs);
			Log.d(TAG, "response : " + res);
			// A null reply counts as a connection failure and leads to the networkError alert.
			if (res == null) {
				exception = true;
				connection_error = true;
				return null;
			} else {
				jsonParser = new JSONParser();
				rootObj = (JSONObject) jsonParser.parse(res);
				response = (JSONObject) rootObj.get("response");
				success = ((String) response.get("success")).trim();
				// Code "1" returns before exception is set, so onPostExecute takes the success
				// path.
				if ("1".equals(success)) {
					// wait until any running sync has finished
					while (SyncOperationsNew.executionInProgress) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							Log.d(TAG, "" + e);
							break;
						}
					}
					return null;
				} else {
					// Any other code must come with a string "description", which is kept for the
					// alerts in onPostExecute.
					errorMsg = ((String) response.get("description")).trim();
					exception = true;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "-------------------------");
			Log.d(TAG, "" + e);
			// Network, parse and cast failures all set connection_error, so the user sees the
			// generic network error whatever code was read.
			exception = true;
			connection_error = true;
		}
		return null;
	}

	// After completing background task on cancel
	@Override
	protected void onCancelled(String result) {
		Log.d(TAG, " ###### ChangeVideoStatusAsyncTask Inside onCancelled");
		AsyncTaskResetAllParameters();
	}

	// After completing background task
	@Override
	protected void onPostExecute(String file_url) {
		// If the dialog is no longer showing, the result is dropped: no alert, no preference write
		// and no restart.
		if (!customProgressNewDialog.isShowing()) {
			Log.d(TAG, "customProgressNewDialog  is closed already");
			AsyncTaskResetAllParameters();
			return;
		}
		customProgressNewDialog.dismiss();
		customProgressNewDialog.resetAllParameters();
		customProgressNewDialog = null;

		try {
			// Checked in order: connection_error shows networkError; "0" shows the server's
			// description; "2" and "3" store the validation code and show the description with the
			// third argument false or true; any other code shows some_error. For example, success
			// "2" with no description throws in the background, sets connection_error and shows
			// networkError.
			if (exception) {
				final int error_msg_id;
				if (connection_error) {
					error_msg_id = R.string.networkError;
				} else if ("0".equals(success)) {
					// -1 marks that the server's text is shown instead of a string resource.
					error_msg_id = -1;
				} else if ("2".equals(success)) {
					generalOperations.setAppValidationCode(activity, "2", errorMsg);
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, false, false,
							activity.getResources().getColor(R.color.redColor));
					// These returns still run the finally block, so the task is reset.
					return;
				} else if ("3".equals(success)) {
					generalOperations.setAppValidationCode(activity, "3", errorMsg);
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, true, false,
							activity.getResources().getColor(R.color.redColor));
					return;
				} else {
					error_msg_id = R.string.some_error;
				}

				if (error_msg_id != -1) {
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity,
							activity.getResources().getString(error_msg_id), false, true,
							activity.getResources().getColor(R.color.redColor));
				} else {
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, false, true,
							activity.getResources().getColor(R.color.redColor));
				}
				return;
			}

			try {
				// The preference is written only after the server accepted the change, so the
				// local setting follows the server.
				generalOperations.setBooleanSharedPreferenceValue(activity.getApplicationContext(),
						"pref_video_tone_enabled_for_contacts", video_tone_enabled_for_contacts);

				VyuCallApplication.getInstance().trackEvent("Enable/Disable Video-Tone for contacts",
						video_tone_enabled_for_contacts + "", "");
				// Opens a fresh EditVideoToneNewActivity with the same extras and finishes the
				// current one, so the screen is rebuilt after the change.
				Intent i = new Intent(activity.getApplicationContext(), EditVideoToneNewActivity.class);
				i.putExtra("appConfigurationHappening", appConfigurationHappening);
				i.putExtra("userDetailMap", userDetailMap);
				activity.startActivity(i);
				activity.overridePendingTransition(R.anim.open_activity_slide_down, R.anim.close_activity_fade_out);
				activity.finish();
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		} finally {
			AsyncTaskResetAllParameters();
		}
	}

	/**
	 * Also called from onCancelled; the flags and video_tone_enabled_for_contacts are not cleared,
	 * and generalOperations becomes null, so no later call may use it.
	 */
	void AsyncTaskResetAllParameters() {
		res = null;
		success = null;
		customProgressNewDialog = null;
		generalOperations = null;
		jsonParser = null;
		rootObj = null;
		response = null;
		errorMsg = null;
		msg = null;
		fullMsisdn = null;
		countryCode = null;
		msisdn = null;
		imei = null;
		userDetailMap = null;
	}
}
