/*
 * Asks the server to send a one-time code to the number formed by the country code and msisdn, and
 * shows a progress dialog while the request runs on a background thread. doInBackground stores the
 * raw reply in res and sets the exception and connection_error flags. onPostExecute then parses
 * res on the UI thread and takes one of three paths: it hands off to the activity's
 * otpCallbaclListener, shows a confirmation dialog that leads to EnterOTPNewActivity, or dismisses
 * the dialog and shows an error alert. If the progress dialog has already closed when the result
 * arrives, the result is dropped, and both onCancelled and the end of onPostExecute clear the
 * task's fields through AsyncTaskResetAllParameters.
 */
package com.elteren.npd.asyncTasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.npd.activities.EditRegistrationNewActivity;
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

public class GenerateOTPAsyncTask extends AsyncTask<String, String, String> {
	private String TAG=this.getClass().getSimpleName();
	/**
	 * Set on every failure path, including replies where the server refuses the request, and it
	 * routes onPostExecute into the error block.
	 */
	boolean exception = false;

	/**
	 * res carries the raw reply from the background thread to onPostExecute; success and
	 * otp_sucess_code are read from its "response" object and drive all of the branching.
	 */
	String res = null;
	String success = null;
	String otp_sucess_code="";

	CustomProgressNewDialog customProgressNewDialog = null;
	/**
	 * Set only when the request itself fails (a null reply or a thrown exception), and it selects
	 * the network-error message ahead of every other case.
	 */
	boolean connection_error = false;
	GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	boolean appConfigurationHappening = false;
	EditRegistrationNewActivity activity = null;
	String name = null;
	String countryCode = null;
	String msisdn = null;

	private String refNumber = null;
	JSONParser jsonParser = null;
	JSONObject rootObj = null;
	JSONObject response = null;
	String errorMsg = "";

	String msg="";

	/**
	 * Unregistered from the activity on the error paths and on the confirmation-dialog path; when
	 * null, there is nothing to unregister.
	 */
	EditRegistrationNewActivity.SetOtpValueBroadcast otpReceiver = null;
	
	/**
	 * Only countryCode and msisdn go into the request; name, refNumber and
	 * appConfigurationHappening are only forwarded as extras by switchActivity.
	 */
	public GenerateOTPAsyncTask(EditRegistrationNewActivity activity,
			boolean appConfigurationHappening, String name, String countryCode,
			String msisdn, String refNumber, EditRegistrationNewActivity.SetOtpValueBroadcast otpReceiver) {
		this.appConfigurationHappening = appConfigurationHappening;
		this.activity = activity;
		this.name = name;
		this.countryCode = countryCode;
		this.msisdn = msisdn;
		this.refNumber = refNumber;
		this.otpReceiver = otpReceiver;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "##### GenerateOTPAsyncTask asynctask onPreExecute");

		// onPostExecute uses whether this dialog is still showing to decide whether the result is
		// processed at all.
		customProgressNewDialog = new CustomProgressNewDialog(
				activity, GenerateOTPAsyncTask.this, "Validating...");
		customProgressNewDialog.show();

