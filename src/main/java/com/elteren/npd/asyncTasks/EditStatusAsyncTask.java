/*
 * Sends the user's status message and duration to the server from a background thread, then on
 * success stores it in the local database and shared preferences and moves on to the next screen.
 * onPreExecute shows a progress dialog that is handed this task. doInBackground waits for any
 * running sync, posts the form, parses the JSON reply and leaves its outcome in fields (success
 * code, error text, error flags). onPostExecute reads those fields only while the dialog is still
 * showing, and either shows an alert or starts the next activity and records the status among
 * recent ones. onPostExecute and onCancelled both finish by calling AsyncTaskResetAllParameters,
 * which closes the database and clears the fields.
 */
package com.elteren.npd.asyncTasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.activities.EditStatusNewActivity;
import com.elteren.npd.activities.FinishNewActivity;
import com.elteren.npd.activities.ShowStatusNewActivity;
import com.elteren.npd.connection.HttpConnection;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.StatusOperationsNew;
import com.elteren.npd.operations.SyncOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Background Async Task that sends the user's new status to the server
 * and stores it locally.
 * */
public class EditStatusAsyncTask extends AsyncTask<String, String, String> {

	private String TAG = getClass().getSimpleName();

	/**
	 * Set whenever the request, the reply parsing or the local insert did not succeed;
	 * onPostExecute uses it to choose between an alert and moving on.
	 */
	private boolean exception = false;
	private String res = null;
	/**
	 * Trimmed "success" value from the server reply: "1" means accepted, while "0", "2" and "3"
	 * lead to different alerts in onPostExecute.
	 */
	private String success = null;
	private CustomProgressNewDialog customProgressDialog = null;
	/**
	 * Set when no reply came back or anything threw in the background; it outranks the server's
	 * success code when the alert is chosen.
	 */
	private boolean connection_error = false;

	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	private EditStatusNewActivity activity = null;
	private JSONParser jsonParser = null;
	private JSONObject rootObj = null;
	private JSONObject response = null;
	private String StatusMsgEditBoxValue = null;
	private String StatusDurationEditBoxValue = null;
	private String status_id = null;

	private DataBaseInitializerNew myDbHelper = null;
	private StatusOperationsNew statusOperations = new StatusOperationsNew();
	/**
	 * Holds the server's "description" text after a reply other than "1"; it is shown when no
	 * local message is chosen.
	 */
	private String errorMsg = "";
	private String imei = null;
	private HashMap<String, String> userDetailMap = null;
	private String fullMsisdn = null, countryCode = null, msisdn = null;
	/**
	 * When true, success opens FinishNewActivity and sets the configuration level to 7 instead of
	 * opening ShowStatusNewActivity.
	 */
	private boolean appConfigurationHappening = false;
	/**
	 * Statuses the caller already has; a new status is added to the stored recent list only if it
	 * is not in here, ignoring case.
	 */
	private ArrayList<String> statusList;

	/**
	 * Creates a new EditStatusAsyncTask.
	 * @param activity
	 * @param StatusMsgEditBoxValue
	 * @param StatusDurationEditBoxValue duration in hours
	 * @param appConfigurationHappening
	 * @param userDetailMap
	 * @param statusList
	 */

	public EditStatusAsyncTask(EditStatusNewActivity activity,
			String StatusMsgEditBoxValue,
			String StatusDurationEditBoxValue,
			boolean appConfigurationHappening, HashMap<String, String> userDetailMap, ArrayList<String> statusList) {
		
		// userDetailMap must not be null, since four values are read from it at once; a missing
		// key leaves the matching field null.
		this.StatusMsgEditBoxValue = StatusMsgEditBoxValue;
		this.StatusDurationEditBoxValue = StatusDurationEditBoxValue;
		this.activity = activity;
		this.userDetailMap = userDetailMap;
		this.fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
		this.msisdn = userDetailMap.get("pref_user_msisdn_value");
		this.countryCode = userDetailMap.get("pref_user_country_code");
		this.imei = userDetailMap.get("pref_user_imei");
		this.appConfigurationHappening = appConfigurationHappening;
		this.statusList = statusList;
	}

