/*
 * Asks the server to send a new OTP for the number formed from countryCode and msisdn, and reports
 * the outcome to EnterOTPNewActivity through alerts. doInBackground only posts the form and stores
 * the raw reply in res, setting exception and connection_error when there is no reply. Parsing and
 * every branch decision happen in onPostExecute on the UI thread. There, the success and code
 * values of the JSON "response" object choose between a green confirmation, the server's
 * description, validation-code handling for success "2" or "3", or a red error text. Fields are
 * cleared once the result is handled or the task is cancelled.
 */
package com.elteren.npd.asyncTasks;

import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.npd.activities.EnterOTPNewActivity;
import com.elteren.npd.connection.HttpConnection;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Regenerate OTP System...
 */
public class ReGenerateOTPAsyncTask extends AsyncTask<String, String, String> {

	private String TAG = this.getClass().getSimpleName();

	/**
	 * exception marks any failure; connection_error narrows it to a missing reply or a failed
	 * request, which selects the networkError text later.
	 */
	boolean exception = false;
	String res = null;
	String success = null;
	String otp_sucess_code = "";
	CustomProgressNewDialog customProgressNewDialog = null;
	boolean connection_error = false;
	GeneralOperationsNew generalOperations = new GeneralOperationsNew();

	boolean appConfigurationHappening = false;
	EnterOTPNewActivity activity = null;

	String name = null;
	String countryCode = null;
	String msisdn = null;

	JSONParser jsonParser = null;
	JSONObject rootObj = null;
	JSONObject response = null;

	String errorMsg = "";
	String msg = "";

	public ReGenerateOTPAsyncTask(EnterOTPNewActivity activity, boolean appConfigurationHappening, String name, String countryCode, String msisdn) {
		this.appConfigurationHappening = appConfigurationHappening;
		this.activity = activity;
		this.name = name;
		this.countryCode = countryCode;
		this.msisdn = msisdn;
	} 

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Log.d(TAG, "##### ReGenerateOTPAsyncTask asynctask onPreExecute");

		customProgressNewDialog = new CustomProgressNewDialog(activity, this);
		customProgressNewDialog.show();

		if (!this.isCancelled()) {

		}

	}

	@Override
	protected String doInBackground(String... f_url) {

		Log.d(TAG, "####### ReGenerateOTPAsyncTask asynctask doInBackground");

		if (!this.isCancelled()) {

			HttpConnection con = new HttpConnection();

			try {

				String URL = PropertiesNew.url_regenerateOTP;

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The two parts are joined with no separator, so countryCode "91" and msisdn
				// "9876543210" are sent as "919876543210".
				nameValuePairs.add(new BasicNameValuePair("msisdn", countryCode + msisdn));
				nameValuePairs.add(new BasicNameValuePair("version", generalOperations.AppVersion(activity)));
				nameValuePairs.add(new BasicNameValuePair("mode", "ANDROID"));

				res = con.sendData(URL, nameValuePairs);
				// A null reply is handled the same way as a thrown exception: both flags are set
				// and the networkError text is shown.
				if (res == null) {
					exception = true;
					connection_error = true;
				}
				Log.d(TAG, "response : " + res);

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
		Log.d(TAG, " ###### ReGenerateOTPAsyncTask Inside onCancelled");
		AsyncTaskResetAllParameters();
	}

	@Override
	protected void onPostExecute(String file_url) {

		// When the dialog is already closed, no alert is shown; the fields are only cleared.
		if (!customProgressNewDialog.isShowing()) {
			Log.d(TAG, "ReGenerateOTPAsyncTask customProgressDialog dialog is closed already");
			AsyncTaskResetAllParameters();
		} else {
			customProgressNewDialog.dismiss();
			customProgressNewDialog.resetAllParameters();
			customProgressNewDialog = null;

			if (!exception) {

				int generic_msg_id = -1;

				try {
					jsonParser = new JSONParser();
					rootObj = (JSONObject) jsonParser.parse(res);

					response = (JSONObject) rootObj.get("response");
					success = ((String) response.get("success")).trim();

					otp_sucess_code = (String) response.get("code");

					// success "1" selects the localized otp_sent text. Code "506" with any other
					// success leaves generic_msg_id at -1, so the server's own description is
					// shown, still in green; for example success "0" with code "506" counts as
					// success.
					if ("1".equals(success) || "506".equals(otp_sucess_code)) {

						if ("1".equals(success)) {
							generic_msg_id = R.string.otp_sent;
						} else if ("506".equals(otp_sucess_code)) {
							generic_msg_id = -1;
						}

						exception = false;

					} else {
						// The description is kept as errorMsg, and the error block below picks the
						// text from success and code.
						errorMsg = ((String) response.get("description")).trim();
						exception = true;
					}

				} catch (Exception e) {
					Log.d(TAG, "" + e);
					exception = true;
				}

				if (!exception) {
					try {

						if (generic_msg_id != -1) {
							generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, activity.getResources().getString(generic_msg_id), false, true, activity.getResources().getColor(R.color.greenColor));
						} else {
							generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, ((String) response.get("description")).trim(), false, true, activity.getResources().getColor(R.color.greenColor));
						}

					} catch (Exception e) {

					}
				}

			}

			try {
				if (exception) {
					int error_msg_id = -1;

					if (connection_error) {
						error_msg_id = R.string.networkError;
					} else {

						// success "0" and codes "501" to "503" leave error_msg_id at -1, so the
						// server description in errorMsg is shown; any other value falls back to
						// some_error.
						if ("0".equals(success)) {
							error_msg_id = -1;
						} else if ("2".equals(success)) {
							// The "2" and "3" cases store the validation code and show errorMsg
							// with different third arguments. Their return is inside the try, so
							// the finally block still clears the fields.
							generalOperations.setAppValidationCode(activity, "2", errorMsg);
							generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, false, false, activity.getResources().getColor(R.color.redColor));
							return;
						} else if ("3".equals(success)) {
							generalOperations.setAppValidationCode(activity, "3", errorMsg);
							generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, true, false, activity.getResources().getColor(R.color.redColor));
							return;
						} else {

							if ("501".equals(otp_sucess_code)) {
								error_msg_id = -1;
							} else if ("502".equals(otp_sucess_code)) {
								error_msg_id = -1;
							} else if ("503".equals(otp_sucess_code)) {
								error_msg_id = -1;
							} else {
								error_msg_id = R.string.some_error;
							}
						}
					}

					if (error_msg_id != -1) {
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, activity.getResources().getString(error_msg_id), false, true, activity.getResources().getColor(R.color.redColor));
					} else {
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, false, true, activity.getResources().getColor(R.color.redColor));
					}

				}
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			} finally {
				// This runs on every exit from the showing-dialog branch, including the early
				// returns above.
				AsyncTaskResetAllParameters();
			}
		}
	}

	/**
	 * Resetting parameters
	 */
	void AsyncTaskResetAllParameters() {

		res = null;
		success = null;
		otp_sucess_code = null;
		customProgressNewDialog = null;
		generalOperations = null;

		name = null;
		countryCode = null;
		msisdn = null;

		jsonParser = null;
		rootObj = null;
		response = null;

		errorMsg = null;
		msg = null;
	}

}
