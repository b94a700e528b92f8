/*
 * Sends the phone's current status (a custom message, else the battery/idle state, else "Online")
 * and a duration to the set-status endpoint on a background thread, then records in shared
 * preferences that the status reached the server. doInBackground builds the form fields from the
 * constructor arguments and the user detail map. It parses the JSON reply and sets the success
 * code, the error text and the exception and connection_error flags. onPostExecute reads those
 * values to store an app validation code for server codes "2" and "3", and both completion paths
 * end by clearing the task's references.
 */
package com.elteren.npd.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.npd.connection.HttpConnection;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ChangeStatusAsIdleOrLowBatteryAsyncTask extends AsyncTask<String, String, String> {
	private String TAG = getClass().getSimpleName();
	private String res = null;
	private String success = null;
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	private Context context = null;
	private String PhonebatteryLowOrIdleOrNormal = null;
	private String imei = null;
	private HashMap<String, String> userDetailMap = null;
	private String fullMsisdn = null;
	private String countryCode = null;
	private String msisdn = null;
	private boolean connection_error = false;
	private JSONParser jsonParser = null;
	private JSONObject rootObj = null;
	private JSONObject response = null;
	private String errorMsg = "";
	private boolean exception = false;
	private String duration = null;
	private String status_msg = null;
	private String battery_action_type = "";

	/**
	 * userDetailMap must be non-null and supplies the full number and IMEI sent to the server;
	 * battery_action_type is the state value compared later with the stored preference before the
	 * commit is recorded.
	 */
	public ChangeStatusAsIdleOrLowBatteryAsyncTask(Context context, String PhonebatteryLowOrIdleOrNormal,
			String duration, HashMap<String, String> userDetailMap, String status_msg, String battery_action_type) {
		this.context = context;
		this.PhonebatteryLowOrIdleOrNormal = PhonebatteryLowOrIdleOrNormal;
		this.userDetailMap = userDetailMap;
		this.fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
		this.msisdn = userDetailMap.get("pref_user_msisdn_value");
		this.countryCode = userDetailMap.get("pref_user_country_code");
		this.imei = userDetailMap.get("pref_user_imei");
		this.duration = duration;
		this.status_msg = status_msg;
		this.battery_action_type = battery_action_type;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "!!!!!!!!!!ChangeStatusAsIdleOrLowBatteryAsyncTask asynctask onPreExecute");
		if (isCancelled()) {
			return;
		}

	}

	@Override
	protected String doInBackground(String... f_url) {
		Log.d(TAG, "!!!!!!!!!!ChangeStatusAsIdleOrLowBatteryAsyncTask asynctask doInBackground");
		if (isCancelled()) {
			return null;
		}
		HttpConnection con = new HttpConnection();
		try {
			String URL = PropertiesNew.url_setStatus;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("imei", imei));
			nameValuePairs.add(new BasicNameValuePair("msisdn", fullMsisdn));
			nameValuePairs.add(new BasicNameValuePair("version", generalOperations.AppVersion(context)));
			// The literal text "null" counts as absent, the same as a null reference: status_msg
			// "null" with a non-null state sends the state, and both absent sends "Online".
			nameValuePairs.add(new BasicNameValuePair("message",
					(status_msg != null && !"null".equals(status_msg)) ? status_msg
							: ((PhonebatteryLowOrIdleOrNormal != null && !"null".equals(PhonebatteryLowOrIdleOrNormal))
									? PhonebatteryLowOrIdleOrNormal : "Online")));
			// Same rule for duration: null or the text "null" sends the fixed default string
			// instead.
			nameValuePairs.add(new BasicNameValuePair("duration",
					(duration != null && !"null".equals(duration)) ? duration : "43200000"));
			nameValuePairs.add(new BasicNameValuePair("mode", "ANDROID"));
			res = con.sendData(URL, nameValuePairs);
			Log.d(TAG, "response : " + res);
			// A null reply sets both flags, which onPostExecute treats as nothing to act on.
			if (res == null) {
				exception = true;
				connection_error = true;
				return null;
			} else {
				jsonParser = new JSONParser();
				// The reply must hold a "response" object with a string "success"; a missing key
				// or wrong type throws and lands in the catch below as a connection error.
				rootObj = (JSONObject) jsonParser.parse(res);
				response = (JSONObject) rootObj.get("response");
				success = ((String) response.get("success")).trim();
				// Only code "1" can record the commit; any other code keeps the server's
				// description in errorMsg and sets exception for onPostExecute.
				if ("1".equals(success)) {
					// only mark as committed if the stored state still matches
					// the one sent with this request
					if (battery_action_type
							.equals(generalOperations.getStringSharedPreferenceValue(context,
									"pref_phonebatteryLowOrIdleOrNormal"))) {
						// If the stored state no longer matches, the commit flag is left as it
						// was; a null battery_action_type throws at the comparison and is caught
						// as a connection error.
						generalOperations.setStringSharedPreferenceValue(context,
								"pref_phonebatteryLowOrIdleOrNormal_commited2Server", "committed");
						Log.d(TAG, "Status and statusCommitted2Server "
								+ ((status_msg != null && !"null".equals(status_msg)) ? status_msg
										: ((PhonebatteryLowOrIdleOrNormal != null
												&& !"null".equals(PhonebatteryLowOrIdleOrNormal))
														? PhonebatteryLowOrIdleOrNormal : "Online"))
								+ " with duration "
								+ ((duration != null && !"null".equals(duration)) ? duration : "43200000"));
					}
				} else {
					// A non-"1" reply must carry a string "description"; exception is set without
					// connection_error, so onPostExecute acts on the code.
					errorMsg = ((String) response.get("description")).trim();
					exception = true;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "-------------------------");
			Log.d(TAG, "" + e);
			// Any network, parse or cast failure sets both flags, which makes onPostExecute return
			// without storing a validation code.
			exception = true;
			connection_error = true;
		}
		return null;
	}

	// After completing background task on cancel
	@Override
	protected void onCancelled(String result) {
		Log.d(TAG, "ChangeStatusAsIdleOrLowBatteryAsyncTask Inside onCancelled!!!!!!!!!!");
		AsyncTaskResetAllParameters();
	}

	// After completing background task
	@Override
	protected void onPostExecute(String file_url) {
		try {
			// Returns early on success (exception false), on any connection or parse failure and
			// on code "0", so only a server-reported "2" or "3" reaches the calls below; for
			// example success "3" with description "x" stores ("3", "x").
			if (!exception || connection_error || "0".equals(success)) {
				return;
			}
			if ("2".equals(success)) {
				generalOperations.setAppValidationCode(context, "2", errorMsg);
				return;
			}
			if ("3".equals(success)) {
				generalOperations.setAppValidationCode(context, "3", errorMsg);
				return;
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		} finally {
			// Runs on every exit including the early returns; generalOperations is nulled here
			// too, so nothing in this task may use it afterwards.
			AsyncTaskResetAllParameters();
		}
	}

	/**
	 * Also called from onCancelled, which AsyncTask runs instead of onPostExecute once the task is
	 * cancelled; success, the flags and the parsed JSON are left as they are.
	 */
	void AsyncTaskResetAllParameters() {
		res = null;
		generalOperations = null;
		imei = null;
		userDetailMap = null;
		fullMsisdn = null;
		countryCode = null;
		msisdn = null;
		PhonebatteryLowOrIdleOrNormal = null;
		duration = null;
		status_msg = null;
		battery_action_type = null;
	}
}