	/**
	 * Before starting background thread Show Progress Dialog
	 * */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "!!!!!!!!!!EditStatusAsyncTask asynctask onPreExecute");
		customProgressDialog = new CustomProgressNewDialog(activity, this);
		customProgressDialog.show();

		if (isCancelled()) {

		}
	}

	/**
	 * Sends the status to the server and saves it on success
	 * */
	protected String doInBackground(String... f_url) {

		Log.d(TAG, "!!!!!!!!!!EditStatusAsyncTask asynctask doInBackground");

		// When cancelled the body is skipped; the method always returns null and passes its
		// results through fields instead.
		if (!isCancelled()) {
			HttpConnection con = new HttpConnection();
			try {

				// Polls once a second until the shared sync flag clears, so this write does not
				// overlap a running sync; an interrupted sleep ends the wait early.
				while (SyncOperationsNew.executionInProgress) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						Log.d(TAG, "" + e);
						break;
					}
				}

				// The database stays open past this method until AsyncTaskResetAllParameters
				// closes it.
				myDbHelper = new DataBaseInitializerNew(
						activity.getApplicationContext());
				myDbHelper.openDataBase();

				String URL = PropertiesNew.url_setStatus;

				// A non-numeric duration makes parseLong throw below, and the outer catch then
				// reports it as a network error. For example "12" hours becomes 12 × 1000 × 60 ×
				// 60 = 43200000 milliseconds.
				Log.d(TAG, "@@@@@@ StatusDurationEditBoxValue "
						+ StatusDurationEditBoxValue);

				// Hours to milliseconds
				Long durationInMilliseconds = Long
						.parseLong(StatusDurationEditBoxValue) * 1000
						* (long) 60 * (long) 60;

				Log.d(TAG, "@@@@@@ durationInMilliseconds "
						+ durationInMilliseconds);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("imei", imei));
				nameValuePairs.add(new BasicNameValuePair("msisdn", fullMsisdn));
				nameValuePairs.add(new BasicNameValuePair("version",
						generalOperations.AppVersion(activity)));
				// A null message or the literal text "null" is sent as "Online", and the duration
				// then becomes a fixed value whatever was entered; the local save further down
				// still uses the raw message and hours.
				nameValuePairs
						.add(new BasicNameValuePair(
								"message",(StatusMsgEditBoxValue == null || "null".equals(StatusMsgEditBoxValue)) ? "Online" : StatusMsgEditBoxValue));
				nameValuePairs
						.add(new BasicNameValuePair(
								"duration",
								 (StatusMsgEditBoxValue == null || "null".equals(StatusMsgEditBoxValue)) ? "43200000"
										: durationInMilliseconds.toString()));
				nameValuePairs.add(new BasicNameValuePair("mode",
						"ANDROID"));
				res = con.sendData(URL, nameValuePairs);
				Log.d(TAG, "response : " + res);
				// A null reply from sendData is treated as a connection failure.
				if (res != null) {
					jsonParser = new JSONParser();
					// A reply that is not JSON, or that lacks "response" or "success", throws here
					// and ends up as a connection error.
					rootObj = (JSONObject) jsonParser
							.parse(res);
					response = (JSONObject) rootObj.get("response");
					success = ((String) response.get("success")).trim();
					if ("1".equals(success)) {
						// Waits for sync again before writing the status into the local database.
						while (SyncOperationsNew.executionInProgress) {
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
								Log.d(TAG, "" + e);
								break;
							}
						}
						status_id = ((String) response.get("msgId")).trim();
						boolean successFull = statusOperations
								.insertUserStatusIntoAppDB(
										myDbHelper,
										status_id,
										StatusMsgEditBoxValue,
										Long.parseLong(StatusDurationEditBoxValue));
						generalOperations.setStringSharedPreferenceValue(
								activity, "pref_statusValue",
								StatusMsgEditBoxValue);
						// Stored as an absolute expiry time: with 2 hours entered at time T, the
						// value is T + 7200000.
						long value = System.currentTimeMillis()
								+ durationInMilliseconds;
						generalOperations.setStringSharedPreferenceValue(
								activity, "pref_statusDurationValue",
								value + "");
							
						// A failed local insert leaves both preferences already written; with
						// success "1" and no connection error, onPostExecute falls through to the
						// generic error message.
						if (!successFull) {
							exception = true;
						}
					} else {
						// Any code other than "1" keeps the server's description for the alert.
						errorMsg = ((String) response.get("description"))
								.trim();
						exception = true;
					}
				} else {
					exception = true;
					connection_error = true;
				}

			} catch (Exception e) {
				Log.d(TAG, "-------------------------");
				Log.d(TAG, "" + e);
				exception = true;
				connection_error = true;
			}
		}
		return null;
	}

	@Override
	protected void onCancelled(String result) {
		Log.d(TAG, "EditStatusAsyncTask Inside onCancelled!!!!!!!!!!");
		// Only the cleanup runs here; no alert or navigation happens after cancellation.
		AsyncTaskResetAllParameters();
	}

	/**
	 * After completing background task Dismiss the progress dialog **
	 * */
	protected void onPostExecute(String file_url) {

		// When the dialog is no longer showing, the outcome is dropped and only the cleanup runs.
		if (!customProgressDialog.isShowing()) {
			Log.d(TAG,
					"EditStatusAsyncTask customProgressDialog dialog is closed already");
			AsyncTaskResetAllParameters();
		} else {
			customProgressDialog.dismiss();
			customProgressDialog.resetAllParameters();
			customProgressDialog = null;

			try {
				if (exception) {
					int error_msg_id = -1;
					// Order of checks: a connection error wins, then "0" shows the server text,
					// "2" and "3" store a validation code and show the server text, and anything
					// else gets the generic message.
					if (connection_error) {
						error_msg_id = R.string.networkError;
					} else if ("0".equals(success)) {
						error_msg_id = -1;
					} else if ("2".equals(success)) {
						generalOperations.setAppValidationCode(activity, "2",
								errorMsg);
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(
								activity, errorMsg, false, false,
								activity.getResources().getColor(R.color.redColor));
						// This return still runs the finally block, so the reset happens.
						return;
					} else if ("3".equals(success)) {

						generalOperations.setAppValidationCode(activity, "3",
								errorMsg);
						// Clear non Genuine Data
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(
								activity, errorMsg, true, false,
								activity.getResources().getColor(R.color.redColor));
						return;
					} else {
						error_msg_id = R.string.some_error;
					}

					if (error_msg_id != -1) {
						// Show local error message
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(
								activity,
								activity.getResources().getString(error_msg_id),
								false, true, activity.getResources().getColor(R.color.redColor));
					} else {
						// Show error msg from server
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(
								activity, errorMsg, false, true, activity.getResources()
										.getColor(R.color.redColor));
					}

				} else {
					try {
						VyuCallApplication.getInstance().trackEvent("Status Set", "true", "");
						Intent i = null;
						// Leaving the configuration flow is recorded as level 7 before the finish
						// page opens.
						if (appConfigurationHappening) {
							// If app configuration happening
							// show finish page
							generalOperations.setIntSharedPreferenceValue(
									activity.getApplicationContext(),
									"pref_app_configuration_level", 7);
							i = new Intent(activity.getApplicationContext(),
									FinishNewActivity.class);
						} else {
							// Show show status activity
							i = new Intent(activity.getApplicationContext(),
									ShowStatusNewActivity.class);
						}
						i.putExtra("appConfigurationHappening",
								appConfigurationHappening);
						i.putExtra("userDetailMap", userDetailMap);
						// These flags clear the existing back stack, so the next activity starts
						// in a fresh task.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						activity.startActivity(i);
						activity.overridePendingTransition(
								R.anim.open_activity_fade_in,
								R.anim.close_activity_fade_out);
						activity.finish();

						try {
							// Remember the status among the last five used ones
							if (!containsEqualsIgnoreCase(statusList,
									StatusMsgEditBoxValue.trim())) {
								ArrayList<String> listOfStatus = new ArrayList<String>();
								listOfStatus = generalOperations.getListOfStatusStringSharedPreferenceValue(activity, "SetOfStatus");

								// Keeps at most five entries: with exactly five stored, the oldest
								// at index 0 is dropped before appending. For example [a,b,c,d,e]
								// plus f gives [b,c,d,e,f]. The untrimmed message is what gets
								// stored.
								if (listOfStatus.size() > 0
										&& listOfStatus.size() == 5) {
									listOfStatus.remove(0);
									listOfStatus.add(StatusMsgEditBoxValue);
								} else {
									listOfStatus
											.add(StatusMsgEditBoxValue);
								}
								generalOperations
										.setListOfStatusSharedPreferenceValue(
												activity, "SetOfStatus",
												listOfStatus);
							}
						} catch (Exception e) {

						}
					} catch (Exception e) {
						Log.d(TAG, "" + e);
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			} finally {
				AsyncTaskResetAllParameters();
			}
		}

	}
	
	/**
	 * Case-insensitive linear search; a null list or a null str throws inside the try and gives
	 * false, while null entries simply never match.
	 */
	boolean containsEqualsIgnoreCase(ArrayList<String > list, String str) {
		try {
			for (String string : list) {
				if (str.equalsIgnoreCase(string)) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.d("Exception", ""+e);
		}
	    return false;
	}

	/**
	 * Closes the database if it was opened and nulls every field it holds, so each task instance
	 * finishes its work once; it is reached from both onCancelled and onPostExecute.
	 */
	void AsyncTaskResetAllParameters() {
		if (myDbHelper != null) {
			myDbHelper.close();
			Log.d(TAG, "!!!!! Db connection closed ");
		}
		myDbHelper = null;
		res = null;
		success = null;
		customProgressDialog = null;
		generalOperations = null;
		jsonParser = null;
		rootObj = null;
		response = null;
		StatusMsgEditBoxValue = null;
		StatusDurationEditBoxValue = null;
		status_id = null;
		statusOperations = null;
		errorMsg = null;
		imei = null;
		userDetailMap = null;
		fullMsisdn = null;
		countryCode = null;
		msisdn = null;
	}
}