		if (this.isCancelled()) {

		}
	}

	@Override
	protected String doInBackground(String... params) {
		Log.d(TAG, "####### GenerateOTPAsyncTask asynctask doInBackground");
		if (!this.isCancelled()) {

			HttpConnection con = new HttpConnection();
			try {
				String URL = PropertiesNew.url_generateOTP;

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Concatenated with no separator, so countryCode "44" and msisdn "7000000000" are
				// sent as "447000000000".
				nameValuePairs.add(new BasicNameValuePair("msisdn",
						countryCode + msisdn));
				nameValuePairs.add(new BasicNameValuePair("version",
						generalOperations.AppVersion(activity)));
				nameValuePairs.add(new BasicNameValuePair("mode", "ANDROID"));

				// A null return is treated the same way as a thrown exception, as a connection
				// failure.
				res = con.sendData(URL, nameValuePairs);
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
		// The result always reaches onPostExecute through fields, never through the return value.
		return null;

	}

	@Override
	protected void onCancelled(String result) {
		Log.d(TAG, " ###### GenerateOTPAsyncTask Inside onCancelled");

		AsyncTaskResetAllParameters();

	}

	@Override
	protected void onPostExecute(String result) {
		// Once the dialog has closed, the reply is ignored and only the fields are cleared.
		if (!customProgressNewDialog.isShowing()) {
			Log.d(TAG,
					"GenerateOTPAsyncTask customProgressDialog dialog is closed already");
			AsyncTaskResetAllParameters();
		} else {
			try {

				try {
					if (!exception) {

						jsonParser = new JSONParser();
						// The reply must have the shape
						// {"response":{"success":..,"code":..,"description":..}}. A parse failure
						// or a missing "response" or "success" throws into the catch below and
						// leaves success null, so the error block ends with the generic some_error
						// message.
						rootObj = (JSONObject) jsonParser.parse(res);
						response = (JSONObject) rootObj.get("response");
						// Trimmed, so " 1 " still matches "1".
						success = ((String) response.get("success")).trim();
						otp_sucess_code = (String) response.get("code");

						int generic_msg_id = -1;

						// When success is "1" it takes precedence, even if the code is also "506".
						if ("1".equals(success)
								|| ("506").equals(otp_sucess_code)) {
							if ("1".equals(success)) {
								generic_msg_id = R.string.otp_sent;

							} else if ("506".equals(otp_sucess_code)) {
								generic_msg_id = -1;
							}

							exception = false;

							try {
								if (generic_msg_id != -1) {
									// On the success "1" path, the still-showing dialog is passed
									// to the activity rather than dismissed here; the finally
									// block only drops this task's reference to it.
									activity.otpCallbaclListener(customProgressNewDialog);
								} else {
									// On the code "506" path, the server's description is shown in
									// a green dialog whose OK or cancel leads to
									// EnterOTPNewActivity. The progress dialog is dismissed and
									// the receiver is unregistered.
									ProgressToOtpActivity(activity,
											((String) response.get("description"))
													.trim());
									if (customProgressNewDialog != null
											&& customProgressNewDialog.isShowing()) {
										customProgressNewDialog.dismiss();
										customProgressNewDialog
												.resetAllParameters();
										customProgressNewDialog = null;
									}
									try {
										if (otpReceiver != null) {
											activity.unregisterReceiver(otpReceiver);
										}
									} catch (Exception e) {
										Log.d("Exception", "" + e);
									}
								}
							} catch (Exception e) {
								if (customProgressNewDialog != null
										&& customProgressNewDialog.isShowing()) {
									customProgressNewDialog.dismiss();
									customProgressNewDialog.resetAllParameters();
									customProgressNewDialog = null;
								}
								try {
									if (otpReceiver != null) {
										activity.unregisterReceiver(otpReceiver);
									}
								} catch (Exception e1) {
									Log.d("Exception", "" + e1);
								}
							}

						} else {
							// Kept for the error alert; "description" must be present, or the
							// outer catch handles the reply as unparseable.
							errorMsg = ((String) response.get("description"))
									.trim();
							exception = true;

							if (customProgressNewDialog != null
									&& customProgressNewDialog.isShowing()) {
								customProgressNewDialog.dismiss();
								customProgressNewDialog.resetAllParameters();
								customProgressNewDialog = null;
							}
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "" + e);
					exception = true;
				}

				// Reached after connection failures, unparseable replies and replies the server
				// refused, in that order of priority below.
				if (exception) {
					try {
						if (otpReceiver != null) {
							activity.unregisterReceiver(otpReceiver);
						}
					} catch (Exception e) {
						Log.d("Exception", "" + e);
					}
					if (customProgressNewDialog != null
							&& customProgressNewDialog.isShowing()) {
						customProgressNewDialog.dismiss();
						customProgressNewDialog.resetAllParameters();
						customProgressNewDialog = null;
					}

					// doing things after dismissing customProgressDialog
					int error_msg_id = -1;

					// How a case is chosen: a connection error gives networkError; success "0" or
					// code "501"/"502"/"503" shows errorMsg; success "2" or "3" saves the
					// validation code, shows its own alert and returns; anything else gives
					// some_error.
					if (connection_error) {
						error_msg_id = R.string.networkError;

					} else if ("0".equals(success)) {
						error_msg_id = -1;
					} else if ("2".equals(success)) {
						// The "2" and "3" branches differ only in the code that is stored and in
						// the third boolean passed to the alert (false here, true for "3").
						generalOperations.setAppValidationCode(activity, "2",
								errorMsg);
						generalOperations
								.showGenericOrClearDataOrUpdateAppAlert(
										activity,
										errorMsg,
										false,
										false,
										activity.getResources().getColor(
												R.color.redColor));

						// Skips the common alert below; the finally block still resets the fields.
						return;
					} else if ("3".equals(success)) {
						generalOperations.setAppValidationCode(activity, "3",
								errorMsg);
						generalOperations
								.showGenericOrClearDataOrUpdateAppAlert(
										activity,
										errorMsg,
										true,
										false,
										activity.getResources().getColor(
												R.color.redColor));

						return;
					} else if (("501").equals(otp_sucess_code)) {
						error_msg_id = -1;
					} else if (("502").equals(otp_sucess_code)) {
						error_msg_id = -1;
					} else if (("503").equals(otp_sucess_code)) {
						error_msg_id = -1;
					} else {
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
					} else {
						generalOperations
								.showGenericOrClearDataOrUpdateAppAlert(
										activity,
										errorMsg,
										false,
										true,
										activity.getResources().getColor(
												R.color.redColor));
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
	 * Drops what the task holds once it ends. activity, otpReceiver and the user fields are kept,
	 * because switchActivity can still run later from the confirmation dialog and reads them.
	 */
	void AsyncTaskResetAllParameters() {
		this.res = null;
		this.success = null;
		this.otp_sucess_code = null;
		this.customProgressNewDialog = null;
		this.generalOperations = null;

		this.jsonParser = null;
		this.rootObj = null;
		this.response = null;
		this.errorMsg = null;

		this.msg = null;
	}

	/**
	 * Builds a non-cancelable message dialog; both its OK button and its cancel listener call
	 * switchActivity, so either way of closing it leads to the code-entry screen.
	 */
	public void ProgressToOtpActivity(final Activity activity, String msg) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View CustomView = activity.getLayoutInflater().inflate(
					R.layout.dialog_new_custom, null);

			builder.setView(CustomView);
			TextView textMsgView = (TextView) CustomView
					.findViewById(R.id.dialog_custom_msg);
			textMsgView.setText(msg);
			textMsgView.setTextColor(activity.getResources().getColor(
					R.color.greenColor));

			builder.setCancelable(false);
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							switchActivity();
						}
					}).setInverseBackgroundForced(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					switchActivity();

				}
			});
			AlertDialog alert = builder.create();

			alert.setCanceledOnTouchOutside(false);
			generalOperations.dimTheBackground(alert);
			alert.show();
			// Looked up only after show(), because the button views are created when the dialog is
			// shown; BUTTON1 is the older name for the positive button.
			Button b = alert.getButton(DialogInterface.BUTTON1);
			if (b != null) {
				b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
				b.setBackgroundColor(activity.getResources().getColor(
						R.color.actionBarBGColor));
				b.setTextColor(activity.getResources().getColor(
						R.color.actionBarTextColor));
				Typeface type = Typeface.createFromAsset(
						activity.getAssets(),
						"fonts/new_Roboto-Medium.ttf");
				b.setTypeface(type, Typeface.NORMAL);
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}

	}
	
	/**
	 * Forwards the values given to the constructor as extras; refNumber and the other strings may
	 * be null if the caller passed null.
	 */
	private void switchActivity() {
		try{
			Intent i = new Intent(activity.getApplicationContext(), EnterOTPNewActivity.class);
			i.putExtra("appConfigurationHappening", appConfigurationHappening);
			i.putExtra("userName", name);
			i.putExtra("userCountryCode", countryCode);
			i.putExtra("userMsisdn", msisdn);
			i.putExtra("ReferenceNumber", refNumber);

			activity.startActivity(i);
			activity.overridePendingTransition(R.anim.open_activity_slide_down,
					R.anim.close_activity_fade_out);
		}catch(Exception e){
			Log.d(TAG, ""+e);
		}
	}

}
