package com.elteren.npd.asyncTasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.connection.HttpConnection;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.RegisterOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.util.LinkedHashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Sends the OTP with the user's data and phone contacts: "register" during the first setup,
 * "editUser" (with the old number) when the number is changed. On success it hands the contacts
 * and any generic profile from the reply to SyncOperationsBGAsyncTask, which stores them.
 */
public class ValidateOTPAsyncTask extends AsyncTask<String, String, String> {
	private String TAG = getClass().getSimpleName();

	boolean exception = false;
	String res = null;
	String success = null;
	String otp_sucess_code = "";
	CustomProgressNewDialog customProgressNewDialog = null;
	boolean connection_error = false;
	GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	RegisterOperationsNew registerOperations = new RegisterOperationsNew();

	boolean appConfigurationHappening = false;
	Activity activity = null;

	String name = null;
	String countryCode = null;
	String msisdn = null;
	String otp = null;
	String referenceNumber = null;

	LinkedHashMap<String, String>[] mapFromPhone_array = null;
	LinkedHashMap<String, String> contactMap_fromPhone = null;
	LinkedHashMap<String, String> contactNamesMap_fromPhone = null;
	JSONObject outer = null;

	JSONParser jsonParser = null;
	JSONObject rootObj = null;
	JSONObject response = null;
	String profileId = null;
	String profileMsg = null;

	String errorMsg = "";

	public ValidateOTPAsyncTask(Activity activity, boolean appConfigurationHappening, String name, String countryCode, String msisdn, String otp, String referenceNumber) {
		this.activity = activity;
		this.appConfigurationHappening = appConfigurationHappening;
		this.name = name;
		this.countryCode = countryCode;
		this.msisdn = msisdn;
		this.otp = otp;
		this.referenceNumber = referenceNumber;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "##### ValidateOTPAsyncTask asynctask onPreExecute");

		customProgressNewDialog = new CustomProgressNewDialog(activity, this, "Validating...");
		customProgressNewDialog.show();
	}

	@Override
	protected String doInBackground(String... f_url) {
		Log.d(TAG, "####### ValidateOTPAsyncTask asynctask doInBackground");

		if (!this.isCancelled()) {

			HttpConnection con = new HttpConnection();

			try {
				// first setup registers the number, a number change moves the old one over
				String URL = appConfigurationHappening ? PropertiesNew.url_validateOTP_firstTimeRegistration : PropertiesNew.url_validateOTP;

				// index 0 holds the numbers and index 1 the names, under the same keys
				mapFromPhone_array = registerOperations.getAllPhoneContactsFromPhone(activity, countryCode, countryCode + msisdn);
				contactMap_fromPhone = mapFromPhone_array[0];
				contactNamesMap_fromPhone = mapFromPhone_array[1];

				outer = new JSONObject();
				outer.put("imei", generalOperations.readIMEI(activity));
				outer.put("msisdn", countryCode + msisdn);
				outer.put("username", name);
				outer.put("version", generalOperations.AppVersion(activity));
				outer.put("mode", "ANDROID");
				outer.put("otp", otp);
				outer.put("ReferenceNumber", referenceNumber);
				outer.put("sendSmsToContactNumbers", generalOperations.getBooleanSharedPreferenceValue(activity, "pref_dontSendSms2Contacts_tmp") ? "0" : "1");
				outer.put("contacts", new JSONObject(contactMap_fromPhone));
				outer.put("contactName", new JSONObject(generalOperations.getCommonMapFrom2Maps(contactMap_fromPhone, contactNamesMap_fromPhone)));
				if (!appConfigurationHappening) {
					outer.put("old_msisdn", generalOperations.getStringSharedPreferenceValue(activity, "pref_user_msisdn_full"));
				}

				res = con.sendJSON(URL, outer.toString());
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
		Log.d(TAG, " ###### ValidateOTPAsyncTask Inside onCancelled");
		AsyncTaskResetAllParameters();
	}

	@Override
	protected void onPostExecute(String file_url) {

		if (!customProgressNewDialog.isShowing()) {
			Log.d(TAG, "ValidateOTPAsyncTask customProgressDialog dialog is closed already");
			AsyncTaskResetAllParameters();
		} else {
			customProgressNewDialog.dismiss();
			customProgressNewDialog.resetAllParameters();
			customProgressNewDialog = null;

			if (!exception) {
				try {
					jsonParser = new JSONParser();
					rootObj = (JSONObject) jsonParser.parse(res);
					response = (JSONObject) rootObj.get("response");
					success = ((String) response.get("success")).trim();
					otp_sucess_code = (String) response.get("code");

					if ("1".equals(success)) {
						// a generic profile may come with the reply
						profileId = (String) response.get("profileId");
						profileMsg = (String) response.get("profileMsg");
					} else {
						errorMsg = ((String) response.get("description")).trim();
						exception = true;
					}

				} catch (Exception e) {
					Log.d(TAG, "" + e);
					exception = true;
				}

				if (!exception) {
					try {
						// the checkbox choice counts from now on
						generalOperations.setBooleanSharedPreferenceValue(activity, "pref_dontSendSms2Contacts", generalOperations.getBooleanSharedPreferenceValue(activity, "pref_dontSendSms2Contacts_tmp"));
						VyuCallApplication.getInstance().trackEvent("Mobile Number Registration complete", "true", "");

						new SyncOperationsBGAsyncTask(activity, appConfigurationHappening, name, countryCode, msisdn, contactMap_fromPhone, profileId, profileMsg).execute();
					} catch (Exception e) {
						Log.d(TAG, "" + e);
					}
				}
			}

			try {
				if (exception) {
					int error_msg_id = -1;

					if (connection_error) {
						error_msg_id = R.string.networkError;
					} else {

						if ("0".equals(success)) {
							error_msg_id = -1;
						} else if ("2".equals(success)) {
							generalOperations.setAppValidationCode(activity, "2", errorMsg);
							generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, false, false, activity.getResources().getColor(R.color.redColor));
							return;
						} else if ("3".equals(success)) {
							generalOperations.setAppValidationCode(activity, "3", errorMsg);
							generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, true, false, activity.getResources().getColor(R.color.redColor));
							return;
						} else {

							// success "4": no OTP for the number, expired, wrong, or too many tries
							if ("501".equals(otp_sucess_code)) {
								error_msg_id = -1;
							} else if ("503".equals(otp_sucess_code)) {
								error_msg_id = -1;
							} else if ("504".equals(otp_sucess_code)) {
								error_msg_id = -1;
							} else if ("505".equals(otp_sucess_code)) {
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
				AsyncTaskResetAllParameters();
			}
		}
	}

	/**
	 * Drops references only; the contacts map already belongs to SyncOperationsBGAsyncTask.
	 */
	void AsyncTaskResetAllParameters() {

		res = null;
		success = null;
		otp_sucess_code = null;
		customProgressNewDialog = null;
		generalOperations = null;
		registerOperations = null;

		mapFromPhone_array = null;
		contactMap_fromPhone = null;
		contactNamesMap_fromPhone = null;
		outer = null;

		jsonParser = null;
		rootObj = null;
		response = null;
		profileId = null;
		profileMsg = null;

		errorMsg = null;
	}

}
